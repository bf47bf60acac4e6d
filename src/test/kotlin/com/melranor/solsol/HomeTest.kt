/*
 * Robolectric tests of the home screen. Each test starts MainActivity through home(), finds its
 * Main_Fragment in the frame container, then clicks the fragment's views and reads the dialogs,
 * toasts, started intents and shared preferences that result. setUp resets AppRun before every
 * test. Preferences the screen should see, such as version_code or app_telegram, are written
 * before home() so they are in place when the activity starts.
 */
package com.melranor.solsol

import android.Manifest
import android.content.Intent
import android.widget.TextView
import com.melranor.solsol.Fragment.Main_Fragment
import com.melranor.solsol.Main.MainActivity
import com.willy.ratingbar.BaseRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 3, 9 and 10: the home screen's update dialog, rating sheet and telegram link. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() = AppRun.reset()

    /**
     * Builds the activity through its full start, lets AppRun.idle(1) run the posted work, then
     * empties the queue of started intents.
     */
    private fun home(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppRun.idle(1)
        // nextStartedActivity removes the intent it returns, so the loop leaves the queue empty.
        // Later checks, such as the assertNull after a three-star rating, then see only intents
        // caused by the test's own clicks.
        while (shadowOf(activity).nextStartedActivity != null) continue // the POST_NOTIFICATIONS request
        return activity
    }

    private fun fragment(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.frame) as Main_Fragment

    @Test
    fun newerVersionShowsUpdateDialogAndForcedUpdateClosesTheApp() {
        // A stored version_code of 16 brings the update dialog, while 15 in the next test brings
        // none; force_update true is what makes the Later button end the activity.
        AppRun.prefs.edit().putString("version_code", "16").putBoolean("force_update", true)
            .putString("dialog_title", "New version").putString("no_btn_text", "Later").commit()
        val activity = home()
        assertTrue(fragment(activity).isAdded)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("New version", dialog.findViewById<TextView>(R.id.textView14).text.toString())
        val later = dialog.findViewById<TextView>(R.id.btn_later)
        assertEquals("Later", later.text.toString())
        later.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun currentVersionShowsNoUpdateDialog() {
        AppRun.prefs.edit().putString("version_code", "15").commit()
        home()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun fiveStarsOpenTheStorePageAndOthersThankTheUser() {
        val activity = home()
        val fragment = fragment(activity)
        // Each round opens the rating sheet again, since a send or a close dismisses it. Three
        // stars give the thank-you toast and no intent; five stars open the store page instead.
        fragment.rating!!.performClick()
        fragment.dialograting!!.findViewById<BaseRatingBar>(R.id.simpleRatingBar)!!.setRating(3f)
        fragment.dialograting!!.findViewById<android.view.View>(R.id.lyt_send)!!.performClick()
        assertEquals(activity.getString(R.string.tnk_rate), ShadowToast.getTextOfLatestToast())
        assertFalse(fragment.dialograting!!.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)

        fragment.rating!!.performClick()
        fragment.dialograting!!.findViewById<BaseRatingBar>(R.id.simpleRatingBar)!!.setRating(5f)
        fragment.dialograting!!.findViewById<android.view.View>(R.id.lyt_send)!!.performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("http://play.google.com/store/apps/details?id=com.melranor.solsol", store.dataString)
        // Read with a default of true, false here shows that the five-star path wrote the key
        // rather than leaving it absent.
        assertFalse(AppRun.prefs.getBoolean("rating", true))

        fragment.rating!!.performClick()
        assertTrue(fragment.dialograting!!.isShowing)
        fragment.dialograting!!.findViewById<android.view.View>(R.id.closerating)!!.performClick()
        assertFalse(fragment.dialograting!!.isShowing)
    }

    @Test
    fun serverSheetOpensEmptyWithoutACache() {
        val fragment = fragment(home())
        fragment.ll_choose_server!!.performClick()
        assertTrue(fragment.dialogsercerlist!!.isShowing)
        // With no cached server list the sheet still opens, but its list gets no adapter.
        assertNull(fragment.recycler_free_server!!.adapter)
    }

    @Test
    fun telegramOpensTheStoredAddress() {
        AppRun.prefs.edit().putString("app_telegram", "https://t.me/example").commit()
        val activity = home()
        fragment(activity).telegram!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://t.me/example", intent.dataString)
    }
}
