/*
 * Each start command reads the server that AngConfigManager has selected, opens a tun interface,
 * and starts TunnelCore with a config built from that server. Any failure goes through stopV2Ray.
 * Stop requests arrive as ACTION_STOP local broadcasts, handled by a receiver that lives from
 * onCreate to onDestroy. State leaves through report, which both sets
 * V2RayServiceManager.isRunning and broadcasts ACTION_STATE.
 */
package com.melranor.solsol.ang.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melranor.solsol.ang.util.AngConfigManager
import org.json.JSONArray
import org.json.JSONObject
import tunnelcore.TunnelCore

/**
 * Establishes the VPN interface for the selected server and hands it, with the core's JSON config,
 * to the tunnel core; reports "running" or "not running" to MainViewModel.
 */
class V2RayVpnService : VpnService() {
    /**
     * Kept so stopV2Ray can close the interface; null when none was established.
     */
    private var tun: ParcelFileDescriptor? = null
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopV2Ray()
        }
    }

    override fun onCreate() {
        super.onCreate()
        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, IntentFilter(V2RayServiceManager.ACTION_STOP))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val server = AngConfigManager.selectedServer()
        // With no selected server, or when establish throws, tun stays null. A null that establish
        // itself returns is passed on to the core unchanged.
        tun = if (server == null) null else try {
            Builder().setSession(server.optString("remarks"))
                .addAddress("10.10.14.1", 30)
                .addRoute("0.0.0.0", 0)
                .establish()
        } catch (e: Exception) {
            null
        }
        // Only a selected server together with a true result from TunnelCore.start counts as
        // running. Every other case tears down and reports false.
        if (server != null && TunnelCore.start(coreConfig(server).toString(), tun)) report(true) else stopV2Ray()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Matches the registration in onCreate; otherwise the local broadcast manager would keep
        // the receiver of a destroyed service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver)
        super.onDestroy()
    }

    /**
     * Works whether or not a tun was opened, because tun is nullable. It reports false before
     * stopSelf.
     */
    private fun stopV2Ray() {
        TunnelCore.stop()
        tun?.close()
        tun = null
        report(false)
        stopSelf()
    }

    private fun report(running: Boolean) {
        // The static flag lets a screen that subscribes later read the last state, as
        // MainViewModel.startListenBroadcast does.
        V2RayServiceManager.isRunning = running
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent(V2RayServiceManager.ACTION_STATE).putExtra("running", running))
    }

    /**
     * One outbound with the server's protocol, address, port, user id, network and TLS.
     */
    private fun coreConfig(server: JSONObject): JSONObject {
        val user = JSONObject().put("id", server.getString("id"))
        // Only vless users get encryption "none"; vmess users carry the id alone.
        if (server.getString("protocol") == "vless") user.put("encryption", "none")
        val vnext = JSONObject().put("address", server.getString("address")).put("port", server.getInt("port"))
            .put("users", JSONArray().put(user))
        val stream = JSONObject().put("network", server.getString("network")).put("security", server.getString("security"))
        val outbound = JSONObject().put("protocol", server.getString("protocol"))
            .put("settings", JSONObject().put("vnext", JSONArray().put(vnext)))
            .put("streamSettings", stream)
        // Produces
        // {"outbounds":[{"protocol","settings":{"vnext":[{"address","port","users":[{"id"}]}]},"streamSettings":{"network","security"}}]}.
        return JSONObject().put("outbounds", JSONArray().put(outbound))
    }
}
