package com.melranor.solsol.ang.util

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melranor.solsol.ang.service.V2RayServiceManager
import java.util.Base64

object Utils {
    /**
     * Base64, standard or URL-safe, padding optional, to UTF-8 text; "" when the text is not
     * Base64.
     */
    fun decode(text: String): String {
        val standard = text.replace(Regex("\\s"), "").replace('-', '+').replace('_', '/')
        return try {
            String(Base64.getDecoder().decode(standard), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            ""
        }
    }

    /**
     * Asks the running VPN service to stop.
     */
    fun stopVService(context: Context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(V2RayServiceManager.ACTION_STOP))
    }
}
