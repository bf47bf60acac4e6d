/*
 * Shows a splash screen with a timed progress bar and a pulsing title, then picks the next screen.
 * After 500 ms it reads the view model's isRunning value. If the value is true or not yet set,
 * MainActivity opens after 3 s. If it is false, data_fetch is registered for local
 * "data_fetch_receiver" broadcasts and Fetch_Service is started. That broadcast either routes
 * onward through move_to_next or shows the retry button, and onDestroy tears down the receiver,
 * the pending handler posts and the animator.
 */
package com.melranor.solsol.Splash

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.SpannableString
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.melranor.solsol.Ad.AppOpenAds
import com.melranor.solsol.Api_Fetch_Service.Fetch_Service
import com.melranor.solsol.Main.MainActivity
import com.melranor.solsol.PoliceActivity
import com.melranor.solsol.R
import com.melranor.solsol.Utils.Constant
import com.melranor.solsol.ang.viewmodel.MainViewModel

class Splash : AppCompatActivity() {
    private lateinit var progressBar: ProgressBar
    var retry_btn: RelativeLayout? = null
    var IS_MOVE = true
    private val handler = Handler()
    var splashversion: TextView? = null
    var splash_sharedPreferences: SharedPreferences? = null
    var splash_sharedPreferences_editor: SharedPreferences.Editor? = null
    val mainViewModel: MainViewModel by viewModels()
    var appOpenManager: AppOpenAds? = null
    var home_fragment_sp: SharedPreferences? = null
    var dialog_not_fetch: Dialog? = null
    private lateinit var fadeInAnimator: ObjectAnimator


    /**
     * Acts on a broadcast only while Constant.IS_RUN is true, then always sets it false, so later
     * broadcasts do nothing unless something sets the flag back to true. A missing "data_fetched"
     * extra counts as a failure.
     */
    var data_fetch: BroadcastReceiver? = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) {
            val data_fetched = intent.getBooleanExtra("data_fetched", false)
            if (Constant.IS_RUN) {
                if (data_fetched) {
                    move_to_next()

                } else {
                    retry_btn?.visibility = (View.VISIBLE)
                    // Each failed result replaces the click listener, so one tap restarts the
                    // fetch once.
                    retry_btn?.setOnClickListener {
                        retry_btn?.visibility = (View.GONE)
                        // `this` here is the receiver, not the activity, because the listener
                        // lambda sits inside the receiver object.
                        LocalBroadcastManager.getInstance(this@Splash).unregisterReceiver(this)
                        stopService(Intent(this@Splash, Fetch_Service::class.java))
                        start_service()
                    }

                }

            }
            Constant.IS_RUN = false


        }
    }

    /**
     * IllegalStateException from startService, such as when the app may not start services in its
     * current state, is only printed. The retry button stays hidden in that case.
     */
    private fun start_service() {
        try {
            // Registered once, however many times retry is tapped.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(data_fetch!!)
            LocalBroadcastManager.getInstance(this).registerReceiver(
                data_fetch!!,
                IntentFilter("data_fetch_receiver")
            )
            startService(Intent(this@Splash, Fetch_Service::class.java))

        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }


    fun move_to_next() {

        // A missing "policyshow" key counts as true, so the first launch goes to PoliceActivity.
        // Both branches finish the splash so Back does not return to it.
        if (splash_sharedPreferences!!.getBoolean("policyshow", true)) {
            startActivity(Intent(this, PoliceActivity::class.java))
            finish()

        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }


    }


    fun visibel() {
        retry_btn?.visibility = (View.VISIBLE)
    }

    /**
     * Gives false when there is no active network (activeNetworkInfo is null) or when it is not
     * connected.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetworkInfo
        return network != null && network.isConnected
    }

    /**
     * Only offers an early retry when offline. Its listener skips the unregister and stopService
     * steps done by the receiver's retry.
     */
    private fun checkInternet() {
        if (!isNetworkAvailable(applicationContext)) {
            retry_btn?.visibility = (View.VISIBLE)
            retry_btn?.setOnClickListener {
                retry_btn?.visibility = (View.GONE)
                start_service()
            }
            Toast.makeText(this, SpannableString(getString(R.string.check_net)), Toast.LENGTH_SHORT).show()
        }
    }





    @SuppressLint("MissingInflatedId")
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_splash)

        splashversion =findViewById(R.id.version)
        progressBar = findViewById(R.id.progressBarsplash)
        val timer = object: CountDownTimer(3800, 50) { // adjust the milli seconds here
            override fun onTick(millisUntilFinished:Long) {
                // Turns elapsed time into a percentage. For example, with 1900 ms left, (3800 −
                // 1900) / 3800 × 100 gives 50.
                val progress = ((3800 - millisUntilFinished)/3800.toFloat() * 100).toInt()
                progressBar.progress = progress

            }

            override fun onFinish() {

            }
        }
        timer.start()

        // Text animation Appname

        fadeInAnimator = ObjectAnimator.ofFloat(findViewById<TextView>(R.id.applogo_name), "alpha", 0f, 1f)
        fadeInAnimator.duration = 8000  // set the duration of the animation in milliseconds
        fadeInAnimator.repeatCount = ObjectAnimator.INFINITE  // set to play the animation indefinitely
        fadeInAnimator.repeatMode = ObjectAnimator.REVERSE    // set to reverse the animation after each run
        fadeInAnimator.interpolator = AccelerateDecelerateInterpolator()  // ease in and out
        fadeInAnimator.start()

        retry_btn = findViewById<RelativeLayout>(R.id.retry_btn)
        // Both preference handles open the same "DATA" file.
        home_fragment_sp = getSharedPreferences("DATA", MODE_PRIVATE)

        splashversion!!.setText("Version  1.15")
        splash_sharedPreferences = getSharedPreferences("DATA", Context.MODE_PRIVATE)
        splash_sharedPreferences_editor = splash_sharedPreferences!!.edit()

        checkInternet()


        mainViewModel.isRunning.observe(this) {
            when (it) {
                true -> {

                }

                false -> {

                }

                else -> {

                }
            }
        }
        // Must be called before the delayed check below reads isRunning.
        mainViewModel.startListenBroadcast()

        // The 500 ms delay gives startListenBroadcast time to post a state before isRunning is
        // read. Leaving before then cancels it (onDestroy).
        handler.postDelayed({
            // Only an explicit false starts the fetch. A null value, meaning nothing has been
            // posted yet, falls to the else branch and is treated like a running connection.
            if (mainViewModel.isRunning.value == false) {
                do_next()
            } else {

                move_if_vpnconnect()

            }

        }, 500)

    }


    // A receiver left registered would take the next launch's result in this process.
    override fun onDestroy() {
        // data_fetch starts non-null and is never reassigned here, so the `!!` holds.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(data_fetch!!)
        handler.removeCallbacksAndMessages(null)
        fadeInAnimator.cancel()
        super.onDestroy()
    }


    /**
     * Goes straight to MainActivity and skips the "policyshow" check that move_to_next does.
     */
    fun move_if_vpnconnect() {

        // Opens MainActivity after 3 s and finishes; leaving before then cancels it (onDestroy).
        handler.postDelayed({
            startActivity(Intent(this@Splash, MainActivity::class.java))
            finish()
        }, 3000)
    }


    /**
     * This is only reached when isRunning was false, so it normally starts the service. It reads
     * the value again in case it became true during the 500 ms wait.
     */
    private fun do_next() {
        if (mainViewModel.isRunning.value == true) {
            move_if_vpnconnect()

        } else {
            start_service()

        }
    }


}
