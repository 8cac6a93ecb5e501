/*
 * Keeps a chain of one-shot alarms, each four minutes after the last, that wake AlarmPollReceiver,
 * which calls scheduleNext again after polling. scheduleNext and cancel both build their
 * PendingIntent through pending(), so cancel removes exactly the alarm that scheduleNext set.
 */
package ir.ralvanex.app.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import ir.ralvanex.app.data.Prefs
import ir.ralvanex.app.ui.MainActivity

object AlarmPollScheduler {
    const val ACTION = "ir.ralvanex.app.ACTION_POLL_NOTIFS"
    private const val REQ = 7101
    private const val SHOW_REQ = 7102
    /**
     * 4 × 60 × 1000 = 240000 ms between polls.
     */
    private const val INTERVAL_MS = 4 * 60 * 1000L

    fun scheduleNext(context: Context) {
        val app = context.applicationContext
        val prefs = Prefs(app)
        if (!prefs.notificationsEnabled || !prefs.hasServer()) {
            cancel(app)
            return
        }
        val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pending(app)
        // This is wall-clock time, which both AlarmClockInfo and RTC_WAKEUP expect.
        val trigger = System.currentTimeMillis() + INTERVAL_MS
        try {
            val showIntent = PendingIntent.getActivity(
                app, SHOW_REQ,
                Intent(app, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Each fallback runs only if the call before it throws, as when exact alarms are not
            // permitted. If all three fail, no alarm is set and polling stops until scheduleNext
            // is called again.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(trigger, showIntent), pi)
        } catch (_: Exception) {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi)
            } catch (_: Exception) {
                try {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi)
                } catch (_: Exception) {
                }
            }
        }
    }

    fun cancel(context: Context) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        try { am.cancel(pending(app)) } catch (_: Exception) {}
    }

    private fun pending(context: Context): PendingIntent {
        val intent = Intent(context, AlarmPollReceiver::class.java).setAction(ACTION)
        // The fixed request code and action give the same PendingIntent each time, so a new alarm
        // replaces the pending one instead of adding a second.
        return PendingIntent.getBroadcast(
            context, REQ, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
}
