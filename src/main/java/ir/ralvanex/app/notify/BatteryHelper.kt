/*
 * Asks the user to exempt the app from battery optimization, but only while it is not already
 * exempt and at most once every three days.
 */
package ir.ralvanex.app.notify

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ir.ralvanex.app.R

object BatteryHelper {
    private const val PREF = "ralvanex_battery"
    private const val KEY_ASKED_AT = "asked_ignore_at"

    fun needsExemption(context: Context): Boolean {
        // Without a PowerManager, the app is treated as needing no exemption, so no prompt
        // appears.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return false
        return !pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun maybeAsk(activity: AppCompatActivity) {
        if (!needsExemption(activity)) return
        val sp = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val askedAt = sp.getLong(KEY_ASKED_AT, 0L)
        // An askedAt of 0 means never asked; otherwise 3 × 24 × 60 × 60 × 1000 = 259200000 ms must
        // pass before the next prompt.
        if (askedAt > 0 && System.currentTimeMillis() - askedAt < 3 * 24 * 60 * 60 * 1000L) {
            return
        }
        // The time is saved before the dialog shows, so dismissing the dialog also counts as
        // asked.
        sp.edit().putLong(KEY_ASKED_AT, System.currentTimeMillis()).apply()

        AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(R.string.battery_optimize_msg)
            .setPositiveButton(R.string.battery_optimize_ok) { _, _ ->
                try {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.data = Uri.parse("package:" + activity.packageName)
                    activity.startActivity(intent)
                } catch (_: Exception) {
                    // If the per-app request screen cannot open, the general optimization list is
                    // tried, and a failure of both is ignored.
                    try {
                        activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (_: Exception) {
                    }
                }
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }
}
