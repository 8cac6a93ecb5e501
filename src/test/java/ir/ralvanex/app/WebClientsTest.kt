/*
 * Exercises the WebViewClient, DownloadListener and WebChromeClient that MainActivity sets on its
 * WebView, calling their callbacks directly with hand-built requests. Fields are set up in order:
 * StandIn saves the server and the permission is granted before the activity is built, and the
 * clients are then read from the WebView's shadow. The class runs with ShadowFileChooserParams so
 * that parseResult returns the picked Uri under Robolectric. Toast counts and started activities
 * are read from shadows after each call.
 */
package ir.ralvanex.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.util.Pair
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import ir.ralvanex.app.data.Prefs
import ir.ralvanex.app.ui.MainActivity
import ir.ralvanex.app.ui.ServerSetupActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class WebClientsTest {
    private val standIn = StandIn()
    private val app = RuntimeEnvironment.getApplication().also {
        shadowOf(it).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val view = activity.findViewById<WebView>(R.id.webView)!!
    /**
     * The client set on the WebView during setup().
     */
    private val client = shadowOf(view).webViewClient

    @After
    fun stop() = standIn.stop()

    /**
     * A GET request with a gesture, no headers and no redirect; only the url and the main-frame
     * flag vary.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * True means the client handled the url and the WebView does not load it itself.
     */
    private fun open(url: String) = client.shouldOverrideUrlLoading(view, request(url))

    @Test
    fun linkRules() {
        // The saved server and another host under service.example both load in the WebView.
        assertFalse(open("${StandIn.SERVER}/grades.php"))
        assertFalse(open("https://other.service.example/x.php"))
        // tel, sms and mailto links are taken by the client without a toast.
        for (consumed in listOf("tel:0210000", "sms:0912", "mailto:a@b.example")) assertTrue(open(consumed))
        assertEquals(0, ShadowToast.shownToastCount())
        // A host outside service.example and an intent: link are also taken, each with a
        // domain_blocked toast, so the count goes from 0 to 2.
        assertTrue(open("https://evil.example/"))
        assertTrue(open("intent://scan/#Intent;end"))
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(app.getString(R.string.domain_blocked), ShadowToast.getTextOfLatestToast())

        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        val panel = activity.findViewById<View>(R.id.offlinePanel)!!
        // An error on a subresource leaves the offline panel hidden.
        client.onReceivedError(view, request("${StandIn.SERVER}/style.css", mainFrame = false), error)
        assertEquals(View.GONE, panel.visibility)
        // A main-frame error followed by onPageFinished leaves the panel shown.
        client.onReceivedError(view, request("${StandIn.SERVER}/index.php"), error)
        client.onPageFinished(view, "${StandIn.SERVER}/index.php")
        assertEquals(View.VISIBLE, panel.visibility)
    }

    @Test
    fun logoutClearsTheSessionAndTheServerOnce() {
        CookieManager.getInstance().setCookie(StandIn.SERVER, "MADRASAYAR_SID=abc")
        // logout.php is taken by the client. Once its start is reported, the server cookie is
        // gone, the saved server is cleared and setup opens in a new, cleared task.
        assertTrue(open("${StandIn.SERVER}/logout.php"))
        client.onPageStarted(view, "${StandIn.SERVER}/logout.php", null)
        assertNull(CookieManager.getInstance().getCookie(StandIn.SERVER))
        assertFalse(Prefs(app).hasServer())
        val setup = shadowOf(activity).nextStartedActivity
        assertEquals(ServerSetupActivity::class.java.name, setup.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, setup.flags)
        // Both callbacks saw logout.php, yet only one setup screen was started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun downloadsGoToDownloadManagerWithTheSession() {
        CookieManager.getInstance().setCookie(StandIn.SERVER, "MADRASAYAR_SID=abc")
        val listener = shadowOf(view).downloadListener
        // The arguments are the url, user agent, content disposition, mime type and length.
        listener.onDownloadStart("${StandIn.SERVER}/files/report.pdf", "UA/1", "attachment; filename=\"report.pdf\"",
            "application/pdf", 10)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // The request carries the WebView's user agent and the server's cookie from CookieManager.
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "UA/1")))
        assertTrue(request.requestHeaders.contains(Pair("Cookie", "MADRASAYAR_SID=abc")))
        // The file name comes from the content disposition, and the file lands in a Download
        // folder.
        assertTrue(request.destination.toString(), request.destination.path!!.endsWith("/Download/report.pdf"))

        // A download from outside service.example is refused with a toast, and no request is
        // added.
        listener.onDownloadStart("https://evil.example/x.apk", "UA/1", "", "application/octet-stream", 10)
        assertEquals(1, downloads.requestCount)
        assertEquals(app.getString(R.string.domain_blocked), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileChooserHandsThePickedFileToThePage() {
        val chrome = shadowOf(view).webChromeClient
        val first = mutableListOf<Array<Uri>?>()
        val second = mutableListOf<Array<Uri>?>()
        // Returns true and starts a picker for a result with request code 4401.
        assertTrue(chrome.onShowFileChooser(view, ValueCallback { first.add(it) }, null))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(4401, picker.requestCode)
        // A second chooser opened before any result completes the first callback with null.
        chrome.onShowFileChooser(view, ValueCallback { second.add(it) }, null)
        assertEquals(listOf(null), first)

        val picked = Uri.parse("content://files/1")
        // The result reaches the latest callback, and ShadowFileChooserParams turns the data Uri
        // into a one-element array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), second.single())
    }
}
