/*
 * Prepares process-wide state at application start: it lets WebView keep cookies, registers three
 * notification channels, then asks NotificationScheduler to arrange polling. The general and chat
 * channels are high importance, with the default notification sound, vibration, lights and badges.
 * The service channel is silent, shows no badge and is hidden on the lock screen. Code that posts
 * notifications must pass the channel ids in the companion to get these settings.
 */
package ir.ralvanex.app

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.webkit.CookieManager
import ir.ralvanex.app.notify.NotificationScheduler

class RalvanexApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CookieManager.getInstance().setAcceptCookie(true)
        createChannels()
        // Any exception from scheduling is swallowed, so a scheduling failure cannot stop the
        // application from starting.
        try { NotificationScheduler.ensureScheduled(this) } catch (_: Exception) {}
    }

    private fun createChannels() {
        // Without a NotificationManager, no channels are created and the method returns quietly.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        val ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val audio = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val gen = NotificationChannel(
            CHANNEL_GENERAL,
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notif_channel_desc)
            enableVibration(true)
            vibrationPattern = longArrayOf()
            enableLights(true)
            setShowBadge(true)
            setSound(ring, audio)
        }
        val chat = NotificationChannel(
            CHANNEL_CHAT,
            getString(R.string.notif_channel_chat),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notif_channel_chat)
            enableVibration(true)
            vibrationPattern = longArrayOf()
            enableLights(true)
            setShowBadge(true)
            setSound(ring, audio)
        }
        val svc = NotificationChannel(
            CHANNEL_SERVICE,
            getString(R.string.notif_channel_service),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = getString(R.string.notif_service_running)
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }
        // Creating a channel whose id already exists only updates its name and description, so
        // changes to sound, vibration or importance above reach existing installs only under a new
        // id.
        nm.createNotificationChannel(gen)
        nm.createNotificationChannel(chat)
        nm.createNotificationChannel(svc)
    }

    companion object {
        const val CHANNEL_GENERAL = "ralvanex_alerts_v4"
        const val CHANNEL_CHAT = "ralvanex_chat_v4"
        const val CHANNEL_SERVICE = "ralvanex_service_v4"
    }
}
