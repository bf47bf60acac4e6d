/*
 * Robolectric tests of the helpers the screens rely on, each called directly: link import and the
 * selected server it stores, Base64 decoding, reading the best server and checking a context,
 * grouping servers by country, and formatting the connection time.
 */
package com.melranor.solsol

import android.app.Activity
import android.util.Base64
import com.melranor.solsol.Fragment.Main_Fragment
import com.melranor.solsol.Model.api_model
import com.melranor.solsol.Record_Time.Connection_Timer
import com.melranor.solsol.Utils.Constant
import com.melranor.solsol.ang.util.AngConfigManager
import com.melranor.solsol.ang.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The rules that the jobs rest on: config import, best server, grouping, connection time. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * A vmess link carries Base64 of a JSON object; its net field comes back as the selected
     * server's network.
     */
    private val vmess = "vmess://" + Base64.encodeToString(
        """{"add":"127.0.0.1","port":"10086","id":"b831381d","net":"ws","tls":"","ps":"NY"}""".toByteArray(), Base64.NO_WRAP
    )
    /**
     * A vless link puts the id before @ and its settings in the query; the %2F-encoded path is
     * read back as /ws and the #fragment as the remarks.
     */
    private val vless = "vless://27848739@127.0.0.1:10087?encryption=none&security=tls&type=tcp&path=%2Fws#Frankfurt"

    @Test
    fun importTakesVmessAndVlessLinksAndRefusesTheRest() {
        // importBatchConfig returns how many links it took and selects the last one taken.
        assertEquals(1, AngConfigManager.importBatchConfig(vmess, "sub", false))
        assertEquals("ws", AngConfigManager.selectedServer()!!.getString("network"))
        assertEquals(2, AngConfigManager.importBatchConfig("$vmess\n$vless", "sub", false))
        val selected = AngConfigManager.selectedServer()!!
        assertEquals("vless", selected.getString("protocol"))
        assertEquals(10087, selected.getInt("port"))
        assertEquals("/ws", selected.getString("path"))
        assertEquals("tls", selected.getString("security"))
        // append false replaced the subscription's first import: the last of two is selected
        val stored = AppRun.app.getSharedPreferences("ang_servers", 0)
        // With append false, the two links replace the subscription's earlier one, so indices 0
        // and 1 exist and 1 is selected; appending a third makes it index 2.
        assertEquals(1, stored.getInt("selected", -1))
        assertEquals(1, AngConfigManager.importBatchConfig(vless, "sub", true))
        assertEquals(2, stored.getInt("selected", -1))
        assertEquals("Frankfurt", AngConfigManager.selectedServer()!!.getString("remarks"))

        // The input is the assertion message, so a failure names the link; null, empty, other
        // schemes and malformed links all count 0.
        for (bad in listOf(null, "", "garbage", "ss://abc@127.0.0.1:1", "vmess://not-json", "vless://127.0.0.1:1")) {
            assertEquals(bad, 0, AngConfigManager.importBatchConfig(bad, "sub", false))
        }
        // a subscription is a Base64 list of links, imported after Utils.decode
        val list = Base64.encodeToString("$vmess\n$vless\n".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING)
        assertEquals(0, AngConfigManager.importBatchConfig(list, "sub", false))
        // Passed undecoded, the list imports 0; decoded, it yields both links, 2.
        assertEquals(2, AngConfigManager.importBatchConfig(Utils.decode(list), "sub", false))
    }

    @Test
    fun decodeTakesStandardAndUrlSafeBase64AndRefusesText() {
        // Cases: padded, unpadded, a line break inside, the URL-safe alphabet (the -), and plain
        // text, which gives an empty string rather than an exception.
        assertEquals("a?b>c", Utils.decode("YT9iPmM="))
        assertEquals("a?b>c", Utils.decode("YT9iPmM"))
        assertEquals("a?b>c", Utils.decode("YT9i\nPmM="))
        assertEquals("??>", Utils.decode("Pz8-"))
        assertEquals("", Utils.decode("vless://x@y:1"))
    }

    @Test
    fun bestServerIsReadFromPrefsAndNullWhenMissing() {
        // Both a null preferences object and preferences with nothing stored give null;
        // setBestServer then stores a server that is read back by its address.
        assertNull(Constant.getBestServer_after_calculation_vray(null))
        assertNull(Constant.getBestServer_after_calculation_vray(AppRun.prefs))
        Constant.setBestServer(AppRun.prefs, api_model().apply { v2ray_ip = "127.0.0.1"; v2ray_server_type = "0" })
        assertEquals("127.0.0.1", Constant.getBestServer_after_calculation_vray(AppRun.prefs).v2ray_ip)

        assertFalse(Constant.isValidContextForGlide(null))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A live activity is a valid Glide context; once finishing it is not.
        assertTrue(Constant.isValidContextForGlide(activity))
        activity.finish()
        assertFalse(Constant.isValidContextForGlide(activity))
    }

    @Test
    fun citiesListGroupsServersByCountryInFirstSeenOrder() {
        fun server(country: String, name: String) = api_model().apply { v2ray_country_name = country; v2ray_server_name = name }
        // Servers A/x, B/y, A/z become two groups in first-seen order; each group takes its own
        // fields from its first server and lists every server of that country, that first one
        // included.
        val grouped = Main_Fragment().getCitiesList(arrayListOf(server("A", "x"), server("B", "y"), server("A", "z")))
        assertEquals(listOf("A", "B"), grouped.map { it.v2ray_country_name })
        assertEquals("x", grouped[0].v2ray_server_name)
        assertEquals(listOf("x", "z"), grouped[0].citiesList.map { it.v2ray_server_name })
        assertEquals(listOf("y"), grouped[1].citiesList.map { it.v2ray_server_name })
        assertTrue(Main_Fragment().getCitiesList(null).isEmpty())
    }

    @Test
    fun connectionTimeReadsHoursMinutesSeconds() {
        // Single digits get a leading zero.
        assertEquals("07", Connection_Timer.formatTime(7))
        assertEquals("42", Connection_Timer.formatTime(42))
        assertEquals("00", Connection_Timer.formatTime(100))
        // 3723000 ms is 3723 s, or 1 h 2 min 3 s, read as 01:02:03; 59000 ms gives 00:00:59.
        Connection_Timer.start_time = Date(System.currentTimeMillis() - 3723000)
        assertEquals("01:02:03", Connection_Timer.timer_value1)
        Connection_Timer.start_time = Date(System.currentTimeMillis() - 59000)
        assertEquals("00:00:59", Connection_Timer.timer_value1)
    }
}
