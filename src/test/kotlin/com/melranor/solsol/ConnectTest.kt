/*
 * Robolectric tests that drive the home screen from connect to disconnect, server choice,
 * reconnect, ads and the connection timer. setUp fills the preferences from the API replacement,
 * opens MainActivity past the policy screen, and finds its Main_Fragment. connect() clicks the
 * button, grants the VPN consent request and runs the V2RayVpnService that the app started, so
 * tests that call it begin with a running tunnel. ShadowVpnBuilder replaces the VPN builder, and
 * its refuse flag makes establishing fail. Time moves only when the main looper is idled, which is
 * what runs countdowns and posted work.
 */
package com.melranor.solsol

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.appodeal.ads.Appodeal
import com.google.gson.Gson
import com.melranor.solsol.Fragment.Main_Fragment
import com.melranor.solsol.Main.CheckConnectionActivity
import com.melranor.solsol.Main.MainActivity
import com.melranor.solsol.Model.Api
import com.melranor.solsol.Record_Time.Connection_Timer
import com.melranor.solsol.Server.Server_Activity
import com.melranor.solsol.Utils.Constant
import com.melranor.solsol.ang.service.V2RayServiceManager
import com.melranor.solsol.ang.service.V2RayVpnService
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date

/** Jobs 4 to 8 and 11 to 13: connect, disconnect, choosing a server, reconnect, ads and boost. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var fragment: Main_Fragment

    @Before
    fun setUp() {
        // Clears static flags and the local broadcast manager first, because they outlive a test
        // in the sandbox and would carry receivers and IS_RUN into this one.
        AppRun.reset()
        AppRun.fetchData()
        // commit writes at once, so the flag is in place before MainActivity starts and skips the
        // policy screen.
        AppRun.prefs.edit().putBoolean("policyshow", false).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Lets the fragment transaction and posted startup work run, so the fragment can be looked
        // up below.
        AppRun.idle(1)
        fragment = activity.supportFragmentManager.findFragmentById(R.id.frame) as Main_Fragment
        // Android tells the views that their window is shown; the chronometer ticks only then
        activity.window.decorView.dispatchWindowVisibilityChanged(View.VISIBLE)
    }

    /**
     * Makes the named server from the list that Fetch_Service cached the best server; first throws
     * if no server has that name.
     */
    private fun useServer(name: String) {
        val servers = Gson().fromJson(AppRun.prefs.getString("server_list_cache", null), Api::class.java)
        Constant.setBestServer(AppRun.prefs, servers.first { it.v2ray_server_name == name })
    }

    /** Gives VPN consent to the request that the home screen made, if it made one. */
    private fun consent(): Boolean {
        while (true) {
            // Returns false when the screen asked for nothing; tests use this to show a connect
            // was refused before consent.
            val request = shadowOf(activity).nextStartedActivityForResult ?: return false
            // Permission requests are skipped. The first other request is taken as the VPN consent
            // dialog and answered with RESULT_OK.
            if (request.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) continue // POST_NOTIFICATIONS
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
            return true
        }
    }

    private fun connect() {
        fragment.btnConnecting!!.performClick()
        assertTrue(consent())
        // runStartedService fails if the next started service is of another type, so this also
        // checks that consent led to the VPN service.
        AppRun.runStartedService(V2RayVpnService::class.java)
        AppRun.idle(1)
    }

    private fun text(view: TextView?) = view!!.text.toString()

    @Test
    fun connectShowsTheServerAndOpensTheCheckScreen() {
        connect()
        assertTrue(fragment.mainViewModel!!.isRunning.value!!)
        // These are the fields of the best server that Fetch_Service chose from the API
        // replacement's list by lowest ping.
        assertEquals("127.0.0.1", text(fragment.fastest_server_ip))
        assertEquals("Germany", text(fragment.fastest_server_country))
        assertNotNull(fragment.flag_icon!!.drawable)
        assertTrue(text(fragment.txt_speed_down).endsWith("s"))
        // the interstitial found no ad, so the rating sheet is offered
        assertTrue(fragment.dialograting!!.isShowing)

        // Fails unless the home screen started CheckConnectionActivity once the tunnel reported
        // running.
        val check = AppRun.follow(activity, CheckConnectionActivity::class.java)
        assertEquals("Germany", text(check.findViewById(R.id.check_country)))
        assertEquals(check.getString(R.string.tunnel_up), text(check.findViewById(R.id.check_state)))
        check.findViewById<View>(R.id.btn_close).performClick()
        assertTrue(check.isFinishing)

        // A pause and resume must not lose the connected state on the label.
        controller.pause().resume()
        AppRun.idle(1)
        assertEquals(activity.getString(R.string.state_connected), text(fragment.tap_to_connect))
    }

    @Test
    fun disconnectAfterTheCountdownStopsTheTunnelAndCancelCloses() {
        connect()
        // While connected, the click opens the disconnect dialog instead; cancelling it must leave
        // the tunnel running.
        fragment.btnConnecting!!.performClick()
        val dialog = fragment.dialog_home_Activity!!
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.btn_cncl).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(V2RayServiceManager.isRunning)

        fragment.btnConnecting!!.performClick()
        // The disconnect button stays disabled while its countdown runs, and is enabled once 15 s
        // have been idled.
        assertFalse(fragment.btn_disconnect!!.isEnabled)
        AppRun.idle(15)
        assertTrue(fragment.btn_disconnect!!.isEnabled)
        fragment.btn_disconnect!!.performClick()
        AppRun.idle(1)
        assertFalse(dialog.isShowing)
        // After the disconnect, the state, the labels and the timer all return to their idle
        // texts.
        assertFalse(fragment.mainViewModel!!.isRunning.value!!)
        assertEquals(activity.getString(R.string.tap_to_connect), text(fragment.tap_to_connect))
        assertEquals(activity.getString(R.string.txt_connect_to_server), text(fragment.fastest_server_country))
        assertEquals("00:00:00", text(fragment.txt_connecting_time))
    }

    private fun idleMillis(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun reopenedDisconnectDialogRunsOneCountdownAndNoneAfterTheScreenCloses() {
        connect()
        fragment.btnConnecting!!.performClick()
        idleMillis(5500)
        fragment.dialog_home_Activity!!.findViewById<View>(R.id.btn_cncl).performClick()
        fragment.btnConnecting!!.performClick()
        // The first countdown started 5.5 + 9.7 = 15.2 s ago, while the second has run 9.7 s. An
        // enabled button here would mean the cancelled countdown still ended.
        idleMillis(9700)
        // the first countdown, cancelled, would have ended by now
        assertFalse(fragment.btn_disconnect!!.isEnabled)
        // A countdown that is still running shows only digits on the button.
        assertTrue(text(fragment.btn_disconnect).all { it.isDigit() })
        controller.pause().stop().destroy()
        AppRun.idle(15) // the countdown's end would throw on the detached fragment
    }

    @Test
    fun trafficLoopRunsOnceAndEndsWithTheScreen() {
        connect()
        // Two extra pause and resume cycles come before counting, so more than one sample a second
        // would show several loops running at once.
        controller.pause().resume().pause().resume()
        var samples = 0
        fragment.txt_speed_down!!.doAfterTextChanged { samples++ }
        AppRun.idle(10)
        assertTrue("$samples samples in 10 s", samples in 1..10) // one a second
        controller.pause().stop().destroy()
        samples = 0
        // After destroy, not one sample may arrive in 5 s.
        AppRun.idle(5)
        assertEquals(0, samples)
    }

    @Test
    fun connectCountdownEndsWithTheScreen() {
        // Consent is granted but the service is never run, so the screen is destroyed while it
        // still waits for the tunnel.
        fragment.btnConnecting!!.performClick()
        assertTrue(consent())
        controller.pause().stop().destroy()
        AppRun.idle(16) // the 15 s poll's end would throw on the detached fragment
    }

    @Test
    fun refusedServersAndFailedImportsAndStartsAreReported() {
        // A premium server is refused with a toast before any consent request.
        useServer("DE Premium")
        fragment.btnConnecting!!.performClick()
        assertEquals("Connect with a free server", ShadowToast.getTextOfLatestToast())
        assertFalse(consent())

        // The stored server's config is replaced with text that is not a link, so the import fails
        // and toast_failure is shown without asking for consent.
        Constant.setBestServer(AppRun.prefs, Constant.getBestServer_after_calculation_vray(AppRun.prefs).apply {
            v2ray_server_type = "0"; v2ray_config = "not a link"
        })
        fragment.btnConnecting!!.performClick()
        assertEquals(activity.getString(R.string.toast_failure), ShadowToast.getTextOfLatestToast())
        assertFalse(consent())

        useServer("US 1")
        // With refuse set, establishing the interface fails and the service reports not running.
        // After 15 s the screen shows dont_con and resets its label.
        ShadowVpnBuilder.refuse = true
        fragment.btnConnecting!!.performClick()
        assertTrue(consent())
        AppRun.runStartedService(V2RayVpnService::class.java)
        AppRun.idle(15)
        assertEquals(activity.getString(R.string.dont_con), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.tap_to_connect), text(fragment.tap_to_connect))
    }

    private fun clickRow(list: RecyclerView, country: String) {
        AppRun.idle()
        // Only rows that are currently laid out are searched; first throws if the country is not
        // among them.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { text(it.findViewById(R.id.country_name)) == country }
        row.performClick()
    }

    @Test
    fun chosenServerInTheSheetIsConnected() {
        fragment.ll_choose_server!!.performClick()
        val list = fragment.recycler_free_server!!
        // The sheet lists three countries from the fetched server list.
        assertEquals(3, list.adapter!!.itemCount)
        clickRow(list, "Netherlands")
        assertEquals("NL 1", Constant.getBestServer_after_calculation_vray(AppRun.prefs).v2ray_server_name)
        // its config is a Base64 list, imported on the retry after Utils.decode
        assertTrue(consent())
    }

    @Test
    fun serverScreenRowReconnectsTheHomeScreen() {
        connect()
        // This Server_Activity sets no row listener, so its click takes the adapter's default
        // path: store the server, set IS_RUN, broadcast, and finish.
        val servers = Robolectric.buildActivity(Server_Activity::class.java).setup().get()
        clickRow(servers.recycler_free_server!!, "United States")
        assertTrue(servers.isFinishing)
        assertEquals("US 1", Constant.getBestServer_after_calculation_vray(AppRun.prefs).v2ray_server_name)
        AppRun.idle(1)
        // The home screen's receiver cleared IS_RUN, which shows it handled the broadcast.
        assertFalse(Constant.IS_RUN)
        // the running tunnel was stopped, and the chosen server asks for consent again
        assertFalse(fragment.mainViewModel!!.isRunning.value!!)
        assertTrue(consent())
        AppRun.runStartedService(V2RayVpnService::class.java)
        AppRun.idle(1)
        assertTrue(fragment.mainViewModel!!.isRunning.value!!)
        assertEquals("United States", text(fragment.fastest_server_country))
    }

    @Test
    fun reconnectBroadcastIsIgnoredWithoutIsRun() {
        // Sent without setting IS_RUN first, unlike Free_Adapter, so the home screen must not ask
        // for consent.
        LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(android.content.Intent("receiver_connection").putExtra("should_connect", true))
        AppRun.idle(1)
        assertFalse(consent())
    }

    @Test
    fun boostAppearsAfterConnectAndPlaysARewardedVideo() {
        connect()
        assertEquals(View.GONE, fragment.boster!!.visibility)
        // The boost button is hidden right after connecting and shows once 20 s have passed.
        AppRun.idle(20)
        assertEquals(View.VISIBLE, fragment.boster!!.visibility)
        fragment.boster!!.performClick()
        AppRun.idle(1)
        // With no rewarded video available, the click changes nothing.
        assertEquals(View.VISIBLE, fragment.boster!!.visibility)

        // Once a rewarded video is available, the click plays it, toasts x2_connect and hides the
        // button.
        Appodeal.giveAd(Appodeal.REWARDED_VIDEO)
        fragment.boster!!.performClick()
        AppRun.idle(1)
        assertEquals(activity.getString(R.string.x2_connect), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, fragment.boster!!.visibility)
    }

    @Test
    fun interstitialInTheDisconnectDialogStartsTheConnectionTimer() {
        connect()
        Appodeal.giveAd(Appodeal.INTERSTITIAL)
        fragment.btnConnecting!!.performClick()
        AppRun.idle(1)
        // Fails unless opening the dialog with an interstitial available made the app start
        // Connection_Timer.
        val timer = AppRun.runStartedService(Connection_Timer::class.java)
        assertNotNull(timer)
        assertEquals(View.VISIBLE, fragment.txt_connecting_time!!.visibility)

        // 3723000 ms is 1 h 2 min 3 s, so after the resume and 2 s of idling the timer reads
        // 01:02:0 followed by one more digit.
        Connection_Timer.start_time = Date(System.currentTimeMillis() - 3723000)
        controller.pause().resume()
        AppRun.idle(2)
        assertTrue(text(fragment.txt_connecting_time), text(fragment.txt_connecting_time).startsWith("01:02:0"))
        // The resume must not start a second timer service.
        assertNull(shadowOf(AppRun.app).nextStartedService)
    }
}
