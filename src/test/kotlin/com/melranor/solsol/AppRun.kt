package com.melranor.solsol

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import apiserver.ApiServer
import com.melranor.solsol.Api_Fetch_Service.Fetch_Service
import com.melranor.solsol.Utils.Constant
import com.melranor.solsol.ang.service.V2RayServiceManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Plays Android's part for the start example and the tests: runs the services that the app
 * started, lets time pass and waits for background work.
 */
object AppRun {
    val app get() = RuntimeEnvironment.getApplication()

    val prefs get() = app.getSharedPreferences("DATA", Context.MODE_PRIVATE)

    /** Static state that outlives a test in Robolectric's sandbox. */
    fun reset() {
        Constant.IS_RUN = false
        V2RayServiceManager.isRunning = false
        ShadowVpnBuilder.refuse = false
        // its receivers would outlive the test's activities
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Fills the preferences as a launch does: Fetch_Service against the API replacement. */
    fun fetchData() {
        val api = ApiServer.start()
        try {
            Robolectric.buildService(Fetch_Service::class.java).create().startCommand(0, 1)
            until { Constant.IS_RUN }
            Constant.IS_RUN = false
        } finally {
            api.stop(0)
        }
    }

    fun idle(seconds: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    /** Idles the main looper until the condition holds, waiting for other threads meanwhile. */
    fun until(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("condition not reached")
    }

    /** Runs the next service that the app started, as Android would, and returns it. */
    fun <T : Service> runStartedService(type: Class<T>): T {
        val intent = shadowOf(app).nextStartedService
        check(intent.component?.className == type.name) { "started ${intent.component}, not $type" }
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
    }

    /** The next activity of that type that the given one started. */
    fun started(from: Activity, type: Class<*>): Intent? {
        while (true) {
            val intent: Intent = shadowOf(from).nextStartedActivity ?: return null
            if (intent.component?.className == type.name) return intent
        }
    }

    /** Starts the activity that the given one started, and returns it. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, started(from, type) ?: throw AssertionError("$type not started")).setup().get()

    fun screenshot(activity: Activity, name: String): File {
        idle(1)
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
