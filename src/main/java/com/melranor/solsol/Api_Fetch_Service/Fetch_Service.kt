package com.melranor.solsol.Api_Fetch_Service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.melranor.solsol.Model.Api
import com.melranor.solsol.R
import com.melranor.solsol.Utils.Constant
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Fetches the app's data from its API (the api_url setting) off the main thread, stores the
 * settings, the server list and the best server in the "DATA" preferences, and reports to Splash
 * through the "data_fetch_receiver" broadcast. A failure stores nothing.
 */
class Fetch_Service : Service() {
    companion object {
        private val SETTINGS = listOf(
            "app_odeal", "admob_interstital_id", "admob_native_id", "admob_rewardads", "app_telegram",
            "version_code", "dialog_title", "dialog_message", "yes_btn_text", "no_btn_text", "link_path"
        )
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Thread {
            val fetched = try {
                store(JSONObject(download()))
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            Handler(Looper.getMainLooper()).post {
                Constant.IS_RUN = true
                LocalBroadcastManager.getInstance(this)
                    .sendBroadcast(Intent("data_fetch_receiver").putExtra("data_fetched", fetched))
                stopSelf()
            }
        }.start()
        return START_NOT_STICKY
    }

    private fun download(): String {
        val connection = URL(getString(R.string.api_url)).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        try {
            // inputStream throws on an HTTP error status.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The best server is the one with the lowest ping_val, compared as a number.
     */
    private fun store(data: JSONObject) {
        val servers = data.getJSONArray("servers").toString()
        val best = Gson().fromJson(servers, Api::class.java).minByOrNull { it.ping_val.toDouble() }
            ?: throw IllegalStateException("no servers")
        val preferences = getSharedPreferences("DATA", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        for (key in SETTINGS) {
            if (data.has(key)) editor.putString(key, data.getString(key))
        }
        editor.putBoolean("force_update", data.optBoolean("force_update"))
        editor.putString("server_list_cache", servers).apply()
        Constant.setBestServer(preferences, best)
    }
}
