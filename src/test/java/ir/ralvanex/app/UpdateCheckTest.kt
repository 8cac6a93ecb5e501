/*
 * Checks the update check against the version fields StandIn serves, which are read from its
 * Properties on each request, so a change between splash() calls changes the next answer. With
 * versionCode 15, the splash goes straight to MainActivity. A higher versionCode gives a
 * cancelable dialog that is not shown again right after being dismissed. A minVersionCode above 15
 * gives a dialog that cannot be cancelled, whose positive button opens the apk link and whose
 * negative button finishes the splash. A second test checks that MainActivity also runs the check
 * after a delay.
 */
package ir.ralvanex.app

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import ir.ralvanex.app.ui.MainActivity
import ir.ralvanex.app.ui.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val standIn = StandIn()

    @After
    fun stop() = standIn.stop()

    /** Opens the splash and waits until it either starts the next screen or shows a dialog. */
    private fun splash(): Pair<Activity, Dialog?> {
        // Clears recorded dialogs so that one from an earlier call is not taken for this splash's
        // dialog.
        ShadowDialog.reset()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 650 ms passes the splash delay, and awaitMain then lets the check's network work finish.
        ShadowLooper.idleMainLooper(650, TimeUnit.MILLISECONDS)
        // peek rather than next, so the started activity stays queued for next() to read.
        awaitMain { ShadowDialog.getLatestDialog() != null || shadowOf(splash).peekNextStartedActivity() != null }
        return splash to ShadowDialog.getLatestDialog()
    }

    private fun next(activity: Activity): String? {
        // Runs work posted by a button click before the started activity is read.
        ShadowLooper.idleMainLooper()
        return shadowOf(activity).nextStartedActivity?.component?.className
    }

    @Test
    fun splashChecksTheServersVersion() {
        standIn.version["versionCode"] = "15"
        var (activity, dialog) = splash()
        assertNull(dialog)
        assertEquals(MainActivity::class.java.name, next(activity))

        standIn.version["versionCode"] = "16"
        splash().let { activity = it.first; dialog = it.second }
        // A higher versionCode alone gives a dialog the user may cancel.
        assertTrue(shadowOf(dialog).isCancelable)
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Dismissing with the negative button still goes on to MainActivity.
        assertEquals(MainActivity::class.java.name, next(activity))
        // The dismissal is remembered, so this splash goes straight on without a dialog.
        splash().let { activity = it.first; dialog = it.second }
        assertNull("soft dialog shown again within 12 h", dialog)
        assertEquals(MainActivity::class.java.name, next(activity))

        standIn.version["versionCode"] = "15"
        // A minVersionCode of 16, above the served versionCode of 15, makes the update required.
        standIn.version["minVersionCode"] = "16"
        standIn.version["apk"] = "/files/app.apk"
        splash().let { activity = it.first; dialog = it.second }
        assertFalse(shadowOf(dialog).isCancelable)
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        // The relative apk path is joined to the saved server.
        assertEquals("${StandIn.SERVER}/files/app.apk", download.dataString)
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        // On the required dialog, the negative button finishes the splash.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun mainScreenChecksAfterItOpens() {
        standIn.version["versionCode"] = "16"
        ShadowDialog.reset()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // No dialog appears within 1700 ms of looper time. One appears after another 100 ms, once
        // awaitMain has let background work finish.
        ShadowLooper.idleMainLooper(1700, TimeUnit.MILLISECONDS)
        assertNull(ShadowDialog.getLatestDialog())
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        awaitMain { ShadowDialog.getLatestDialog() != null }
    }
}
