/*
 * Handles the poll alarm: it cancels the chain when polling is off or no server is stored, and
 * otherwise polls on a worker thread under a wake lock, then schedules the next alarm.
 */
package ir.ralvanex.app.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import ir.ralvanex.app.data.Prefs

class AlarmPollReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != AlarmPollScheduler.ACTION) return
        val app = context.applicationContext
        val prefs = Prefs(app)
        if (!prefs.notificationsEnabled || !prefs.hasServer()) {
            AlarmPollScheduler.cancel(app)
            return
        }
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called in the
        // finally block.
        val pending = goAsync()
        Thread {
            var wl: PowerManager.WakeLock? = null
            try {
                val pm = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
                wl = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralvanex:alarm_poll")?.apply {
                    setReferenceCounted(false)
                    // The lock frees itself after 20 seconds if polling hangs, and with reference
                    // counting off, a single release frees it.
                    acquire(20000L)
                }
                NotificationPoller.poll(app)
            } catch (_: Exception) {
            } finally {
                try { wl?.let { if (it.isHeld) it.release() } } catch (_: Exception) {}
                // Each alarm fires only once, so rescheduling sits in finally; otherwise a failed
                // poll would end the chain.
                try { AlarmPollScheduler.scheduleNext(app) } catch (_: Exception) {}
                try { pending.finish() } catch (_: Exception) {}
            }
        }.start()
    }
}
