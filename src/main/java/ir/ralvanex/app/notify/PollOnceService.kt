/*
 * A started service that stops itself as soon as it is started and returns START_NOT_STICKY, so
 * the system does not recreate it. The companion's start does nothing, and stop asks the system to
 * stop any running instance, ignoring errors.
 */
package ir.ralvanex.app.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Service that stops itself as soon as it is started.
 */
class PollOnceService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        stopSelf()
        return START_NOT_STICKY
    }

    companion object {
        /** No-op. */
        fun start(context: Context) {
        }

        fun stop(context: Context) {
            try {
                context.applicationContext.stopService(
                    Intent(context.applicationContext, PollOnceService::class.java)
                )
            } catch (_: Exception) {}
        }
    }
}
