/*
 * Robolectric tests of the launch flow. launch() starts Splash and runs its posted work; fetch()
 * runs the data service that Splash started and waits until Splash either finishes or shows its
 * retry button. AppRun.follow and AppRun.started then look up the screen it opened next. Tests
 * that reach the network start ApiServer on its fixed port and stop it in finally, so the next
 * test can bind the port again.
 */
package com.melranor.solsol

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import apiserver.ApiServer
import com.melranor.solsol.Api_Fetch_Service.Fetch_Service
import com.melranor.solsol.Main.MainActivity
import com.melranor.solsol.Splash.Splash
import com.melranor.solsol.Utils.Constant
import com.melranor.solsol.ang.service.V2RayServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 1 and 2: Splash fetches the app's data, then the policy screen or the home screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() = AppRun.reset()

    private val launched = mutableListOf<ActivityController<Splash>>()

    private fun launch(): Splash {
        // Destroys any Splash this test launched before, so only the newest one is alive while the
        // service runs; JUnit makes a new instance per test, so the list never spans tests.
        launched.forEach { it.destroy() }
        val splash = Robolectric.buildActivity(Splash::class.java).setup().also { launched += it }.get()
        AppRun.idle(1)
        return splash
    }

    private fun fetch(splash: Splash) {
        AppRun.runStartedService(Fetch_Service::class.java)
        // These are the two ends of a fetch: on success Splash finishes and moves on, and on
        // failure it shows retry.
        AppRun.until { splash.isFinishing || splash.retry_btn!!.visibility == View.VISIBLE }
    }

    @Test
    fun firstLaunchFetchesDataShowsPolicyAndLaterLaunchesGoHome() {
        val api = ApiServer.start()
        try {
            val splash = launch()
            fetch(splash)
            val policy = AppRun.follow(splash, PoliceActivity::class.java)
            assertTrue(AppRun.prefs.getString("server_list_cache", "")!!.contains("Netherlands"))
            assertEquals("https://t.me/solsol_vpn", AppRun.prefs.getString("app_telegram", null))
            // the lowest ping_val, compared as a number
            assertEquals("DE 1", Constant.getBestServer_after_calculation_vray(AppRun.prefs).v2ray_server_name)

            policy.findViewById<Button>(R.id.btn_accept).performClick()
            assertNotNull(AppRun.started(policy, MainActivity::class.java))
            // Accepting writes policyshow false, which is why the second launch, after the same
            // fetch, opens MainActivity instead of the policy screen.
            assertFalse(AppRun.prefs.getBoolean("policyshow", true))

            val second = launch()
            fetch(second)
            assertNotNull(AppRun.started(second, MainActivity::class.java))
        } finally {
            api.stop(0)
        }
    }

    @Test
    fun failedFetchKeepsPrefsAndShowsRetryWhichFetchesAgain() {
        // A reply with an empty servers list counts as a failed fetch: retry shows, and not even
        // its app_telegram value is stored.
        val empty = File.createTempFile("api", ".json").apply { writeText("""{"app_telegram":"x","servers":[]}""") }
        var api = ApiServer.start(ApiServer.PORT, empty.toPath())
        val splash = launch()
        fetch(splash)
        // Stopped before the retry, so the next fetch finds no server at all.
        api.stop(0)
        assertEquals(View.VISIBLE, splash.retry_btn!!.visibility)
        assertFalse(AppRun.prefs.contains("app_telegram"))

        // API down: the retry fails again
        splash.retry_btn!!.performClick()
        // Retry stops the previous service before a new fetch is run.
        assertNotNull(shadowOf(AppRun.app).nextStoppedService)
        fetch(splash)
        assertEquals(View.VISIBLE, splash.retry_btn!!.visibility)

        api = ApiServer.start()
        try {
            splash.retry_btn!!.performClick()
            fetch(splash)
            assertNotNull(AppRun.started(splash, PoliceActivity::class.java))
        } finally {
            api.stop(0)
        }
    }

    @Test
    fun offlineShowsRetryAndToast() {
        val connectivity = AppRun.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = launch()
        assertEquals(View.VISIBLE, splash.retry_btn!!.visibility)
        assertEquals(splash.getString(R.string.check_net), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun runningVpnGoesHomeAfterThreeSeconds() {
        V2RayServiceManager.isRunning = true
        // left before it moves on: it opens nothing
        val left = Robolectric.buildActivity(Splash::class.java).create().destroy()
        // 4 is past the 3 that the launched Splash below waits, so the destroyed one had time to
        // move on and did not.
        AppRun.idle(4)
        assertNull(AppRun.started(left.get(), MainActivity::class.java))

        val splash = launch()
        AppRun.idle(3)
        // With the VPN running, Splash starts no fetch service and goes straight to MainActivity.
        assertNull(shadowOf(AppRun.app).nextStartedService)
        assertNotNull(AppRun.started(splash, MainActivity::class.java))
        assertTrue(splash.isFinishing)
    }
}
