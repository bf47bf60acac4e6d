package com.melranor.solsol

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.melranor.solsol.Main.MainActivity

/**
 * Shows the privacy policy; accepting it stores "policyshow" = false, so Splash skips this screen
 * from then on.
 */
class PoliceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_police)
        findViewById<Button>(R.id.btn_accept).setOnClickListener {
            getSharedPreferences("DATA", Context.MODE_PRIVATE).edit().putBoolean("policyshow", false).apply()
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
