/*
 * Stores per-install settings in one private SharedPreferences file: server URL, a notifications
 * switch that defaults to on, the ids of notifications already seen, and a session cookie. The
 * server URL is normalized and checked by isAllowedUrl both on write and on read, so callers see
 * either an allowed URL or an empty string. The endpoint builders append fixed paths to serverUrl
 * through join.
 */
package ir.ralvanex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

class Prefs(context: Context) {
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var serverUrl: String
        get() {
            val raw = sp.getString(KEY_SERVER, "")?.trim().orEmpty()
            if (raw.isBlank()) return ""
            val normalized = normalizeUrl(raw)
            if (!isAllowedUrl(normalized)) return ""
            return normalized
        }
        set(value) {
            val normalized = normalizeUrl(value)
            if (isAllowedUrl(normalized)) {
                sp.edit().putString(KEY_SERVER, normalized).apply()
            }
        }

    fun hasServer(): Boolean = isAllowedUrl(serverUrl)

    fun clearServer() {
        // The cookie is removed together with the server, so a session never carries over to a
        // different server.
        sp.edit().remove(KEY_SERVER).remove(KEY_COOKIE).apply()
    }

    var notificationsEnabled: Boolean
        get() = sp.getBoolean(KEY_NOTIF, true)
        set(value) { sp.edit().putBoolean(KEY_NOTIF, value).apply() }

    var lastNotifIds: Set<String>
        get() = sp.getStringSet(KEY_SEEN, emptySet()) ?: emptySet()
        set(value) { sp.edit().putStringSet(KEY_SEEN, value).apply() }

    var sessionCookie: String
        get() = sp.getString(KEY_COOKIE, "")?.trim().orEmpty()
        set(value) { sp.edit().putString(KEY_COOKIE, value).apply() }

    fun apiNotificationsUrl(): String =
        join(serverUrl, "api_notifications.php?limit=12")

    fun apiAppVersionUrl(): String =
        join(serverUrl, "api_app_version.php")

    fun homeUrl(): String = join(serverUrl, "index.php")

    fun absoluteUrl(path: String): String {
        // An absolute URL outside the allowed hosts falls back to the home page instead of being
        // returned.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return if (isAllowedUrl(path)) path else homeUrl()
        }
        return join(serverUrl, path.trimStart('/'))
    }

    companion object {
        const val ROOT_DOMAIN = "service.example"
        private const val PREFS = "ralvanex_prefs"
        private const val KEY_SERVER = "server_url"
        private const val KEY_NOTIF = "notifications_enabled"
        private const val KEY_SEEN = "seen_notification_ids"
        private const val KEY_COOKIE = "session_cookie"

        fun normalizeUrl(raw: String): String {
            var url = raw.trim()
            if (url.isEmpty()) return ""
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://$url"
            }
            while (url.endsWith("/")) url = url.dropLast(1)
            return url
        }

        fun isAllowedHost(host: String?): Boolean {
            if (host.isNullOrBlank()) return false
            val h = host.lowercase().trimEnd(*charArrayOf())
            // Only subdomains of the root domain are accepted
            if (h == ROOT_DOMAIN || h == "") return false
            // The leading dot in the suffix test rejects look-alike hosts such as
            // "fakeservice.example", and the bare root domain is refused above, so only subdomains
            // pass.
            if (!h.endsWith(".$ROOT_DOMAIN")) return false
            val prefix = h.removeSuffix(".$ROOT_DOMAIN")
            if (prefix.isBlank() || prefix.startsWith(".") || prefix.endsWith(".") || prefix.contains("..")) {
                return false
            }
            // Each dot-separated label may hold only lowercase letters, digits and hyphens;
            // "a.b.service.example" passes, while "a_b.service.example" fails on the underscore.
            return prefix.matches(Regex("[a-z0-9-]+(\\.[a-z0-9-]+)*"))
        }

        fun isAllowedUrl(raw: String): Boolean {
            // Normalizing first lets a bare host such as "x.service.example" be accepted as https,
            // and any parse failure counts as not allowed.
            val url = normalizeUrl(raw)
            if (url.isBlank()) return false
            return try {
                val uri = Uri.parse(url)
                val scheme = uri.scheme?.lowercase()
                (scheme == "http" || scheme == "https") && isAllowedHost(uri.host)
            } catch (_: Exception) {
                false
            }
        }

        fun isValidUrl(raw: String) = isAllowedUrl(raw)

        fun join(base: String, path: String): String {
            val b = base.trimEnd('/')
            val p = path.trimStart('/')
            return "$b/$p"
        }
    }
}
