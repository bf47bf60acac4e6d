/*
 * Exposes the VPN state as LiveData. startListenBroadcast seeds it from
 * V2RayServiceManager.isRunning and then follows ACTION_STATE broadcasts until onCleared
 * unregisters the receiver. Observers receive the latest value whenever they become active.
 */
package com.melranor.solsol.ang.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melranor.solsol.ang.service.V2RayServiceManager

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val isRunning = MutableLiveData<Boolean>()

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the "running" extra counts as not running.
            isRunning.value = intent.getBooleanExtra("running", false)
        }
    }

    /**
     * Posts the current state at once, then each state that the VPN service reports.
     */
    fun startListenBroadcast() {
        // Set before registering, so observers have a value even if no state broadcast ever
        // arrives.
        isRunning.value = V2RayServiceManager.isRunning
        LocalBroadcastManager.getInstance(getApplication())
            .registerReceiver(stateReceiver, IntentFilter(V2RayServiceManager.ACTION_STATE))
    }

    override fun onCleared() {
        // Matches the registration in startListenBroadcast, so the receiver does not outlive the
        // screen that owns this ViewModel.
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(stateReceiver)
        super.onCleared()
    }
}
