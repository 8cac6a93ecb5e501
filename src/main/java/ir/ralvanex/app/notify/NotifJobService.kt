/*
 * Runs one poll per job on a worker thread, then schedules the next alarm and finishes the job
 * without asking for a retry, whatever the poll's outcome.
 */
package ir.ralvanex.app.notify

import android.app.job.JobParameters
import android.app.job.JobService

class NotifJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            try {
                NotificationPoller.poll(applicationContext)
            } catch (_: Exception) {
            } finally {
                try { AlarmPollScheduler.scheduleNext(applicationContext) } catch (_: Exception) {}
                jobFinished(params, false)
            }
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
