/*
 * Keeps a session cookie in Prefs and uses it to fetch a JSON list of server notifications,
 * posting each unseen one through NotificationHelper. saveCookiesFromWebView copies a cookie
 * string from the WebView store. poll prefers the live WebView cookie over the stored one, folds
 * any rotated Set-Cookie values back into Prefs, and records fetched ids in Prefs.lastNotifIds so
 * later polls skip them. Prefs is the only state these methods share.
 */
package ir.ralvanex.app.notify

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager

import ir.ralvanex.app.data.Prefs

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Stores the WebView session cookie and polls the server for new system
 * notifications over plain HTTP.
 */
object NotificationPoller {

    /** Copy the session cookie from WebView into Prefs. */
    fun saveCookiesFromWebView(context: Context) {
        val prefs = Prefs(context)
        if (!prefs.hasServer()) return
        try {
            val cm = CookieManager.getInstance()
            cm.flush()
            fun readSessionFromWebView(): String? {
                // Linked sets drop duplicate entries and keep insertion order, so the candidate
                // URLs are queried in this order.
                val urls = linkedSetOf<String>()
                fun add(u: String) {
                    urls.add(u)
                }
                val base = prefs.serverUrl
                add(base)
                add("$base/")
                add(joinUrl(base, "index.php"))
                add(joinUrl(base, "api_notifications.php"))

                // If several URLs return the same cookie header, it is stored only once.
                val cookies = linkedSetOf<String>()
                for (u in urls) {
                    try {
                        val raw = cm.getCookie(u)
                        if (!raw.isNullOrBlank()) cookies.add(raw)
                    } catch (_: Exception) { }
                }
                // last resort: host without path
                try {
                    // Querying the bare host over both schemes catches cookies that the
                    // path-specific URLs above did not return.
                    val host = Uri.parse(base).host
                    if (!host.isNullOrBlank()) {
                        cm.getCookie("https://$host")?.let { if (it.isNotBlank()) cookies.add(it) }
                        cm.getCookie("http://$host")?.let { if (it.isNotBlank()) cookies.add(it) }
                    }
                } catch (_: Exception) { }

                // Candidates are ranked: first a header containing the session-id name, then one
                // containing remember_token, then any non-blank header. The whole header string is
                // returned, not just a single pair.
                val flat = cookies.firstOrNull { it.contains("MADRASAYAR_SID", ignoreCase = true) }
                    ?: cookies.firstOrNull { it.contains("remember_token", ignoreCase = true) }
                    ?: cookies.firstOrNull { it.isNotBlank() }
                return flat?.takeIf { it.isNotBlank() }
            }

            val flat = readSessionFromWebView()
            // The stored cookie is overwritten only when something was found, so an empty WebView
            // store leaves the saved session in place.
            if (!flat.isNullOrBlank()) {
                prefs.sessionCookie = flat
            }
        } catch (_: Exception) {}
    }

    /**
     * Perform a background HTTP poll using plain HttpURLConnection with the
     * saved session cookie. Returns false on a network failure or an
     * unexpected (non-2xx, non-auth) response, true otherwise.
     */
    fun poll(context: Context): Boolean {
        val prefs = Prefs(context)
        // Returning true here means nothing failed, not that a poll took place.
        if (!prefs.notificationsEnabled || !prefs.hasServer()) return true

        // Prefer the current WebView cookie for the server, if any.
        var activeSessionCookie = prefs.sessionCookie
        // If CookieManager throws, the cookie already stored in Prefs is used instead.
        runCatching {
            val cm = CookieManager.getInstance()
            cm.flush()
            val session = cm.getCookie(prefs.serverUrl)
            if (!session.isNullOrBlank()) {
                try {
                    prefs.sessionCookie = session
                } catch (_: Exception) {}
                activeSessionCookie = session
            }
        }
        // No session cookie: nothing to poll.
        if (activeSessionCookie.isBlank()) return true

        val apiUrl = prefs.apiNotificationsUrl()

        return try {
            // Redirects are not followed, so a 301 or 302 to a login page is caught by the status
            // check below rather than fetched.
            val connection = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 20000
                requestMethod = "GET"
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-Requested-With", "XMLHttpRequest")
                setRequestProperty("Cookie", activeSessionCookie)
                setRequestProperty("User-Agent", "")
            }

            // Reading the response code sends the request and blocks for up to the 20-second
            // connect and read timeouts.
            val code = connection.responseCode

            // Keep server cookie rotations up-to-date.
            runCatching {
                // Each header is cut to its name=value part and merged into the stored cookie; for
                // example, "sid=abc; Path=/" becomes "sid=abc". This request already used
                // activeSessionCookie, so the merged value only applies to later polls.
                connection.headerFields["Set-Cookie"]?.forEach { raw ->
                    val pair = raw.substringBefore(';').trim()
                    if (pair.contains('=')) {
                        prefs.sessionCookie = mergeCookie(prefs.sessionCookie, pair)
                    }
                }
            }

            // Redirect or auth failure: treated as handled
            if (code == 301 || code == 302 || code == 401 || code == 403) {
                connection.disconnect()
                return true
            }

            // Any other status, such as 500, is reported as a failure.
            if (code !in 200..299) {
                connection.disconnect()
                return false
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()

            val trimmed = body.trimStart()
            // Returning true here leaves lastNotifIds untouched, so the same notifications can
            // still be shown once a JSON reply arrives.
            if (trimmed.startsWith("<") || !trimmed.startsWith("{")) {
                // HTML login page or garbage -> don't advance state
                return true
            }

            val json = JSONObject(body)
            val array = json.optJSONArray("notifications") ?: return true

            val lastSeen = prefs.lastNotifIds.toMutableSet()
            val fetchedIds = mutableSetOf<String>()

            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val id = obj.optInt("id", 0)
                // Entries with a missing, non-numeric, zero or negative id are ignored.
                if (id <= 0) continue
                val key = id.toString()
                fetchedIds.add(key)
                // Only ids not seen before are posted. The server id is also used as the
                // notification id, so a repeat replaces the old notification instead of stacking.
                if (key !in lastSeen) {
                    NotificationHelper.show(
                        context.applicationContext,
                        id,
                        obj.optString("title"),
                        obj.optString("message"),
                        obj.optString("type"),
                        obj.optString("url")
                    )
                }
            }

            // Cap the number of stored ids
            prefs.lastNotifIds = (lastSeen + fetchedIds).toList().takeLast(200).toSet()
            true
        } catch (_: Exception) {
            // Any exception, including malformed JSON or a network error, returns false and leaves
            // lastNotifIds unchanged.
            false
        }
    }

    private fun joinUrl(base: String, path: String): String {
        val b = base.trimEnd('/')
        val p = path.trimStart('/')
        return "$b/$p"
    }

    /**
     * Merges one Set-Cookie pair into a cookie header, keeping the original key order. For
     * example, merging "b=3" into "a=1; b=2" gives "a=1; b=3", while merging "c=4" gives "a=1;
     * b=2; c=4". Segments without '=' are dropped, and an empty key leaves the header unchanged.
     */
    private fun mergeCookie(existing: String, setCookiePair: String): String {
        val key = setCookiePair.substringBefore('=').trim()
        if (key.isEmpty()) return existing
        val map = linkedMapOf<String, String>()
        existing.split(';')
            .map { it.trim() }
            .filter { it.contains('=') }
            .forEach { pair ->
                val k = pair.substringBefore('=').trim()
                val v = pair.substringAfter('=').trim()
                map[k] = v
            }
        map[key] = setCookiePair.substringAfter('=').trim()
        return map.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }
}
