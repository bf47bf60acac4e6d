package com.melranor.solsol

import android.widget.Button
import apiserver.ApiServer
import com.melranor.solsol.Api_Fetch_Service.Fetch_Service
import com.melranor.solsol.Main.MainActivity
import com.melranor.solsol.Splash.Splash
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host: the API replacement, then Splash as the launcher does, and on to
 * the home screen, saving a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val api = ApiServer.start()
        try {
            val splash = Robolectric.buildActivity(Splash::class.java).setup().get()
            AppRun.idle(1)
            println("screen: " + AppRun.screenshot(splash, "1-splash"))
            AppRun.runStartedService(Fetch_Service::class.java)
            AppRun.until { splash.isFinishing }
            val policy = AppRun.follow(splash, PoliceActivity::class.java)
            println("screen: " + AppRun.screenshot(policy, "2-policy"))
            policy.findViewById<Button>(R.id.btn_accept).performClick()
            val home = AppRun.follow(policy, MainActivity::class.java)
            AppRun.idle(1)
            println("screen: " + AppRun.screenshot(home, "3-home"))
        } finally {
            api.stop(0)
        }
    }
}
