/*
 * Runs the home screen of a V2Ray-based VPN client, taking the best server stored in the "DATA"
 * shared preferences from import to a running service. A connect request comes from the connect
 * button, a server-list row or the "receiver_connection" local broadcast; each goes through
 * importBestServer, importBatchConfig and startvrayVpn, then startV2Ray, whose countdown polls
 * MainViewModel.isRunning and switches the screen into the connected state. Disconnecting passes
 * through confirmDisconnect and disconnectConfirmed, which stop the service, clear the traffic
 * loop on handlers and stop the Connection_Timer service. Appodeal and Google Mobile Ads calls are
 * woven into both paths, and a non-null dialogChecking tells the interstitial close handlers that
 * a connection was just made. Most methods dereference views and home_fragment_sp with !!, so they
 * must run after onCreateView.
 */
package com.melranor.solsol.Fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.drawable.ColorDrawable
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.appodeal.ads.Appodeal
import com.appodeal.ads.BannerView
import com.appodeal.ads.InterstitialCallbacks
import com.appodeal.ads.RewardedVideoCallbacks
import com.appodeal.ads.initializing.ApdInitializationCallback
import com.appodeal.ads.initializing.ApdInitializationError
import com.appodeal.ads.regulator.GDPRUserConsent
import com.melranor.solsol.Adapter.Free_Adapter
import com.melranor.solsol.AppConroller.AngApplication
import com.melranor.solsol.BuildConfig
import com.melranor.solsol.Main.CheckConnectionActivity
import com.melranor.solsol.Model.Api
import com.melranor.solsol.Model.Cities_Server_List_Pojo
import com.melranor.solsol.Model.Parent_Server_Adapter
import com.melranor.solsol.Model.api_model
import com.melranor.solsol.R
import com.melranor.solsol.Record_Time.Connection_Timer
import com.melranor.solsol.Utils.Constant
import com.melranor.solsol.ang.extension.toast
import com.melranor.solsol.ang.service.V2RayServiceManager
import com.melranor.solsol.ang.util.AngConfigManager
import com.melranor.solsol.ang.util.Utils
import com.melranor.solsol.ang.viewmodel.MainViewModel
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetView
import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.usa_vpn.country_picker.Country
import com.usa_vpn.country_picker.Country_Flag_Picker
import com.usa_vpn.country_picker.listeners.OnCountrySelectListener
import com.willy.ratingbar.BaseRatingBar

import java.util.Objects

import kotlin.random.Random

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async

/**
 * The fragment is also the OnCountrySelectListener handed to every Country_Flag_Picker it builds;
 * its onSelectCountry does nothing, so picking in those pickers has no effect here.
 */
open class Main_Fragment : Fragment(), OnCountrySelectListener {

