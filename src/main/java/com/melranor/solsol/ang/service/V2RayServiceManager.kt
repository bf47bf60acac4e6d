package com.melranor.solsol.ang.service

import android.content.Context
import android.content.Intent

object V2RayServiceManager {
    const val ACTION_STOP = "com.melranor.solsol.action.STOP_VPN"
    const val ACTION_STATE = "com.melranor.solsol.action.VPN_STATE"

    /**
     * The state that the VPN service last reported.
     */
    var isRunning = false

    /**
     * Starts the VPN service for the selected server; VPN consent must already be given.
     */
    fun startV2Ray(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java))
    }
}
