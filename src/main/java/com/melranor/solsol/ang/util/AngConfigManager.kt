/*
 * Parses vmess and vless share links into flat JSON server objects, all stored in one array under
 * "servers", with the index of the selected server under "selected". importBatchConfig merges
 * parsed links into that array and selects the last entry. V2RayVpnService reads the selection
 * through selectedServer. Every call goes through AngApplication.mContext, so the application must
 * have been created first.
 */
package com.melranor.solsol.ang.util

import android.content.Context
import com.melranor.solsol.AppConroller.AngApplication
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

/**
 * Imports vmess:// and vless:// links as stored servers, kept in the "ang_servers" preferences
 * as a JSON array; the last one imported is the selected server.
 */
object AngConfigManager {
    private const val SERVERS = "servers"
    private const val SELECTED = "selected"

    private fun preferences() = AngApplication.mContext!!.getSharedPreferences("ang_servers", Context.MODE_PRIVATE)

    /**
     * Returns how many servers were imported from the lines of servers. With append false, the
     * subscription's earlier servers are removed first.
     */
    fun importBatchConfig(servers: String?, subid: String, append: Boolean): Int {
        // Lines that fail to parse are dropped silently. For example, three lines of which one is
        // not a vmess or vless link return 2.
        val imported = servers.orEmpty().lines().mapNotNull { parse(it.trim()) }
        // Nothing is written when no line parses, so the earlier list and selection stay as they
        // were.
        if (imported.isEmpty()) return 0
        val stored = JSONArray(preferences().getString(SERVERS, "[]"))
        val kept = JSONArray()
        for (i in 0 until stored.length()) {
            val server = stored.getJSONObject(i)
            // With append false, entries tagged with this subid are dropped and other
            // subscriptions are kept. For example, stored [A(sub1), B(sub2)] plus an import of C
            // for sub1 gives [B, C].
            if (append || server.getString("subid") != subid) kept.put(server)
        }
        imported.forEach { kept.put(it.apply { put("subid", subid) }) }
        // The index always points at the last entry, which is the last server just imported,
        // because imports are added after the kept entries.
        preferences().edit().putString(SERVERS, kept.toString()).putInt(SELECTED, kept.length() - 1).apply()
        return imported.size
    }

    fun selectedServer(): JSONObject? {
        val preferences = preferences()
        // optJSONObject returns null for an index outside the array, including the -1 default, so
        // an empty store means no selection.
        return JSONArray(preferences.getString(SERVERS, "[]")).optJSONObject(preferences.getInt(SELECTED, -1))
    }

    private fun parse(link: String): JSONObject? = try {
        when {
            link.startsWith("vmess://") -> {
                // Utils.decode returns "" for text that is not Base64, and JSONObject rejects
                // that, so such a link ends in the catch and yields null.
                val vmess = JSONObject(Utils.decode(link.removePrefix("vmess://")))
                server(
                    "vmess", vmess.getString("add"), vmess.getInt("port"), vmess.getString("id"), vmess.optString("ps"),
                    vmess.optString("net", "tcp"), vmess.optString("tls"), vmess.optString("host"), vmess.optString("path")
                )
            }
            link.startsWith("vless://") -> {
                val uri = URI(link)
                // Splits the raw query on '&', keeps only pairs that contain '=', and URL-decodes
                // the values. For example, type=ws&path=%2Fa gives type "ws" and path "/a".
                val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                server(
                    "vless", uri.host, uri.port, uri.userInfo, uri.fragment.orEmpty(), query["type"] ?: "tcp",
                    query["security"].orEmpty(), query["host"].orEmpty(), query["path"].orEmpty()
                )
            }
            else -> null
        }
    } catch (e: Exception) {
        // Any exception while parsing, from bad URI syntax to a missing JSON key, makes the link
        // count as not imported.
        null
    }

    private fun server(
        protocol: String, address: String?, port: Int, id: String?, remarks: String,
        network: String, security: String, host: String, path: String
    ): JSONObject? =
        if (address.isNullOrEmpty() || port <= 0 || id.isNullOrEmpty()) null
        else JSONObject().apply {
            put("protocol", protocol)
            put("address", address)
            put("port", port)
            put("id", id)
            put("remarks", remarks)
            put("network", network)
            put("security", security)
            put("host", host)
            put("path", path)
        }
}