    private val handler = Handler() // Declare the handler as a class-level variable
    var dialogsercerlist: BottomSheetDialog? = null
    var dialograting: BottomSheetDialog? = null
    private var dialogChecking: BottomSheetDialog? = null
    var btnConnect: LottieAnimationView? = null
    var btnConnecting: LottieAnimationView? = null
    var animtionmap: LottieAnimationView? = null
    var boster: LottieAnimationView? = null
    var telegram: ImageView? = null
    var rating: ImageView? = null
    var progressBar: ProgressBar? = null
    var ll_choose_server: LinearLayoutCompat? = null
    var appodealBannerView: BannerView? = null
    var activity_updated: FragmentActivity? = null
    var dialog_home_Activity: Dialog? = null
    private var isAdShowing = false
    private var currentRotation = 0
    private lateinit var imageView: ImageView
    var btn_disconnect: AppCompatButton? = null
    /**
     * Baseline for total received bytes, moved forward on every tick of the traffic loop so each
     * tick shows only the bytes since the previous one; at 0 the first tick shows the device total
     * from TrafficStats.
     */
    var mStartRX_home: Long = 0
    /**
     * Editor on home_fragment_sp, created in onCreateView; setRating uses it to store "rating" =
     * false.
     */
    var home_shared: SharedPreferences.Editor? = null
    /**
     * Baseline for total sent bytes, handled in the same way as mStartRX_home.
     */
    var mStartTX_home: Long = 0
    var countryFlagPicker: Country_Flag_Picker? = null
    var recycler_free_server: RecyclerView? = null
    /**
     * Servers grouped one entry per country by getCitiesList; dialogservers builds it only while
     * it is empty, so later openings reuse the first grouping.
     */
    private var serversList: ArrayList<Parent_Server_Adapter> = ArrayList()
    /**
     * Carries the self-rescheduling traffic loop of show_download_upload;
     * removeCallbacksAndMessages(null) on it is what ends the loop on disconnect, timeout, resume
     * while stopped and destroy.
     */
    var handlers: Handler = Handler()
    /**
     * Google interstitial set by the load callbacks and reset to null once it is shown or fails to
     * show, so each loaded ad is shown at most once; dialogsearch starts a new load only while
     * this is null.
     */
    var home_interstitial: InterstitialAd? = null
    var templateView_home: TemplateView? = null
    var apimodels: ArrayList<api_model>? = ArrayList()
    var free_response_modelArrayList: ArrayList<api_model>? = null
    var freeCountries: Free_Adapter? = null
    /**
     * The "DATA" preferences, assigned in onCreateView; ad unit ids, the app key, the server
     * cache, the "rating" flag and the best server (through Constant) are all read from here.
     */
    var home_fragment_sp: SharedPreferences? = null
    private var view_home: View? = null
    var tap_to_connect: TextView? = null
    var txt_speed_down: TextView? = null
    var txt_speed_uplo: TextView? = null
    var txt_connecting_time: Chronometer? = null
    var fastest_server_ip: TextView? = null
    var flag_icon: ImageView? = null
    var fastest_server_country: TextView? = null
    var mainViewModel: MainViewModel? = null
    /**
     * Registered as a field initializer because the Activity Result API needs the launcher
     * registered before the fragment is created. Only RESULT_OK goes on to startV2Ray; a refusal
     * leaves the screen as it was.
     */
    private val requestVpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                startV2Ray()
            }
        }

    var aClass: Class<*>? = null
    var countryName: Country? = null
    var countryFlagPicker_home: Country_Flag_Picker? = null
    var timer_connecting: CountDownTimer? = null
    var timer_disconnect: CountDownTimer? = null
    var timer_help: CountDownTimer? = null
    private var mRewardedAd: RewardedAd? = null

    /**
     * Acts only while Constant.IS_RUN is true, the fragment is added and the intent carries
     * should_connect = true. IS_RUN is cleared at the end in every case, so each raised flag is
     * handled by one broadcast.
     */
    var receiver_connection: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context, intent: Intent) {
            val should_connect: Boolean = intent.getBooleanExtra("should_connect", false)
            if (Constant.IS_RUN) {
                if (isAdded) {
                    if (should_connect) {
                        // No stored best server: the user is told to pick one and nothing is
                        // started.
                        if (Constant.getBestServer_after_calculation_vray(home_fragment_sp) == null) {
                            Toast.makeText(requireActivity(), getString(R.string.txt_connect_to_server), Toast.LENGTH_LONG).show()
                        } else {
                            val tag_connected: String = (Constant.getBestServer_after_calculation_vray(home_fragment_sp)!!.v2ray_flag_name + "    "
                                    + Constant.getBestServer_after_calculation_vray(home_fragment_sp)!!.v2ray_country_name + "    "
                                    + Constant.getBestServer_after_calculation_vray(home_fragment_sp)!!.v2ray_city + "    "
                                    + Constant.getBestServer_after_calculation_vray(home_fragment_sp)!!.v2ray_server_type + "    "
                                    + Constant.getBestServer_after_calculation_vray(home_fragment_sp)!!.v2ray_server_status)

                            // A type string that contains the character "1" anywhere is refused
                            // with a toast; for example both "1" and "10" are refused, while "0"
                            // or "2" go on to import.
                            val type_server: String = Constant.getBestServer_after_calculation_vray(home_fragment_sp).v2ray_server_type
                            if (!(type_server.contains(other = "1", ignoreCase = false))) {
                                // A running service is stopped first; the import runs 500 ms later
                                // on the main looper, so the new config is imported and started
                                // after the stop request has been sent.
                                if (mainViewModel!!.isRunning.value == true) {
                                    stopv2ray_Vpn()
                                }
                                Handler(Looper.getMainLooper()).postDelayed({
                                    importBestServer()
                                }, 500)
                            } else {
                                Toast.makeText(AngApplication.mContext!!, "Connect with a free server", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
            Constant.IS_RUN = false
        }
    }

    /**
     * Does nothing unless Appodeal already holds a loaded rewarded video. The callbacks are set
     * right after show is called; only three of them act, and finishing the video hides the boost
     * button and shows the x2 toast.
     */
    fun FullAdsReward_show() {
        if (Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
            Appodeal.show(requireActivity(), Appodeal.REWARDED_VIDEO, "Rewarded")
            Appodeal.setRewardedVideoCallbacks(object : RewardedVideoCallbacks {
                override fun onRewardedVideoLoaded(isPrecache: Boolean) {
                }

                override fun onRewardedVideoFailedToLoad() {
                }

                override fun onRewardedVideoShown() {
                    Toast.makeText(context, SpannableString(getString(R.string.show_ads)), Toast.LENGTH_LONG).show()
                }

                override fun onRewardedVideoShowFailed() {
                    Toast.makeText(context, SpannableString(getString(R.string.dont_loadads)), Toast.LENGTH_SHORT).show()
                }

                override fun onRewardedVideoFinished(amount: Double, name: String?) {
                    Toast.makeText(context, SpannableString(getString(R.string.x2_connect)), Toast.LENGTH_LONG).show()
                    boster?.visibility = View.GONE
                }

                override fun onRewardedVideoClosed(finished: Boolean) {
                }

                override fun onRewardedVideoExpired() {
                }

                override fun onRewardedVideoClicked() {
                }
            })
        }
    }

    /**
     * Shows an Appodeal interstitial only if one is loaded; when nothing is loaded, no UI change
     * happens at all.
     */
    fun FullAds_AC() {
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            val shown: Boolean = Appodeal.show(requireActivity(), Appodeal.INTERSTITIAL, "FullAds_AC")
            // When the ad is shown, the move into the connecting state waits for
            // onInterstitialClosed, so the connect animation and the timer start after the ad is
            // gone.
            if (shown) {
                Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                    override fun onInterstitialLoaded(isPrecache: Boolean) {
                    }

                    override fun onInterstitialFailedToLoad() {
                    }

                    override fun onInterstitialShown() {
                    }

                    override fun onInterstitialShowFailed() {
                    }

                    override fun onInterstitialClicked() {
                    }

                    override fun onInterstitialClosed() {
                        // A non-null dialogChecking means dialogsearch() built the checking sheet.
                        // Only then is the connecting state entered.
                        if (dialogChecking != null) {
                            btnConnect!!.cancelAnimation()
                            if (dialogChecking != null) {
                                dialogChecking!!.dismiss()
                            }
                            btnConnecting!!.visibility = View.VISIBLE
                            btnConnect!!.visibility = View.GONE
                            btnConnecting!!.setAnimation(R.raw.connect)
                            start_timer()
                        }
                    }

                    override fun onInterstitialExpired() {
                    }
                })
            } else {
                // show returned false: the same state change as in onInterstitialClosed happens
                // right away, still only when dialogChecking has been built.
                if (dialogChecking != null) {
                    btnConnect!!.cancelAnimation()
                    if (dialogChecking != null) {
                        dialogChecking!!.dismiss()
                    }
                    btnConnecting!!.visibility = (View.VISIBLE)
                    btnConnect!!.visibility = (View.GONE)
                    btnConnecting!!.setAnimation(R.raw.connect)
                    start_timer()
                }
            }
        }
    }

    /**
     * Same flow as FullAds_AC under the placement "FullAds_BD"; it is reached through
     * initialize(false) each time the disconnect dialog opens.
     */
    private fun FullAds_BD() {
        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            val shown: Boolean = Appodeal.show(requireActivity(), Appodeal.INTERSTITIAL, "FullAds_BD")
            if (shown) {
                Appodeal.setInterstitialCallbacks(object : InterstitialCallbacks {
                    override fun onInterstitialLoaded(isPrecache: Boolean) {}

                    override fun onInterstitialFailedToLoad() {}

                    override fun onInterstitialShown() {}

                    override fun onInterstitialShowFailed() {}

                    override fun onInterstitialClicked() {}

                    override fun onInterstitialClosed() {
                        // Runs only after dialogsearch has built the checking sheet: it dismisses
                        // that sheet, swaps the buttons and starts the connection timer.
                        if (dialogChecking != null) {
                            btnConnect!!.cancelAnimation()
                            if (dialogChecking != null) {
                                dialogChecking!!.dismiss()
                            }
                            btnConnecting!!.visibility = View.VISIBLE
                            btnConnect!!.visibility = View.GONE
                            btnConnecting!!.setAnimation(R.raw.connect)
                            start_timer()
                        }
                    }

                    override fun onInterstitialExpired() {}
                })
            } else {
                // show returned false, so the same state change runs without waiting for a close
                // event.
                if (dialogChecking != null) {
                    btnConnect!!.cancelAnimation()
                    if (dialogChecking != null) {
                        dialogChecking!!.dismiss()
                    }
                    btnConnecting!!.visibility = View.VISIBLE
                    btnConnect!!.visibility = View.GONE
                    btnConnecting!!.setAnimation(R.raw.connect)
                    start_timer()
                }
            }
        }
    }

    /**
     * The dialog is created once and reused, but its views are looked up again and a new 15 s
     * countdown replaces the earlier one on every call.
     */
    @SuppressLint("SuspiciousIndentation")
    @RequiresApi(Build.VERSION_CODES.N)
    private fun confirmDisconnect() {
        // The dialog needs requireActivity, so nothing happens while the fragment is detached.
        if (isAdded) {
            if (dialog_home_Activity == null) {
                dialog_home_Activity = Dialog(requireActivity())
                dialog_home_Activity!!.setContentView(R.layout.alert_disconnect)
                dialog_home_Activity!!.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }
            progressBar = dialog_home_Activity!!.findViewById(R.id.progressBar)
            btn_disconnect = dialog_home_Activity!!.findViewById(R.id.btn_dscnt)
            val btn_cancel: AppCompatButton = dialog_home_Activity!!.findViewById(R.id.btn_cncl)

            // initialize(false) only calls FullAds_BD, so opening this dialog may first show an
            // Appodeal interstitial.
            initialize(false)
            // Cancels the countdown of an earlier opening so only one drives the button.
            timer_disconnect?.cancel()
            // Counts down 15 000 ms in 1 s steps and writes the whole seconds left onto the
            // disconnect button; for example 14 980 ms left shows "14". onFinish puts the
            // Disconnected text there and calls enableDisconnect.
            timer_disconnect = object : CountDownTimer(15000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val secondsLeft = millisUntilFinished / 1000
                    btn_disconnect?.text = secondsLeft.toString()
                }

                override fun onFinish() {
                    btn_disconnect?.text = getString(R.string.Disconnected)
                    enableDisconnect()
                }
            }.start()
            // The click listener is set on each opening, independent of the countdown.
            btn_disconnect?.setOnClickListener { view: View ->
                this.disconnectConfirmed(
                    view
                )
            }

            btn_cancel.setOnClickListener {
                dialog_home_Activity!!.dismiss()
            }

            dialog_home_Activity!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Not cancelable, so only the disconnect and cancel buttons close it.
            dialog_home_Activity!!.setCancelable(false)
            dialog_home_Activity!!.show()
        }
    }

    /**
     * Order matters: a held Google interstitial is shown, the label goes back to "tap to connect",
     * the service is stopped, the traffic loop is cleared and the timer service and chronometer
     * are reset before the dialog closes.
     */
    private fun disconnectConfirmed(view: View) {
        show_intersetial()
        tap_to_connect!!.text = AngApplication.mContext!!.getString(R.string.tap_to_connect)
        tap_to_connect!!.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        stopv2ray_Vpn()
        handlers.removeCallbacksAndMessages(null)
        stop_timer()
        // show_icons reads isRunning half a second later rather than at once; when it reads false,
        // the flag, IP and country labels are reset.
        Handler(Looper.getMainLooper()).postDelayed({
            show_icons(mainViewModel!!.isRunning.value == true)
        }, 500)
        dialog_home_Activity!!.dismiss()
        // btnConnecting stays as the visible button, so the next tap goes through its click
        // handler again.
        btnConnecting!!.visibility = View.VISIBLE
        btnConnect!!.visibility = View.GONE
    }

    /**
     * Called from startV2Ray's countdown once the service reports running. The checking sheet is
     * built here but not shown; its non-null value is what the interstitial close handlers test
     * before they start the connection timer.
     */
    private fun dialogsearch() {
        // With no context the sheet stays null and every later dialogChecking check is skipped.
        dialogChecking = context?.let { BottomSheetDialog(it, R.style.SheetDialog) }
        dialogChecking?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogChecking?.setCancelable(false)
        if (dialogChecking != null) {
            dialogChecking!!.setContentView(R.layout.dialog_checking)
        }
        tap_to_connect!!.text = requireActivity().getString(R.string.checking)
        val ip: TextView? = dialogChecking?.findViewById(R.id.checkip)
        ip?.text = (Constant.getBestServer_after_calculation_vray(home_fragment_sp).v2ray_ip)
        // A Google interstitial is loaded only while running and none is held; its load callbacks
        // call startvpn on both success and failure.
        if (mainViewModel!!.isRunning.value == true) {
            if (home_interstitial == null) {
                load_intersetial_admob()
            }
        }
    }

    /**
     * Turns the disconnect button red, hides the progress bar and enables the button; the
     * countdown's onFinish calls it.
     */
    private fun enableDisconnect() {
        btn_disconnect?.setTextColor(ContextCompat.getColor((requireContext()), R.color.error_text))
        progressBar?.visibility = View.GONE
        btn_disconnect?.isEnabled = true
    }

    /**
     * Tries the text as given; if AngConfigManager imports no config (a count of 0 or less), the
     * same text is passed through Utils.decode and imported again. A positive count from either
     * try goes on to startvrayVpn, otherwise a failure toast is shown.
     */
    private fun importBatchConfig(server: String?) {
        val subid = "v2ray_ic_config"
        // The subscription id is a fixed non-empty literal, so the third argument is always false.
        var append: Int =
            AngConfigManager.importBatchConfig(server, subid, subid.isEmpty())
        if (append <= 0) {
            // Utils.decode(server!!) throws on a null server; importBestServer catches that.
            append = AngConfigManager.importBatchConfig(Utils.decode(server!!), subid, subid.isEmpty())
        }
        if (append > 0) {
            startvrayVpn()
        } else {
            AngApplication.mContext!!.toast(R.string.toast_failure)
        }
    }

    /**
     * Reads the config string of the stored best server from preferences and imports it.
     */
    private fun importBestServer(): Boolean {
        // Any exception, such as a missing best server behind the !!, is printed and turns into
        // false instead of crashing the caller.
        try {
            if ((Constant.getBestServer_after_calculation_vray(home_fragment_sp)!!.v2ray_config).contains(
                    "\\/\\/", false
                )
            ) {
                importBatchConfig(
                    ((Constant.getBestServer_after_calculation_vray(home_fragment_sp)!!.v2ray_config).replace(
                        "\\/\\/",
                        "//"
                    ))
                )
            } else {
                if ((Constant.getBestServer_after_calculation_vray(home_fragment_sp)!!.v2ray_config).contains(
                        "\\\\\\/\\\\\\/",
                        false
                    )
                ) {
                    importBatchConfig(
                        ((Constant.getBestServer_after_calculation_vray(home_fragment_sp)!!.v2ray_config).replace(
                            "\\\\\\/\\\\\\/",
                            "//"
                        ))
                    )
                } else {
                    // Neither escaped form found: the stored text is imported as it is.
                    importBatchConfig(((Constant.getBestServer_after_calculation_vray(home_fragment_sp)!!.v2ray_config)))
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * isfull = true comes from startV2Ray once the service runs and sets up Appodeal interstitials
     * and banners with the app key under "app_odeal"; isfull = false, from confirmDisconnect, only
     * tries to show an interstitial. GDPR consent and test mode are set again on every call.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun initialize(isfull: Boolean) {
        Appodeal.updateGDPRUserConsent(GDPRUserConsent.Personalized)
        Appodeal.setTesting(false)
        if (isfull) {
            // An empty key is passed on when "app_odeal" is missing; the !! only guards against a
            // null return.
            Appodeal.initialize(
                requireContext(),
                home_fragment_sp!!.getString("app_odeal", "")!!,
                Appodeal.INTERSTITIAL,
                object : ApdInitializationCallback {
                    override fun onInitializationFinished(errors: List<ApdInitializationError>?) {
                    }
                })


            Appodeal.initialize(
                requireContext(),
                home_fragment_sp!!.getString("app_odeal", "")!!,
                Appodeal.BANNER, object : ApdInitializationCallback {
                    override fun onInitializationFinished(list: List<ApdInitializationError>?) {
                        // The banner is shown only after its own initialization finishes, into the
                        // view with id appodealBannerView.
                        Appodeal.setBannerViewId(R.id.appodealBannerView)
                        Appodeal.show(requireActivity(), Appodeal.BANNER_VIEW, "Banner")
                        // Only onFinish matters: after 20 s, help shows the boost button. The
                        // timer is kept in timer_help so onDestroy can cancel it.
                        val countDownTimer = object : CountDownTimer(20000, 750) {
                            override fun onTick(millisUntilFinished: Long) {
                            }

                            override fun onFinish() {
                                help()
                            }
                        }
                        countDownTimer.start()
                        timer_help = countDownTimer
                    }
                })
        } else {
            FullAds_BD()
        }
    }

    /**
     * Uses the unit id under "admob_interstital_id". When mContext is null it returns early and
     * startvpn is never reached.
     */
    private fun load_intersetial_admob() {
        val adRequest = AdRequest.Builder().build()
        if (Objects.isNull(AngApplication.mContext)) return
        InterstitialAd.load(
            AngApplication.mContext!!,
            home_fragment_sp!!.getString("admob_interstital_id", "")!!,
            adRequest,
            object : InterstitialAdLoadCallback() {
                @RequiresApi(Build.VERSION_CODES.N)
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // Load failed: the server labels are still filled in, and the rating sheet
                    // appears while "rating" is still true; it defaults to true and only becomes
                    // false after a 5-star rating.
                    home_interstitial = null
                    startvpn()
                    if (home_fragment_sp!!.getBoolean("rating", true)) {
                        setRating()
                    }
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // The ad is stored before show_intersetial runs, because that method returns
                    // at once when home_interstitial is null.
                    home_interstitial = interstitialAd
                    show_intersetial()
                    startvpn()
                }
            })
    }

    /**
     * The disconnect button is enabled before the load starts, so a slow or failed load never
     * keeps it disabled.
     */
    private fun load_intersetial_admob_cancel() {
        enableDisconnect()
        val adRequest = AdRequest.Builder().build()
        if (Objects.isNull(AngApplication.mContext)) return

        InterstitialAd.load(
            AngApplication.mContext!!,
            home_fragment_sp!!.getString("admob_interstital_id", "")!!,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    home_interstitial = null
                    enableDisconnect()
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    home_interstitial = interstitialAd
                    show_intersetial_cancel()
                }
            })
    }

    /**
     * KeyPath("**") matches every layer, so the COLOR_FILTER callback tints the whole animation
     * with the one color resource.
     */
    fun LottieAnimationView.changeLayersColor(@ColorRes colorRes: Int) {
        val callback = SimpleColorFilter(ContextCompat.getColor(context, colorRes))
        val keyPath = KeyPath("**")
        val callbackForAnimation = LottieValueCallback<ColorFilter>(callback)
        addValueCallback(
            keyPath,
            LottieProperty.COLOR_FILTER,
            callbackForAnimation
        )
    }

    /**
     * ViewModelProvider(this) returns the view model already held for this fragment, and
     * startListenBroadcast is called on it again. The sheet lists cached servers grouped by
     * country; a row click reads the best server from preferences, not from the clicked row.
     */
    fun dialogservers() {

        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        mainViewModel!!.startListenBroadcast()

        dialogsercerlist = context?.let { BottomSheetDialog(it, R.style.SheetDialog) }
        dialogsercerlist?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogsercerlist?.setCancelable(true)
        if (dialogsercerlist != null) {
            dialogsercerlist!!.setContentView(R.layout.dialog_server_list)
        }
        recycler_free_server = dialogsercerlist?.findViewById(R.id.recycler_view)
        countryFlagPicker = context?.let {
            Country_Flag_Picker.Builder()
                .with(it)
                .listener(this)
                .build()
        }
        apimodels = ArrayList()
        free_response_modelArrayList = ArrayList()
        // A missing, empty or unreadable cache becomes an empty list, and the sheet then opens
        // with no adapter.
        apimodels = getAll__Servers_from_cache() ?: ArrayList()
        if (apimodels!!.isNotEmpty()) {
            // The cache is copied into a new list so that grouping works on its own copy.
            free_response_modelArrayList = ArrayList(apimodels!!)
            if (serversList.size == 0) {
                serversList = getCitiesList(free_response_modelArrayList)
            }
            if (serversList.isNotEmpty()) {
                if (!(apimodels!!.isEmpty())) {

                    freeCountries = Free_Adapter(context, serversList, countryFlagPicker)
                    recycler_free_server!!.layoutManager = LinearLayoutManager(
                        context,
                        LinearLayoutManager.VERTICAL,
                        false
                    )
                    ViewCompat.setNestedScrollingEnabled(recycler_free_server!!, false)
                    recycler_free_server!!.adapter = freeCountries
                    // The same type-string check as the connect button applies here, so types
                    // containing "1" only get the toast.
                    freeCountries!!.setOnItemClickListener {
                        dialogsercerlist?.dismiss()

                        btnConnecting!!.visibility = View.GONE
                        btnConnect!!.visibility = View.VISIBLE
                        btnConnect!!.playAnimation()
                        tap_to_connect!!.text = requireActivity().getString(R.string.state_connecting)
                        val type_server: String = Constant.getBestServer_after_calculation_vray(home_fragment_sp).v2ray_server_type
                        if (!(type_server.contains(other = "1", ignoreCase = false))) {
                            importBestServer()
                        } else {
                            Toast.makeText(AngApplication.mContext!!, "Connect with a free server", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        dialogsercerlist?.show()
    }

    /**
     * Reads the JSON under "server_list_cache" and parses it with Gson as Api, which is returned
     * as the server list. A missing key makes the !! throw, which is caught; that case, an empty
     * string and malformed JSON all return null.
     */
    fun getAll__Servers_from_cache(): ArrayList<api_model>? {
        try {
            val gson = Gson()
            if (home_fragment_sp != null) {
                val json = home_fragment_sp!!.getString("server_list_cache", null)!!
                if (json != "") {
                    return gson.fromJson(json, Api::class.java)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Groups servers by v2ray_country_name, keeping the order of first appearance. Each parent
     * copies its fields from the first server of that country, and its citiesList holds every
     * server with that name, the first included. For example [A/de, B/fr, C/de] gives [de{A, C},
     * fr{B}]. A null or empty input returns an empty list.
     */
    fun getCitiesList(counryList: ArrayList<api_model>?): java.util.ArrayList<Parent_Server_Adapter> {
        val uniqueList: java.util.ArrayList<Parent_Server_Adapter> =
            java.util.ArrayList<Parent_Server_Adapter>()
        if (counryList != null && counryList.size > 0) {
            for (responseModel in counryList) {
                // isExist scans the groups built so far, so the whole pass costs about n²
                // comparisons for n servers.
                if (!isExist(uniqueList, responseModel.v2ray_country_name)) {
                    val serverListItemPojo = Parent_Server_Adapter()
                    serverListItemPojo.id = responseModel.id
                    serverListItemPojo.v2ray_server_name = responseModel.v2ray_server_name
                    serverListItemPojo.v2ray_flag_name = responseModel.v2ray_flag_name
                    serverListItemPojo.v2ray_country_name = responseModel.v2ray_country_name
                    serverListItemPojo.v2ray_city = responseModel.v2ray_city
                    serverListItemPojo.v2ray_config = responseModel.v2ray_config
                    serverListItemPojo.v2ray_ip = responseModel.v2ray_ip
                    serverListItemPojo.v2ray_server_type = responseModel.v2ray_server_type
                    serverListItemPojo.ping_val = responseModel.ping_val
                    serverListItemPojo.v2ray_server_status = responseModel.v2ray_server_status
                    val citiesList: java.util.ArrayList<Cities_Server_List_Pojo> =
                        java.util.ArrayList<Cities_Server_List_Pojo>()
                    // The inner scan goes over the full list again and collects every entry whose
                    // country name equals the current one.
                    for (j in counryList.indices) {
                        var data: Cities_Server_List_Pojo
                        if (responseModel.v2ray_country_name.equals(
                                counryList.get(j).v2ray_country_name
                            )
                        ) {
                            data = Cities_Server_List_Pojo()
                            data.id = counryList.get(j).id
                            data.v2ray_server_name = counryList.get(j).v2ray_server_name
                            data.v2ray_flag_name = counryList.get(j).v2ray_flag_name
                            data.v2ray_country_name = counryList.get(j).v2ray_country_name
                            data.v2ray_city = counryList.get(j).v2ray_city
                            data.v2ray_config = counryList.get(j).v2ray_config
                            data.v2ray_ip = counryList.get(j).v2ray_ip
                            data.v2ray_server_type = counryList.get(j).v2ray_server_type
                            data.ping_val = counryList.get(j).ping_val
                            data.v2ray_server_status = counryList.get(j).v2ray_server_status
                            citiesList.add(data)
                        }
                    }
                    serverListItemPojo.citiesList = citiesList
                    uniqueList.add(serverListItemPojo)
                }
            }
        }
        return uniqueList
    }

    /**
     * Reached 20 s after the banner is first initialized. A tap on the boost button initializes
     * Appodeal rewarded video and shows it as soon as initialization finishes.
     */
    fun help() {
        boster?.visibility = View.VISIBLE
        boster!!.setOnClickListener { view: View? ->
            Appodeal.initialize(
                requireContext(),
                home_fragment_sp!!.getString("app_odeal", "")!!,
                Appodeal.REWARDED_VIDEO, object : ApdInitializationCallback {
                    override fun onInitializationFinished(errors: List<ApdInitializationError>?) {
                        FullAdsReward_show()
                    }
                })
        }
        // nextInt(1, 10) returns 1 to 9, so the tap-target walkthrough appears on about one call
        // in nine.
        if (Random.nextInt(1, 10) == 3) {
            val desc = SpannableString(getString(R.string.des_boost))
            TapTargetView.showFor(
                requireActivity(),
                TapTarget.forView(
                    view_home!!.findViewById<View>(R.id.boster),
                    getString(R.string.tlt_boost),
                    desc
                ).cancelable(false).drawShadow(true).outerCircleColor(android.R.color.tab_indicator_text)// Specify a color for the outer circle
                    .titleTextColor(R.color.design_default_color_primary_dark)
                    .targetCircleColor(R.color.green).tintTarget(true)
                    .titleTextSize(22).outerCircleAlpha(0.96f).descriptionTextSize(
                        15
                    ).targetRadius(12).dimColor(R.color.gnt_red)
                    .descriptionTextColor(R.color.blue).textColor(R.color.white) // Specify a color for both the title and description text
                    .descriptionTextColor(android.R.color.white).transparentTarget(false),
                object : TapTargetView.Listener() {

                    // Tapping the highlighted target tries the rewarded video directly; without a
                    // loaded video nothing happens.
                    override fun onTargetClick(view: TapTargetView?) {
                        super.onTargetClick(view)
                        FullAdsReward_show()
                    }
                })
        }
    }

    /**
     * Linear scan comparing country names with equals; used by getCitiesList to skip countries
     * that already have a group.
     */
    fun isExist(arrayList: java.util.ArrayList<Parent_Server_Adapter>, item: String?): Boolean {
        for (server in arrayList) {
            if (server.v2ray_country_name.equals(item)) {
                return true
            }
        }
        return false
    }

    /**
     * Loads a Google rewarded ad with the unit id under "admob_rewardads" into mRewardedAd, or
     * clears it on failure.
     */
    open fun load_admob_reward() {
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            AngApplication.mContext!!,
            home_fragment_sp!!.getString("admob_rewardads", "")!!,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    mRewardedAd = null
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    mRewardedAd = rewardedAd
                }
            })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Only a FragmentActivity host is stored; any other context leaves activity_updated null.
        if (context is FragmentActivity) {
            activity_updated = context
        }
    }

    @SuppressLint("SuspiciousIndentation")
    @RequiresApi(Build.VERSION_CODES.N)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Preferences must be read before showNativeAd, which takes its unit id from them, and
        // templateView_home must be found before it for the same reason.
        view_home = inflater.inflate(R.layout.fragment_main, container, false)
        home_fragment_sp = requireActivity().getSharedPreferences("DATA", Context.MODE_PRIVATE)
        home_shared = home_fragment_sp!!.edit()
        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        // startListenBroadcast lets the view model track isRunning, which most of the connection
        // logic reads.
        mainViewModel!!.startListenBroadcast()
        tap_to_connect = view_home!!.findViewById(R.id.tap_to_connect)
        appodealBannerView = view_home!!.findViewById(R.id.appodealBannerView)
        txt_connecting_time = view_home!!.findViewById(R.id.txt_connecting_time)
        txt_connecting_time!!.text = "00:00:00"
        txt_speed_down = view_home!!.findViewById(R.id.txt_speed_down)
        txt_speed_uplo = view_home!!.findViewById(R.id.txt_speed_uplo)
        templateView_home = view_home!!.findViewById(R.id.banner)
        btnConnect = view_home!!.findViewById(R.id.btnConnect)
        btnConnecting = view_home!!.findViewById(R.id.btnConnecting)
        animtionmap = view_home!!.findViewById(R.id.animtionmap)
        telegram = view_home!!.findViewById(R.id.telegram)
        rating = view_home!!.findViewById(R.id.rating)
        ll_choose_server = view_home!!.findViewById(R.id.ll_choose_server)

        showNativeAd()
        fastest_server_ip = view_home!!.findViewById(R.id.fastest_server_ip)
        fastest_server_country = view_home!!.findViewById(R.id.fastest_server_country)
        flag_icon = view_home!!.findViewById(R.id.flag_icon)
        boster = view_home!!.findViewById(R.id.boster)
        // While running, a tap asks for a disconnect confirmation; otherwise it shows the connect
        // animation, blinks the label and imports the best server.
        btnConnecting!!.setOnClickListener(View.OnClickListener { view: View? ->
            if (mainViewModel!!.isRunning.value == true) confirmDisconnect()
            else {
                btnConnecting!!.visibility = View.GONE
                btnConnect!!.visibility = View.VISIBLE
                btnConnect!!.playAnimation()
                animtionmap!!.playAnimation()
                // Alpha goes 1 to 0 in 250 ms and back, endlessly, so one blink takes 500 ms;
                // clearing it after 3 s gives about six blinks.
                val animation: Animation = AlphaAnimation(1.0f, 0.0f)
                animation.setDuration(250)
                animation.setInterpolator(LinearInterpolator())
                animation.setRepeatMode(Animation.REVERSE)
                animation.setRepeatCount(Animation.INFINITE)

                val info =
                    requireActivity().getString(R.string.state_connecting)
                if (tap_to_connect != null) {
                    tap_to_connect!!.text = info
                }

                if (tap_to_connect != null) {
                    tap_to_connect!!.startAnimation(animation)
                }

                // The no-argument Handler uses the current thread's looper, here the main thread
                // inside a click handler.
                Handler().postDelayed(
                    { if (tap_to_connect != null) tap_to_connect!!.clearAnimation() },
                    3000 // Three seconds in milliseconds
                )
                // Same type-string check as in the broadcast receiver; a refused server leaves the
                // connect animation playing and gets only the toast.
                val type_server: String = Constant.getBestServer_after_calculation_vray(home_fragment_sp).v2ray_server_type
                if (type_server.contains(other = "1", ignoreCase = false)) {
                    Toast.makeText(
                        AngApplication.mContext!!,
                        "Connect with a free server",
                        Toast.LENGTH_LONG
                    ).show()
                    return@OnClickListener
                } else {
                    importBestServer()
                }
            }
        })

        // Opens whatever URL is stored under "app_telegram".
        telegram!!.setOnClickListener(View.OnClickListener { view: View? ->
            openUrl(
                home_fragment_sp!!.getString(
                    "app_telegram",
                    ""
                )!!
            )
        })
        rating!!.setOnClickListener(View.OnClickListener { view: View? -> setRating() })
        ll_choose_server!!.setOnClickListener(View.OnClickListener { view: View? -> dialogservers() })
        return view_home
    }

    /**
     * unregisterReceiver removes every registration of this receiver, including those added on
     * repeated onStart calls. The traffic loop and the countdowns end with the fragment.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(receiver_connection)
        handlers.removeCallbacksAndMessages(null)
        timer_connecting?.cancel()
        timer_disconnect?.cancel()
        timer_help?.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The 500 ms delay lets the view model deliver isRunning before the UI is rebuilt. While
     * running it restores the connected label, chronometer, traffic loop, IP, country and flag;
     * otherwise it resets them and stops the loop and the timer service.
     */
    override fun onResume() {
        Handler(Looper.getMainLooper()).postDelayed({
            if (mainViewModel!!.isRunning.value == true) {
                show_timer_value()
                show_download_upload()
                // The block is already on the main looper, so runOnUiThread runs it at once.
                requireActivity().runOnUiThread {
                    tap_to_connect!!.text = requireActivity().getString(R.string.state_connected)
                    tap_to_connect!!.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.green
                        )
                    )
                    btnConnecting!!.setAnimation(R.raw.connect)
                    fastest_server_ip!!.visibility = View.VISIBLE
                    fastest_server_ip!!.text =
                        (Constant.getBestServer_after_calculation_vray(home_fragment_sp).v2ray_ip)
                    fastest_server_country!!.text =
                        Constant.getBestServer_after_calculation_vray(home_fragment_sp).v2ray_country_name

                    // The flag is looked up by the stored country name; a name the picker does not
                    // know, or an empty one, falls back to the flag_us drawable.
                    val country: String =
                        Objects.requireNonNull(Constant.getBestServer_after_calculation_vray(home_fragment_sp)).v2ray_country_name
                    if (country.isNotEmpty()) {
                        countryFlagPicker_home = Country_Flag_Picker.Builder()
                            .with(requireActivity())
                            .listener(this)
                            .build()
                        countryName = countryFlagPicker_home!!.findCountry(country)
                        if (countryName != null) {
                            // The flag resource is decoded as a sampled bitmap at a 50 by 50
                            // request size.
                            flag_icon!!.setImageBitmap(
                                Constant.decodeSampledBitmapFromResource(
                                    requireActivity().resources,
                                    countryName!!.flagResId(),
                                    50,
                                    50
                                )
                            )
                        } else {
                            flag_icon!!.setImageResource(R.drawable.flag_us)
                        }
                    } else {
                        flag_icon!!.setImageResource(R.drawable.flag_us)
                    }
                }
            } else {
                tap_to_connect!!.text =
                    AngApplication.mContext!!.getString(R.string.tap_to_connect)
                tap_to_connect!!.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.colorPrimary)
                )
                requireActivity().runOnUiThread {
                    btnConnecting!!.setAnimation(R.raw.connecting)
                    fastest_server_ip!!.visibility = View.GONE
                    flag_icon!!.setImageResource(R.drawable.ic_flag_default)
                }
                // Exceptions from stopping the loop or the timer are ignored so the reset above
                // still stands.
                try {
                    handlers.removeCallbacksAndMessages(null)
                    stop_timer()
                } catch (e: Exception) {
                }
            }
        }, 500)
        super.onResume()
    }

    override fun onSelectCountry(country: Country?) {}

    /**
     * Registered before super.onStart on every start, which is why onDestroy's unregister has to
     * cover several registrations.
     */
    override fun onStart() {
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(receiver_connection, IntentFilter("receiver_connection"))
        super.onStart()
    }

    /**
     * Hands the URI to any activity that handles ACTION_VIEW.
     */
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * Each call loads a fresh native ad with the unit id under "admob_native_id"; the template
     * becomes visible only when an ad arrives, and its content is replaced by the new ad.
     */
    fun showNativeAd() {
        val loader =
            AdLoader.Builder(requireActivity(), home_fragment_sp!!.getString("admob_native_id", "")!!)
                .forNativeAd { nativeAdd: NativeAd ->
                templateView_home!!.visibility = View.VISIBLE
                val styles =
                    NativeTemplateStyle.Builder().build()
                templateView_home!!.setStyles(styles)
                templateView_home!!.setNativeAd(nativeAdd)
            }.build()
        loader.loadAd(AdRequest.Builder().build())
    }

    open fun show_download_upload() {
        try {
            // A loop already running (connect, then each resume) is replaced, not doubled.
            handlers.removeCallbacksAndMessages(null)
            // The first tick runs 2 s after the call and then every 1 s, so each figure is bytes
            // per second. For example a delta of 3 500 000 bytes becomes 3417 KBs, then 3 MBs by
            // whole-number division, and "3 MBs" is shown.
            handlers.postDelayed(object : Runnable {
                override fun run() {
                    // The total is read once as the next baseline and again for the delta, so
                    // bytes arriving between the two reads count toward this tick.
                    val stats = TrafficStats.getTotalRxBytes()
                    var nBytes = TrafficStats.getTotalRxBytes() - mStartRX_home
                    txt_speed_down!!.text = nBytes.toString() + " bytes"
                    if (nBytes >= 1024) {
                        nBytes /= 1024
                        txt_speed_down!!.text = nBytes.toString() + " KBs"
                        if (nBytes >= 1024) {
                            nBytes /= 1024
                            txt_speed_down!!.text = nBytes.toString() + " MBs"
                            if (nBytes >= 1024) {
                                nBytes /= 1024
                                txt_speed_down!!.text = nBytes.toString() + " GBs"
                            }
                        }
                    }
                    mStartRX_home = stats
                    val stats_upload = TrafficStats.getTotalTxBytes()
                    var nBytes_upload = TrafficStats.getTotalTxBytes() - mStartTX_home
                    txt_speed_uplo!!.text = nBytes_upload.toString() + " bytes"
                    if (nBytes_upload >= 1024) {
                        nBytes_upload /= 1024
                        txt_speed_uplo!!.text = nBytes_upload.toString() + " KBs"
                        if (nBytes_upload >= 1024) {
                            nBytes_upload /= 1024
                            txt_speed_uplo!!.text = nBytes_upload.toString() + " MBs"
                            if (nBytes_upload >= 1024) {
                                nBytes_upload /= 1024
                                txt_speed_uplo!!.text = nBytes_upload.toString() + " GBs"
                            }
                        }
                    }
                    mStartTX_home = stats_upload
                    // The runnable reschedules itself, so the loop keeps going until handlers is
                    // cleared.
                    handlers.postDelayed(this, 1000)
                }
            }, 2000)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * true starts a background thread that calls updateTime(true) and then sleeps 500 ms. false
     * resets the button animation, flag, IP and country label, provided
     * Constant.isValidContextForGlide accepts the application context.
     */
    fun show_icons(vpnConnection: Boolean) {
        if (vpnConnection) {
            if (Constant.isValidContextForGlide(AngApplication.mContext)) {
                Thread {
                    updateTime(vpnConnection)
                    try {
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }.start()
            }
        } else {
            if (Constant.isValidContextForGlide(AngApplication.mContext)) {
                btnConnecting!!.setAnimation(R.raw.connecting)
                flag_icon!!.setImageResource(R.drawable.ic_flag_default)
                fastest_server_ip!!.text = ""
                fastest_server_country!!.text = requireActivity().getString(R.string.txt_connect_to_server)
                fastest_server_ip!!.visibility = View.GONE
            }
        }
    }

    /**
     * The callback is attached right after show. Clearing home_interstitial on showing or on
     * failure lets dialogsearch load a new ad next time.
     */
    fun show_intersetial() {
        if (home_interstitial != null) {
            home_interstitial!!.show(requireActivity())
            home_interstitial!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    home_interstitial = null
                }

                override fun onAdShowedFullScreenContent() {
                    home_interstitial = null
                }

                override fun onAdDismissedFullScreenContent() {
                    if (home_interstitial != null) {
                        home_interstitial = null
                    }
                }
            }
        }
    }

    /**
     * Same show-once handling as show_intersetial; load_intersetial_admob_cancel uses this one.
     */
    fun show_intersetial_cancel() {
        if (home_interstitial != null) {
            home_interstitial!!.show(requireActivity())
            home_interstitial!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    home_interstitial = null
                }

                override fun onAdShowedFullScreenContent() {
                    home_interstitial = null
                }

                override fun onAdDismissedFullScreenContent() {
                    if (home_interstitial != null) {
                        home_interstitial = null
                    }
                }
            }
        }
    }

    /**
     * Each chronometer tick writes Connection_Timer.timer_value1 instead of its own count, so
     * after a resume the time shown comes from the timer service.
     */
    open fun show_timer_value() {
        txt_connecting_time!!.onChronometerTickListener =
            Chronometer.OnChronometerTickListener { cArg: Chronometer -> cArg.text = Connection_Timer.timer_value1 }
        txt_connecting_time!!.start()
        txt_connecting_time!!.visibility = View.VISIBLE
    }

    /**
     * Writes the marker file, starts the V2Ray service and then waits up to 15 s for isRunning to
     * become true. A countdown from an earlier attempt is cancelled first so only one countdown
     * polls at a time.
     */
    fun startV2Ray() {
        writeConn()
        V2RayServiceManager.startV2Ray(AngApplication.mContext!!)
        if (timer_connecting != null) {
            timer_connecting!!.cancel()
        }
        Thread {
            updateTime(false)
            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }.start()
        // Checks isRunning about once a second. The first tick that sees it true cancels the
        // countdown and runs the connected steps once, so onFinish is skipped.
        timer_connecting = object : CountDownTimer(15000, 1000) {
            @RequiresApi(Build.VERSION_CODES.N)
            override fun onTick(millisUntilFinished: Long) {
                if ((mainViewModel!!.isRunning.value == true) && timer_connecting != null) {
                    timer_connecting!!.cancel()
                    tap_to_connect!!.text = AngApplication.mContext!!.getString(R.string.connected)
                    show_download_upload()
                    show_icons((mainViewModel!!.isRunning.value == true))
                    // Full Appodeal initialization waits until the service is known to run, and
                    // its banner callback later schedules help.
                    initialize(true)
                    startActivity(Intent(requireActivity(), CheckConnectionActivity::class.java))
                    // dialogsearch comes after CheckConnectionActivity is started and may begin
                    // the interstitial load that calls startvpn.
                    dialogsearch()
                }
            }

            // No running state seen within 15 s: the loop and timer are stopped, the label is
            // reset, the service is stopped if it reports running, and a toast says the connection
            // failed.
            override fun onFinish() {
                try {
                    handlers.removeCallbacksAndMessages(null)
                    stop_timer()
                } catch (e: Exception) {
                }
                tap_to_connect!!.text = AngApplication.mContext!!.getString(R.string.tap_to_connect)
                tap_to_connect!!.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorPrimary
                    )
                )
                stopv2ray_Vpn()
                Toast.makeText(AngApplication.mContext!!, getString(R.string.dont_con), Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /**
     * Fills the IP and country labels and the flag for the stored best server, loading a fresh
     * native ad first. Both outcomes of load_intersetial_admob end here.
     */
    fun startvpn() {
        showNativeAd()
        fastest_server_ip!!.text = Constant.getBestServer_after_calculation_vray(home_fragment_sp).v2ray_ip
        fastest_server_country!!.text = Constant.getBestServer_after_calculation_vray(home_fragment_sp).v2ray_country_name
        fastest_server_ip!!.visibility = View.VISIBLE

        // Objects.requireNonNull throws when no best server is stored, instead of failing later on
        // the name.
        val country: String = Objects.requireNonNull(Constant.getBestServer_after_calculation_vray(home_fragment_sp)).v2ray_country_name
        if (country.isNotEmpty()) {
            countryFlagPicker_home = Country_Flag_Picker.Builder()
                .with(requireActivity())
                .listener(this)
                .build()

            countryName = countryFlagPicker_home!!.findCountry(country)
            if (countryName != null) {
                flag_icon!!.setImageBitmap(
                    Constant.decodeSampledBitmapFromResource(
                        requireActivity().resources,
                        countryName!!.flagResId(),
                        50,
                        50
                    )
                )
            } else {
                flag_icon!!.setImageResource(R.drawable.flag_us)
            }
        } else {
            flag_icon!!.setImageResource(R.drawable.flag_us)
        }
    }

    /**
     * VpnService.prepare returns null once the user has granted VPN access, so startV2Ray runs
     * directly; otherwise the system consent screen is launched and requestVpnPermission continues
     * on RESULT_OK.
     */
    fun startvrayVpn() {
        val intent = VpnService.prepare(AngApplication.mContext)
        if (intent == null) startV2Ray() else requestVpnPermission.launch(intent)
    }

    /**
     * The banner and boost button are hidden in every case; Utils.stopVService runs only while
     * isRunning is true.
     */
    fun stopv2ray_Vpn() {
        if (appodealBannerView != null) {
            appodealBannerView!!.visibility = (View.GONE)
        }
        if (boster != null) {
            boster!!.visibility = (View.GONE)
        }
        if (mainViewModel!!.isRunning.value == true) {
            Utils.stopVService(AngApplication.mContext!!)
        }
    }

    /**
     * rate stays null until the bar changes, so sending with no change counts as a rating below 5.
     * Only exactly 5 stars opens the store page and stores "rating" = false, which keeps
     * load_intersetial_admob from showing this sheet again; any other value gets a thank-you
     * toast. The sheet is dismissed either way.
     */
    fun setRating() {
        var rate: Float? = null
        dialograting = context?.let { BottomSheetDialog(it, R.style.SheetDialog) }
        dialograting?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (dialograting != null) {
            dialograting!!.setContentView(R.layout.layout_rating)
        }
        if (dialograting != null) {
            dialograting!!.setCancelable(true)
        }
        val simpleRatingBar: BaseRatingBar? = dialograting?.findViewById(R.id.simpleRatingBar)
        val lyt_send: View? = dialograting?.findViewById<LinearLayout>(R.id.lyt_send)
        val closerating: ImageView? = dialograting?.findViewById(R.id.closerating)
        simpleRatingBar?.setOnRatingChangeListener { ratingBar: BaseRatingBar?, rating: Float, b: Boolean ->
            rate = rating
        }
        lyt_send?.setOnClickListener { view: View? ->
            if (rate == 5f) {
                openUrl(
                    "http://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID
                )
                if (home_shared != null) {
                    home_shared!!.putBoolean("rating", false)
                }
                if (home_shared != null) {
                    home_shared!!.apply()
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.tnk_rate), Toast.LENGTH_SHORT).show()
            }
            if (dialograting != null) {
                dialograting!!.dismiss()
            }
        }
        closerating?.setOnClickListener {
            if (dialograting != null) {
                dialograting!!.dismiss()
            }
        }
        if (dialograting != null) {
            dialograting!!.show()
        }
    }

    /**
     * MODE_PRIVATE replaces the file, so conn_json.txt always holds just the fixed text
     * "vpn_protocol". Write errors are ignored and startV2Ray goes on.
     */
    private fun writeConn() {
        val data = "vpn_protocol"
        try {
            val fOut = requireContext().openFileOutput("conn_json.txt", Context.MODE_PRIVATE)
            fOut.write(data.toByteArray())
            fOut.close()
        } catch (e: Exception) {
        }
    }

    private fun updateTime(vpnConnection: Boolean) {
        if (!vpnConnection) {
            MainScope().async { }
        } else {
            MainScope().async { }
        }
    }

    /**
     * Starts the Connection_Timer service and restarts the chronometer from zero with its own
     * hh:mm:ss format. For example 3 725 000 ms since the base gives h = 1, m = 125 000 / 60 000 =
     * 2 and s = 5 000 / 1 000 = 5, shown as "01:02:05".
     */
    private fun start_timer() {
        AngApplication.mContext!!.startService(
            Intent(
                AngApplication.mContext!!,
                Connection_Timer::class.java
            )
        )
        txt_connecting_time!!.onChronometerTickListener =
            Chronometer.OnChronometerTickListener { cArg: Chronometer ->
                val time =
                    SystemClock.elapsedRealtime() - cArg.base
                val h = (time / 3600000).toInt()
                val m = (time - (h * 3600000).toLong()).toInt() / 60000
                val s =
                    (time - (h * 3600000).toLong() - (m * 60000).toLong()).toInt() / 1000
                val hh = (if (h < 10) "0$h" else h.toString()) + ""
                val mm =
                    (if (m < 10) "0$m" else m.toString()) + ""
                val ss =
                    (if (s < 10) "0$s" else s.toString()) + ""
                cArg.text = "$hh:$mm:$ss"
            }
        // Setting the base to now and calling stop then start makes the count begin at zero even
        // when the chronometer was already running.
        txt_connecting_time!!.base = SystemClock.elapsedRealtime()
        txt_connecting_time!!.stop()
        txt_connecting_time!!.start()
        txt_connecting_time!!.visibility = View.VISIBLE
    }

    /**
     * Stops the Connection_Timer service and leaves the chronometer stopped, reset to 00:00:00 and
     * invisible; the text taken from the service is replaced straight away by that reset value.
     */
    private fun stop_timer() {
        AngApplication.mContext!!.stopService(
            Intent(requireActivity(), Connection_Timer::class.java)
        )
        if (Connection_Timer.timer_value1 != null && Connection_Timer.end_time != null && Connection_Timer.start_time != null) {
            txt_connecting_time!!.setText(Connection_Timer.timer_value1)
        }
        txt_connecting_time!!.stop()
        txt_connecting_time!!.text = "00:00:00"
        txt_connecting_time!!.visibility =
            View.INVISIBLE
    }
}
