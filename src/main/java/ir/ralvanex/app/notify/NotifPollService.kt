/*
 * A started service that stops itself as soon as it starts and asks not to be restarted; its
 * companion's stop() ends any running instance and ignores errors from stopService.
 */
package ir.ralvanex.app.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class NotifPollService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        fun start(context: Context) {
            // Intentionally does nothing
        }

        fun stop(context: Context) {
            try {
                val app = context.applicationContext
                app.stopService(Intent(app, NotifPollService::class.java))
            } catch (_: Exception) {}
        }
    }
}
