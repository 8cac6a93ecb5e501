/*
 * Fetches version info from the configured server and, when the installed build is older, shows an
 * update dialog. The user may postpone this dialog or must act on it. checkAsync runs fetch on a
 * worker thread and passes the result to handleResult on the main thread. handleResult then either
 * calls showDialog or, for the splash, moves on through goNextFromSplash. Optional prompts share
 * one timestamp in the "ralvanex_update" preferences, which limits them to once per 12 hours. A
 * forced prompt cannot be dismissed and reappears after "update now" until the user exits.
 */
package ir.ralvanex.app.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ir.ralvanex.app.BuildConfig
import ir.ralvanex.app.R
import ir.ralvanex.app.data.Prefs
import ir.ralvanex.app.ui.MainActivity
import ir.ralvanex.app.ui.ServerSetupActivity
import ir.ralvanex.app.ui.SplashActivity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object UpdateChecker {

    private const val PREF = "ralvanex_update"
    private const val KEY_SOFT_SHOWN = "soft_shown_at"
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms is the minimum gap between two optional prompts.
     */
    private const val SOFT_COOLDOWN_MS = 12L * 60L * 60L * 1000L

    fun checkAsync(activity: AppCompatActivity, blockingSplash: Boolean = false) {
        val prefs = Prefs(activity)
        // Without a server there is no URL to query, so the splash is released at once.
        if (!prefs.hasServer()) {
            if (blockingSplash) goNextFromSplash(activity, prefs)
            return
        }
        // The network request must not run on the main thread. Its result is posted back to the
        // main looper because dialogs and activity starts need that thread.
        Thread {
            val result = fetch(prefs)
            Handler(Looper.getMainLooper()).post {
                // The activity may have closed while the request was in flight, and in that case
                // the result is dropped.
                if (activity.isFinishing) return@post
                handleResult(activity, prefs, result, blockingSplash)
            }
        }.start()
    }

    /**
     * Holds the parsed server reply. force already includes the minimum-version rule, and apkPath
     * may be absolute or relative to the server.
     */
    data class RemoteVersion(
        val versionCode: Int,
        val versionName: String,
        val force: Boolean,
        val minVersionCode: Int,
        val message: String,
        val apkPath: String,
        val apkReady: Boolean
    )

    private fun fetch(prefs: Prefs): RemoteVersion? {
        return try {
            val url = URL(prefs.apiAppVersionUrl())
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 12_000
            conn.readTimeout = 12_000
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "RalvanexApp/${BuildConfig.VERSION_NAME}")
            // Reading responseCode sends the request, and any non-2xx status counts as no
            // information.
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return null
            }
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val json = JSONObject(body.trim())
            // A missing ok field counts as success, and only an explicit false rejects the reply.
            if (!json.optBoolean("ok", true)) return null
            val minVersionCode = json.optInt("minVersionCode", 0)
            RemoteVersion(
                versionCode = json.optInt("versionCode", 0),
                versionName = json.optString("versionName", ""),
                // A minimum version above the installed one forces the update
                force = json.optBoolean("force", false) || BuildConfig.VERSION_CODE < minVersionCode,
                minVersionCode = minVersionCode,
                message = json.optString(
                    "message",
                    "نسخه جدید مبصر آماده است. لطفاً برنامه را به\u200cروزرسانی کنید."
                ),
                apkPath = json.optString("apk", "download_app.php"),
                apkReady = json.optBoolean("apkReady", true)
            )
        } catch (_: Exception) {
            // Any failure, from a bad URL to a timeout or malformed JSON, yields null, which
            // handleResult treats the same as no update.
            null
        }
    }

    private fun handleResult(
        activity: AppCompatActivity,
        prefs: Prefs,
        remote: RemoteVersion?,
        blockingSplash: Boolean
    ) {
        // A versionCode of 0 or less, including the default for a missing field, means the reply
        // carries no usable version.
        if (remote == null || remote.versionCode <= 0) {
            if (blockingSplash) goNextFromSplash(activity, prefs)
            return
        }
        // Version code of the installed app
        val current = BuildConfig.VERSION_CODE
        // Nothing happens when the server is not newer and the install meets the minimum. For
        // example, installed 10 with remote 10 and min 8 returns here, while installed 10 with
        // remote 12 and min 11 continues.
        if (remote.versionCode <= current && current >= remote.minVersionCode) {
            if (blockingSplash) goNextFromSplash(activity, prefs)
            return
        }

        // In the second example 10 < 11, so the dialog is forced whatever the server's force flag
        // says.
        val mustForce = remote.force || current < remote.minVersionCode
        // An optional update inside the cooldown is skipped silently.
        if (!mustForce && !shouldShowSoft(activity)) {
            if (blockingSplash) goNextFromSplash(activity, prefs)
            return
        }

        showDialog(activity, prefs, remote, mustForce, blockingSplash)
    }

    private fun shouldShowSoft(context: Context): Boolean {
        val last = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getLong(KEY_SOFT_SHOWN, 0L)
        // A timestamp that was never stored reads as 0, so the first optional prompt always
        // passes.
        return System.currentTimeMillis() - last >= SOFT_COOLDOWN_MS
    }

    private fun markSoftShown(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putLong(KEY_SOFT_SHOWN, System.currentTimeMillis())
            .apply()
    }

    private fun showDialog(
        activity: AppCompatActivity,
        prefs: Prefs,
        remote: RemoteVersion,
        force: Boolean,
        blockingSplash: Boolean
    ) {
        // The cooldown starts when an optional dialog is shown, whatever the user then picks.
        // Forced dialogs never touch it.
        if (!force) markSoftShown(activity)

        val title = activity.getString(R.string.update_title)
        // A blank server message falls back to the app's own default string. The default inside
        // fetch only covers a missing field.
        val baseMsg = remote.message.ifBlank { activity.getString(R.string.update_message_default) }
        val body = buildString {
            append(baseMsg)
            append("\n\n")
            append(
                activity.getString(
                    R.string.update_version_line,
                    BuildConfig.VERSION_NAME,
                    remote.versionName.ifBlank { remote.versionCode.toString() }
                )
            )
            if (!remote.apkReady) {
                append("\n")
                append(activity.getString(R.string.update_apk_missing))
            }
        }

        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(body)
            .setCancelable(!force)
            .setPositiveButton(R.string.update_now) { _: DialogInterface, _: Int ->
                openDownload(activity, prefs, remote.apkPath)
                // Clicking a button dismisses the dialog, so a forced prompt is rebuilt 800 ms
                // later while the activity is alive. This keeps the app blocked until the user
                // exits.
                if (force) {
                    activity.window?.decorView?.postDelayed({
                        if (!activity.isFinishing) {
                            showDialog(activity, prefs, remote, force = true, blockingSplash = blockingSplash)
                        }
                    }, 800)
                } else if (blockingSplash) {
                    goNextFromSplash(activity, prefs)
                }
            }

        if (!force) {
            builder.setNegativeButton(R.string.update_later) { _, _ ->
                if (blockingSplash) goNextFromSplash(activity, prefs)
            }
        } else {
            // Exiting finishes this activity together with all activities below it in the task.
            builder.setNegativeButton(R.string.update_exit) { _, _ ->
                activity.finishAffinity()
            }
        }

        // If the dialog cannot be shown, the splash still moves on instead of staying stuck.
        try {
            val dialog = builder.create()
            dialog.setCanceledOnTouchOutside(!force)
            dialog.show()
        } catch (_: Exception) {
            if (blockingSplash) goNextFromSplash(activity, prefs)
        }
    }

    private fun openDownload(context: Context, prefs: Prefs, apkPath: String) {
        // Full http or https URLs are used as given. Any other path is resolved against the server
        // by prefs.absoluteUrl.
        val target = if (apkPath.startsWith("http://") || apkPath.startsWith("https://")) apkPath
        else prefs.absoluteUrl(apkPath)
        try {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target)).apply {
                    // NEW_TASK is required when startActivity is called with a Context that is not
                    // an activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                val fallback = Intent(Intent.ACTION_VIEW, Uri.parse(prefs.absoluteUrl("welcome.php"))).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(fallback)
            }
        } catch (_: Exception) {
        }
    }

    private fun goNextFromSplash(activity: AppCompatActivity, prefs: Prefs) {
        // Only the splash navigates onward, so calls from other activities end here.
        if (activity !is SplashActivity) return
        val next = if (prefs.hasServer()) Intent(activity, MainActivity::class.java)
        else Intent(activity, ServerSetupActivity::class.java)
        activity.startActivity(next)
        activity.finish()
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
