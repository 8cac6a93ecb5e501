package ir.ralvanex.app.web

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ir.ralvanex.app.data.Prefs
import java.util.Locale

/**
 * WebViewClient سبک:
 *  - لینک‌های دامنه‌های مجاز داخل WebView بمانند؛ بقیه مسدود و با onBlockedExternal گزارش شوند.
 *  - وضعیت لودینگ و خطای اتصال را با onPageState گزارش کند.
 *  - تشخیص لاگ‌اوت → فراخوانی onLogout.
 */
class RalvanexWebViewClient(
    private val onPageState: (loading: Boolean, error: Boolean) -> Unit,
    private val onBlockedExternal: (() -> Unit)? = null,
    private val onLogout: (() -> Unit)? = null,
) : WebViewClient() {

    private var mainFrameError = false

    /** اجازه می‌دهد WebView خودش لینک داخلی را بارگذاری کند، لینک خارجی را مدیریت کند */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Logout is checked before the host rules, so a logout link on any host fires onLogout and
        // is not loaded.
        val uri = request.url ?: return false
        if (isLogoutUrl(uri)) {
            onLogout?.invoke(); return true
        }
        return handleUri(view, uri)
    }

    /** برای سازگاری با نسخه‌های قدیمی‌تر API */
    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val uri = Uri.parse(url)
        if (isLogoutUrl(uri)) {
            onLogout?.invoke(); return true
        }
        return handleUri(view, uri)
    }

    private fun handleUri(view: WebView, uri: Uri): Boolean {
        // A missing scheme becomes an empty string and falls into the blocked branch.
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        when (scheme) {
            "tel", "sms", "mailto" -> return true   // مصرف می‌شود و بارگذاری نمی‌شود
            "http", "https" -> {
                if (Prefs.isAllowedHost(uri.host)) return false // داخلی → خود WebView بارگذاری کند
                // لینک خارجی → مسدود و گزارش
                onBlockedExternal?.invoke()
                return true
            }
            else -> {
                // سایر schemeها مسدود و گزارش می‌شوند
                onBlockedExternal?.invoke()
                return true
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        mainFrameError = false
        if (!url.isNullOrBlank()) {
            val uri = Uri.parse(url)
            // Also catches logout pages opened directly with loadUrl, which skip
            // shouldOverrideUrlLoading. The loading state is then not reported.
            if (isLogoutUrl(uri)) { onLogout?.invoke(); return }
        }
        onPageState(true, false)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // ذخیرهٔ کوکی‌های سشن روی دیسک
        CookieManager.getInstance().flush()
        if (!url.isNullOrBlank()) {
            val uri = Uri.parse(url)
            // onLogout can fire again here after already firing in onPageStarted for the same
            // page. Returning skips the final onPageState.
            if (isLogoutUrl(uri)) { onLogout?.invoke(); return }
        }
        onPageState(false, mainFrameError)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            // فقط خطای صفحهٔ اصلی را نشان بده، نه خطای منابع فرعی را
            mainFrameError = true
            onPageState(false, true)
        }
    }

    /** تشخیص فایل logout.php یا literal "logout.php" در مسیر آدرس */
    private fun isLogoutUrl(uri: Uri): Boolean {
        val path = uri.path.orEmpty().lowercase(Locale.ROOT)
        // Case-insensitive. Any path containing logout.php matches, such as /user/logout.php or
        // /logout.php/extra.
        return path.endsWith("/logout.php") || path == "logout.php" || path.contains("logout.php")
    }
}
