/*
 * Hosts the home screen. On creation it reads the "DATA" preferences and may show an update
 * dialog, whose texts, link and force flag all come from those preferences. On first creation it
 * then places the home fragment into the frame, and finally it asks for notification permission on
 * Android 13 and later. A forced update closes the activity from either dialog button, and back
 * presses never leave this screen.
 */
package com.melranor.solsol.Main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.melranor.solsol.Fragment.Main_Fragment
import com.melranor.solsol.R
import com.melranor.solsol.Utils.CenteredToolbar

class MainActivity : AppCompatActivity() {
    private var toolbar: CenteredToolbar? = null
    /**
     * Opened in onCreate before anything reads it. myupdate dereferences it with !!, so that
     * method must not run before onCreate has set it.
     */
    var main_preference: SharedPreferences? = null
    var home_sharedPreferences_editor: SharedPreferences.Editor? = null

    private fun loadHomeFragment() {
        val fragment: Fragment = Main_Fragment()
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Replacing rather than adding keeps at most one fragment in the frame. The tag comes from
        // the companion field, which onCreate sets to the home tag just before this call.
        fragmentTransaction.replace(R.id.frame, fragment, CURRENT_TAG)
        // The transaction is scheduled rather than run at once, so the fragment is attached after
        // this method returns.
        fragmentTransaction.commit()
    }

    private fun notif() {
        try {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // the request entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Request code 1 identifies this request in any permission result. An
                    // exception from the check or the request is swallowed, so startup goes on.
                    requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        1
                    );
                }
            }
        } catch (e: java.lang.Exception) {

        }
    }

    /**
     * status is the force-update flag: when true, either button finishes the activity after
     * closing the dialog. All four texts come from preferences and are empty strings when their
     * keys are missing.
     */
    fun myupdate(status: Boolean) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_update)
        val dialog_title = dialog.findViewById<TextView>(R.id.textView14)
        val message = dialog.findViewById<TextView>(R.id.textView16)
        val btn_yes = dialog.findViewById<TextView>(R.id.btn_now)
        val btn_later = dialog.findViewById<TextView>(R.id.btn_later)
        dialog_title.text = main_preference!!.getString("dialog_title", "")
        message.text = main_preference!!.getString("dialog_message", "")
        btn_yes.text = main_preference!!.getString("yes_btn_text", "")
        btn_later.text = main_preference!!.getString("no_btn_text", "")
        btn_later.setOnClickListener(View.OnClickListener {
            try {
                dialog.dismiss()
                if (status) {
                    finish()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        btn_yes.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
            try {
                // If link_path is missing or no app can open it, startActivity throws and the
                // error is swallowed; a forced update still closes the app.
                val i = Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        main_preference!!.getString
                            ("link_path", "")
                    )
                )
                startActivity(i)
            } catch (e: Exception) {
            }
            if (status) {
                finish()
            }
        })
        // Not cancelable, so back presses and outside touches leave it open and only the two
        // buttons close it.
        dialog.setCancelable(false)
        // A transparent window background leaves only the layout's own views visible.
        dialog.window!!
            .setBackgroundDrawableResource(android.R.color.transparent)

        dialog.show()
        // Width fills the screen and height wraps the content; this is applied to the window after
        // show.
        dialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    // Back presses are ignored on this screen.
    @SuppressLint("NonConstantResourceId")
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        main_preference = getSharedPreferences("DATA", Context.MODE_PRIVATE)
        home_sharedPreferences_editor = main_preference!!.edit()
        // The update check runs only once a version_code is stored. It is kept as a string and
        // parsed here: "16" shows the dialog, while "15" or lower does not.
        if (main_preference!!.contains("version_code")) {
            val version_code =
                Integer.valueOf(main_preference!!.getString("version_code", "")!!)
            // Offer the update dialog when the stored version code is above 15
            if (version_code > 15) {
                // force_update defaults to false, so without that key the buttons leave the
                // activity open.
                myupdate(main_preference!!.getBoolean("force_update", false))
            }
        }

        // On recreation the fragment manager restores the existing fragment, so the home fragment
        // is loaded only on first creation.
        if (savedInstanceState == null) {
            navigationItemIndex = 0
            CURRENT_TAG = TAG_HOME
            loadHomeFragment()
        }

        // Runs on every creation, but nothing is requested when the permission is already granted.
        notif()
    }

    companion object {
        private const val TAG_HOME = "Bir VPN"
        /**
         * Companion fields are shared by all instances and outlive activity recreation within the
         * process.
         */
        var CURRENT_TAG: String = TAG_HOME
        var navigationItemIndex = 0

    }
}
