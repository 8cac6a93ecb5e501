package ir.ralvanex.app.web

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * WebChromeClient سبک: progress برای لودینگ و file chooser برای
 * آپلود فایل. نتیجهٔ انتخاب فایل با کد REQUEST_FILE به اکتیویتی
 * برمی‌گردد و باید به onActivityResult همین کلاس داده شود.
 */
class RalvanexChromeClient(
    private val activity: Activity,
    private val onProgress: (Int) -> Unit,
) : WebChromeClient() {

    var filePathCallback: ValueCallback<Array<Uri>>? = null
        private set

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        onProgress(newProgress)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        // Answers any still-pending chooser with null before replacing it, so an earlier request
        // is never left waiting for a value.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback

        return try {
            // With no params, the fallback offers any openable file of any type.
            val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            activity.startActivityForResult(intent, REQUEST_FILE)
            true
        } catch (_: Exception) {
            // Returning false means no chooser opened, so the callback is dropped and a later
            // result is ignored.
            this.filePathCallback = null
            false
        }
    }

    /** نتیجهٔ انتخاب فایل را به callback در انتظار تحویل می‌دهد */
    fun onActivityResult(resultCode: Int, data: Intent?) {
        val cb = filePathCallback ?: return
        // Cleared before delivery so each callback receives exactly one value.
        filePathCallback = null
        val results = FileChooserParams.parseResult(resultCode, data)
        cb.onReceiveValue(results)
    }

    companion object {
        const val REQUEST_FILE = 4401
    }
}
