/*
 * Drives MainActivity under Robolectric against the local server that StandIn starts and saves as
 * the server. The tests check what the WebView loads, how back presses and the offline panel
 * behave, the battery prompt and the notification permission flow. Each test builds the activity
 * through main(), which can pass a path in EXTRA_OPEN_PATH. Results are read from Robolectric
 * shadows: the WebView's last loaded URL, the latest dialog and the next started activity. The
 * server is stopped in stop() after every test.
 */
package ir.ralvanex.app

import android.Manifest
import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ir.ralvanex.app.notify.AlarmPollScheduler
import ir.ralvanex.app.ui.MainActivity
import ir.ralvanex.app.ui.ServerSetupActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Built with the test instance, so its init sets the proxy properties and the saved server URL
     * before any activity is built below.
     */
    private val standIn = StandIn()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = standIn.stop()

    /**
     * setup() runs create, start and resume, so the first page load has happened by the time this
     * returns.
     */
    private fun main(openPath: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_PATH, openPath)).setup()

    private fun MainActivity.web() = findViewById<WebView>(R.id.webView)!!

    /**
     * The cast fails if the latest dialog is not an AppCompat AlertDialog, or if no dialog was
     * shown, before any assertion runs.
     */
    private fun dialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun mainScreenLoadsThePagesAndWalksBack() {
        // A path without a leading slash is joined to the saved server with one slash, so
        // grades.php becomes SERVER/grades.php.
        assertEquals("${StandIn.SERVER}/grades.php", shadowOf(main("grades.php").get().web()).lastLoadedUrl)
        val controller = main()
        assertEquals("${StandIn.SERVER}/index.php", shadowOf(controller.get().web()).lastLoadedUrl)
        // newIntent delivers the path to the running activity, and a leading slash and a query
        // string both come through unchanged.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_PATH, "/chat.php?id=3"))
        assertEquals("${StandIn.SERVER}/chat.php?id=3", shadowOf(controller.get().web()).lastLoadedUrl)

        // After the activity is rebuilt, the WebView still reports the chat page as its url.
        controller.recreate()
        val activity = controller.get()
        assertEquals("${StandIn.SERVER}/chat.php?id=3", activity.web().url)

        // While the WebView has history, a back press goes back one page instead of leaving.
        shadowOf(activity.web()).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web()).goBackInvocations)
        shadowOf(activity.web()).setCanGoBack(false)
        // With no history left, the back press shows the exit_confirm dialog.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(app.getString(R.string.exit_confirm), dialogMessage())
    }

    @Test
    fun offlinePanelRetriesAndChangesServer() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // A null active network makes the activity start in its offline state.
        connectivity.setActiveNetworkInfo(null)
        val activity = main().get()
        val panel = activity.findViewById<View>(R.id.offlinePanel)!!
        assertEquals(View.VISIBLE, panel.visibility)
        assertNull(shadowOf(activity.web()).lastLoadedUrl)

        // The network is connected before Retry is clicked, so the retry hides the panel and loads
        // index.php.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.findViewById<View>(R.id.btnRetry)!!.performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals("${StandIn.SERVER}/index.php", shadowOf(activity.web()).lastLoadedUrl)

        activity.findViewById<View>(R.id.btnChangeServer)!!.performClick()
        assertEquals(ServerSetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun batteryPromptOpensTheSystemRequestAtMostOnceIn3Days() {
        val activity = main().get()
        // Idling 2500 ms of main-looper time is enough for the delayed battery prompt to appear.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertEquals(app.getString(R.string.battery_optimize_msg), dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs anything the positive click posted before the started activity is read.
        ShadowLooper.idleMainLooper()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The data is package: followed by the app's package name.
        assertEquals("package:ir.ralvanex.app", request.dataString)

        // reset forgets earlier dialogs, so a null latest dialog below means the second launch
        // showed none.
        ShadowDialog.reset()
        main()
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun asksForNotificationsAndReschedulesWhenGranted() {
        val activity = main().get()
        // The activity asks for POST_NOTIFICATIONS on start, and this request is kept so its code
        // can be passed back below.
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Cancelling first proves that the alarm seen after the grant comes from the grant
        // handling.
        AlarmPollScheduler.cancel(app)
        assertNull(alarms.peekNextScheduledAlarm())
        // The grant is set before the callback, so any permission check inside the callback sees
        // the permission as granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(alarms.peekNextScheduledAlarm())
    }
}
