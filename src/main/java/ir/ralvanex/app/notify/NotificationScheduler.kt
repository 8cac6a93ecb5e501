/*
 * Turns the notification and server settings into a background polling schedule. ensureScheduled
 * first stops NotifPollService and PollOnceService. It then either cancels both the alarm and the
 * periodic job, or books the next alarm and schedules the job. pollNow runs one poll on a new
 * thread and books the next alarm straight away.
 */
package ir.ralvanex.app.notify

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

import ir.ralvanex.app.data.Prefs

/**
 * Schedules background notification polling through [AlarmPollScheduler]
 * and a periodic [JobScheduler] job.
 */
object NotificationScheduler {

    /**
     * A fixed id makes each schedule call replace the existing job and lets cancelJob find it.
     */
    private const val JOB_ID = 18241

    fun ensureScheduled(context: Context) {
        val app = context.applicationContext
        val prefs = Prefs(app)

        // Stop both services before rescheduling
        NotifPollService.stop(app)
        PollOnceService.stop(app)

        // When polling is disabled or no server is set, both the alarm and the job are cancelled
        // so nothing keeps firing.
        if (!prefs.notificationsEnabled || !prefs.hasServer()) {
            AlarmPollScheduler.cancel(app)
            cancelJob(app)
            return
        }

        AlarmPollScheduler.scheduleNext(app)
        scheduleJob(app)
    }

    /**
     * Called when the app goes into the background; reschedules polling.
     */
    fun onAppBackground(context: Context) {
        ensureScheduled(context)
    }

    /**
     * Runs a poll on a background thread and schedules the next alarm.
     */
    fun pollNow(context: Context) {
        val prefs = Prefs(context)
        if (!prefs.notificationsEnabled || !prefs.hasServer()) return
        // poll does blocking network I/O, so it runs off the caller's thread, and its result is
        // ignored.
        Thread {
            try {
                NotificationPoller.poll(context.applicationContext)
            } catch (_: Exception) {}
        }.start()
        // The next alarm is booked immediately, without waiting for the poll thread to finish.
        AlarmPollScheduler.scheduleNext(context.applicationContext)
    }

    private fun scheduleJob(context: Context) {
        try {
            // If the JobScheduler service is unavailable, the method returns without scheduling
            // anything.
            val js = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
            val component = ComponentName(context, NotifJobService::class.java)
            val builder = JobInfo.Builder(JOB_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)

            // The job may run at any point within the last 5 minutes of each 15-minute period.
            builder.setPeriodic(15 * 60 * 1000L, 5 * 60 * 1000L)
            js.schedule(builder.build())
        } catch (_: Exception) {}
    }

    private fun cancelJob(context: Context) {
        try {
            val js = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler ?: return
            js.cancel(JOB_ID)
        } catch (_: Exception) {}
    }
}
