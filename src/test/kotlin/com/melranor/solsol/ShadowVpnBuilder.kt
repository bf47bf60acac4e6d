package com.melranor.solsol

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Android's part of the VPN interface, which Robolectric lacks: the real Builder's String
 * overloads need libcore and establish() returns null. Records the calls and hands out one end
 * of a pipe as the interface.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        calls += "address $address/$prefixLength"; return real
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        calls += "route $address/$prefixLength"; return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        calls += "establish"; return if (refuse) null else ParcelFileDescriptor.createPipe()[0]
    }

    companion object {
        val calls = mutableListOf<String>()
        var refuse = false
    }
}
