/*
 * Reads the stored best server once to fill the country and IP labels. The state label is tied to
 * MainViewModel's isRunning, so it follows tunnel reports for as long as the screen is open.
 */
package com.melranor.solsol.Main

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.melranor.solsol.R
import com.melranor.solsol.Utils.Constant
import com.melranor.solsol.ang.viewmodel.MainViewModel

/**
 * Opened once the tunnel runs: shows the connected server and whether the tunnel is up.
 */
class CheckConnectionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_connection)
        // Null when no best server is stored; both labels are then set to null and show nothing.
        val server = Constant.getBestServer_after_calculation_vray(getSharedPreferences("DATA", Context.MODE_PRIVATE))
        findViewById<TextView>(R.id.check_country).text = server?.v2ray_country_name
        findViewById<TextView>(R.id.check_ip).text = server?.v2ray_ip
        val state = findViewById<TextView>(R.id.check_state)
        val mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        mainViewModel.isRunning.observe(this) {
            state.setText(if (it == true) R.string.tunnel_up else R.string.tunnel_down)
        }
        // Posts the current state at once, so the label is right before any state broadcast
        // arrives.
        mainViewModel.startListenBroadcast()
        findViewById<Button>(R.id.btn_close).setOnClickListener { finish() }
    }
}
