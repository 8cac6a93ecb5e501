/*
 * Builds and posts one system notification for a server event, picking the chat channel for
 * chat-like types and the general channel otherwise. Tapping the notification opens MainActivity
 * with the event's url passed as an extra. Errors while posting are swallowed, so callers never
 * see an exception from here.
 */
package ir.ralvanex.app.notify

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import ir.ralvanex.app.R
import ir.ralvanex.app.RalvanexApp
import ir.ralvanex.app.ui.MainActivity

/**
 * Shows a system notification for a server event. Tapping it opens
 * [MainActivity] at the given url.
 */
object NotificationHelper {

    fun show(context: Context, notifId: Int, title: String, message: String, type: String, url: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(MainActivity.EXTRA_OPEN_PATH, url)
        }
        // Using notifId as the request code gives each id its own PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the new url when an id is reused.
        val pi = PendingIntent.getActivity(
            context, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // For example, "chat" and "message" map to the chat channel, while "alert" or an empty
        // type map to the general channel.
        val channelId = when (type) {
            "chat", "message" -> RalvanexApp.CHANNEL_CHAT
            else -> RalvanexApp.CHANNEL_GENERAL
        }
        val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_ralvanex)
            .setContentTitle(title.ifBlank { context.getString(R.string.app_name) })
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL) // sound + vibrate + lights
            .setSound(sound)
            .setVibrate(longArrayOf())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pi)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(false)
            .build()

        // Posting with an existing notifId replaces the earlier notification that has the same id.
        try {
            NotificationManagerCompat.from(context).notify(notifId, notification)
        } catch (_: Exception) {
            // Posting not permitted — silently dropped.
        }
    }
}
