/*
 * Checks the first-run path. The app creates its notification channels, and the splash opens
 * ServerSetupActivity after its delay when no server is saved. The setup screen validates the
 * typed host before saving a normalized https URL and opening MainActivity. hostRule pins down
 * Prefs.isAllowedHost case by case. No StandIn is built in this class, so the tests start without
 * a server URL saved by the test.
 */
package ir.ralvanex.app

import android.app.NotificationManager
import android.view.View
import android.widget.EditText
import ir.ralvanex.app.data.Prefs
import ir.ralvanex.app.ui.MainActivity
import ir.ralvanex.app.ui.ServerSetupActivity
import ir.ralvanex.app.ui.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartAndSetupTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launchWithoutServerCreatesChannelsAndOpensSetupAfterSplash() {
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
        // Three channels exist before any activity is built, so the application creates them at
        // start.
        assertEquals(3, channels.size)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing has started after 600 ms but setup has after 650 ms, so the splash delay lies
        // between the two.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        assertEquals(ServerSetupActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun setupChecksTheFieldThenSavesTheNormalizedServerAndOpensMain() {
        val setup = Robolectric.buildActivity(ServerSetupActivity::class.java).setup().get()
        val field = setup.findViewById<EditText>(R.id.inputServerUrl)!!
        val button = setup.findViewById<View>(R.id.btnContinue)!!

        // An empty field shows server_url_required.
        button.performClick()
        assertEquals(app.getString(R.string.server_url_required), ShadowToast.getTextOfLatestToast())
        // A host that fails the allowed-host rule shows invalid_url, and nothing is saved.
        field.setText("demo.evil.example")
        button.performClick()
        assertEquals(app.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
        assertFalse(Prefs(app).hasServer())

        field.setText("demo.service.example/")
        button.performClick()
        assertEquals("https://demo.service.example", Prefs(app).serverUrl)
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
    }

    @Test
    fun hostRule() {
        // Accepted are names below service.example made of letters, digits and hyphens, in any
        // letter case.
        for (ok in listOf("demo.service.example", "a-1.b.service.example", "DEMO.Service.Example")) {
            assertTrue(ok, Prefs.isAllowedHost(ok))
        }
        // Rejected are null, empty, bare service.example, an empty label, an underscore, the
        // suffix in the middle, and a name ending in service.example with no dot before it.
        for (bad in listOf(null, "", "service.example", ".service.example", "a..b.service.example",
                "a_b.service.example", "demo.service.example.evil.com", "evilservice.example")) {
            assertFalse("$bad", Prefs.isAllowedHost(bad))
        }
    }
}
