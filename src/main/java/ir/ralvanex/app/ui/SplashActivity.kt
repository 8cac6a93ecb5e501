/*
 * Shows the splash layout and schedules notifications. After 650 ms it either hands off to the
 * update check, which then picks the next screen, or opens server setup when no server is stored.
 */
package ir.ralvanex.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import ir.ralvanex.app.data.Prefs
import ir.ralvanex.app.databinding.ActivitySplashBinding
import ir.ralvanex.app.notify.NotificationScheduler
import ir.ralvanex.app.update.UpdateChecker

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A scheduling failure is swallowed so the splash still advances.
        try {
            NotificationScheduler.ensureScheduled(this)
        } catch (_: Exception) {
        }

        val prefs = Prefs(this)
        Handler(Looper.getMainLooper()).postDelayed({
            // The delayed callback can fire after the user has left, and a finishing activity must
            // not start another screen.
            if (isFinishing) return@postDelayed
            if (prefs.hasServer()) {
                // With blockingSplash set, the checker moves on from the splash once the check
                // ends, unless a forced update dialog holds the user.
                UpdateChecker.checkAsync(this, blockingSplash = true)
            } else {
                startActivity(Intent(this, ServerSetupActivity::class.java))
                finish()
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }, 650L)
    }
}
