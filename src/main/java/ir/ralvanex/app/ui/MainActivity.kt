/*
 * Hosts the configured server's web app in a single WebView, and sends the user to
 * ServerSetupActivity whenever the stored server URL fails Prefs.isAllowedUrl or the web client
 * reports a logout. onCreate wires the settings, clients and download handling, then either
 * restores saved WebView state or loads a start URL built from prefs and an optional open_path
 * extra. The lastUrl field is shared by the load, page-finished, pause, resume and save-state
 * paths, so a WebView that comes back empty can reload its last page. The lifecycle callbacks also
 * flush the cookie store, hand the cookies to NotificationPoller and keep NotificationScheduler's
 * work scheduled.
 */
package ir.ralvanex.app.ui

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import ir.ralvanex.app.R
import ir.ralvanex.app.data.Prefs
import ir.ralvanex.app.databinding.ActivityMainBinding
import ir.ralvanex.app.notify.BatteryHelper
import ir.ralvanex.app.notify.NotificationPoller
import ir.ralvanex.app.notify.NotificationScheduler
import ir.ralvanex.app.update.UpdateChecker
import ir.ralvanex.app.web.RalvanexChromeClient
import ir.ralvanex.app.web.RalvanexWebViewClient

class MainActivity : AppCompatActivity() {

    /**
     * Assigned only after the server URL check passes, so callbacks that can run after onCreate
     * returned early test ::binding.isInitialized first.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Created in setupWebView and used again by onActivityResult to deliver file chooser results.
     */
    private lateinit var chromeClient: RalvanexChromeClient
    private lateinit var prefs: Prefs

    private var logoutHandled = false
    private var webReady = false

    /**
     * Handles the result of the POST_NOTIFICATIONS request; a denial schedules nothing here, but
     * onCreate and onResume call ensureScheduled anyway.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) NotificationScheduler.ensureScheduled(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        // Checked before the layout is inflated: a stored URL that fails the check opens setup and
        // finishes, which leaves binding uninitialized.
        if (!Prefs.isAllowedUrl(prefs.serverUrl)) {
            startActivity(Intent(this, ServerSetupActivity::class.java))
            finish()
            return
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        requestNotifPermission()

        setupWebView()
        setupUi()
        NotificationScheduler.ensureScheduled(this)

        // Both run on the main thread after a delay in milliseconds, so the update check fires
        // about 1.8 s after onCreate and the battery prompt about 2.5 s, after the first load has
        // started.
        binding.root.postDelayed({ BatteryHelper.maybeAsk(this) }, 2500)
        binding.root.postDelayed({ UpdateChecker.checkAsync(this, blockingSplash = false) }, 1800)

        val openPath = intent.getStringExtra(EXTRA_OPEN_PATH).orEmpty()
        // After recreation, the saved URL decides the path: a non-blank value restores WebView
        // state and ignores open_path, while a blank one loads as on a fresh start.
        if (savedInstanceState != null) {
            lastUrl = savedInstanceState.getString(STATE_URL).orEmpty()
            if (lastUrl.isNotBlank())
            // اگر WebView state معتبر هست،
            // تاریخچهٔ خود WebView حفظ می‌شود و دستی loadUrl نداریم.
                { binding.webView.restoreState(savedInstanceState); webReady = true }
            else loadInitial(openPath)
        } else loadInitial(openPath)

        // Back walks the WebView history first and asks to exit only when there is no earlier
        // page.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.webView.canGoBack()) binding.webView.goBack() else confirmExit()
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Skipped when onCreate left early for setup. The URL falls back to lastUrl while the
        // WebView has none, and onCreate treats a non-blank value as the signal to restore state.
        if (::binding.isInitialized) {
            binding.webView.saveState(outState)
            outState.putString(STATE_URL, binding.webView.url ?: lastUrl)
        }
    }

    /**
     * Delivered while the activity already exists; setIntent keeps getIntent current. A blank path
     * or an uninitialized binding leaves the page as it is, and unlike loadInitial no online check
     * is made.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val openPath = intent.getStringExtra(EXTRA_OPEN_PATH).orEmpty()
        if (openPath.isNotBlank() && ::binding.isInitialized) {
            lastUrl = prefs.absoluteUrl(openPath)
            binding.webView.loadUrl(lastUrl)
        }
    }

    /**
     * pauseTimers pauses JavaScript timers for every WebView in the process, which is why onResume
     * must call resumeTimers. Exceptions are swallowed so that super.onPause always runs.
     */
    override fun onPause() {
        if (::binding.isInitialized) {
            try {
                lastUrl = binding.webView.url ?: lastUrl

                CookieManager.getInstance().flush()
                NotificationPoller.saveCookiesFromWebView(this)

                // WebView را کاملاً pause کن
                binding.webView.onPause()
                binding.webView.pauseTimers()
            } catch (_: Exception) {}
        }
        super.onPause()
    }

    /**
     * Does not touch the WebView, so it runs without the isInitialized guard.
     */
    override fun onStop() {
        // ذخیرهٔ کوکی‌ها وقتی مطمئناً وارد بک‌گراند رفتیم
        try {
            NotificationPoller.saveCookiesFromWebView(this)
            NotificationScheduler.onAppBackground(this)
        } catch (_: Exception) {}
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (::binding.isInitialized) {
            try {
                // ابتدا WebView را resume کن.
                binding.webView.resumeTimers()
                binding.webView.onResume()

                // اگر WebView آدرسی ندارد، همان URL قبلی را دوباره بارگذاری کن.
                val current = binding.webView.url
                // After an offline start, lastUrl is still blank because loadInitial returned
                // before setting it, so nothing loads here and the offline panel stays until
                // Retry.
                if (current.isNullOrBlank() && lastUrl.isNotBlank()) {
                    binding.webView.loadUrl(lastUrl)
                }

                // کوکی‌ها را دوباره ذخیره کن
                NotificationPoller.saveCookiesFromWebView(this)
            } catch (_: Exception) {}
        }
        // Runs on every resume and outside the binding guard, so a poll is requested each time the
        // activity returns to the foreground.
        NotificationScheduler.ensureScheduled(this)
        NotificationScheduler.pollNow(this)
    }

    override fun onDestroy() {
        if (::binding.isInitialized) {
            // Loading is stopped before destroy, and failures are ignored so that super.onDestroy
            // still runs.
            try { binding.webView.stopLoading(); binding.webView.destroy() } catch (_: Exception) {}
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the file chooser's request code is forwarded to the chrome client; other results
        // are ignored here.
        if (requestCode == RalvanexChromeClient.REQUEST_FILE) {
            chromeClient.onActivityResult(resultCode, data)
        }
    }

    // ---------- UI ----------
    private fun setupUi() {
        // Retry ignores any open_path, re-runs the online check and loads the home URL.
        binding.btnRetry.setOnClickListener { loadInitial("") }
        binding.btnChangeServer.setOnClickListener {
            // Opens setup without finishing this activity, so leaving setup returns to the current
            // WebView.
            startActivity(Intent(this, ServerSetupActivity::class.java))
        }
    }

    // ---------- WebView ----------
    private fun setupWebView() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // The progress callback shows the bar only for 1 to 99 percent: 45 shows it, while 0 and
        // 100 hide it. onPageState also sets the same bar.
        chromeClient = RalvanexChromeClient(this) { percent ->
            binding.progress.visibility = if (percent in 1..99) View.VISIBLE else View.GONE
        }

        binding.webView.apply {
            // استفاده از سخت‌افزار برای نرمی
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                loadWithOverviewMode = true
                useWideViewPort = true
                builtInZoomControls = true
                displayZoomControls = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                cacheMode = WebSettings.LOAD_DEFAULT
                mediaPlaybackRequiresUserGesture = false
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                // Appends a token to the WebView's default user agent rather than replacing it.
                userAgentString = "$userAgentString RalvanexApp/2.4"
                safeBrowsingEnabled = true
            }

            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

            webChromeClient = chromeClient
            // onPageState drives both the progress bar and the offline panel. Whenever it reports
            // loading as false, it flushes cookies, exports them to NotificationPoller and records
            // the URL, so lastUrl tracks the last page that finished.
            webViewClient = RalvanexWebViewClient(
                onPageState = { loading, offline ->
                    binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
                    if (!loading) {
                        CookieManager.getInstance().flush()
                        NotificationPoller.saveCookiesFromWebView(this@MainActivity)
                        lastUrl = binding.webView.url ?: lastUrl
                        webReady = true
                    }
                    binding.offlinePanel.visibility = if (offline) View.VISIBLE else View.GONE
                    binding.webView.visibility = if (offline) View.GONE else View.VISIBLE
                },
                onBlockedExternal = {
                    Toast.makeText(this@MainActivity, R.string.domain_blocked, Toast.LENGTH_SHORT).show()
                },
                onLogout = {
                    handleLogoutToDomainPage()
                },
            )

            // Downloads pass the same URL check as the server, and a rejected URL only shows a
            // toast. The WebView's cookies for the URL are copied into a header because
            // DownloadManager makes the request itself, outside the WebView's session.
            setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
                if (!Prefs.isAllowedUrl(url)) {
                    Toast.makeText(this@MainActivity, R.string.domain_blocked, Toast.LENGTH_SHORT).show()
                    return@setDownloadListener
                }
                try {
                    val request = DownloadManager.Request(Uri.parse(url)).apply {
                        setMimeType(mimeType)
                        addRequestHeader("User-Agent", userAgent)
                        // کوکی برای دانلودهای احراز هویت‌شده
                        CookieManager.getInstance().getCookie(url)
                            ?.takeIf { it.isNotBlank() }
                            ?.let { addRequestHeader("Cookie", it) }
                        setDescription(getString(R.string.app_name))
                        // The title and the file name both come from guessFileName with the same
                        // inputs, so the notification title matches the name saved under the
                        // public Downloads folder.
                        setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
                        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        setDestinationInExternalPublicDir(
                            Environment.DIRECTORY_DOWNLOADS,
                            URLUtil.guessFileName(url, contentDisposition, mimeType)
                        )
                    }
                    (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                    Toast.makeText(this@MainActivity, "در حال دانلود…", Toast.LENGTH_SHORT).show()
                } catch (_: Exception) {
                    // Any failure while building or enqueueing the request ends here with a toast,
                    // and the download is dropped.
                    Toast.makeText(this@MainActivity, "دانلود انجام نشد", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Empty until a load starts or state is restored; a blank value means onResume has nothing to
     * reload.
     */
    private var lastUrl = ""

    /**
     * When offline, shows the panel and leaves lastUrl unchanged. Otherwise a non-blank openPath
     * is resolved through prefs.absoluteUrl, or prefs.homeUrl is used, and lastUrl is set before
     * loadUrl so that pause and save-state still have it if the page never finishes.
     */
    private fun loadInitial(openPath: String) {
        if (!isOnline()) {
            binding.offlinePanel.visibility = View.VISIBLE
            binding.webView.visibility = View.GONE
            return
        }
        binding.offlinePanel.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE

        val target = if (openPath.isNotBlank()) prefs.absoluteUrl(openPath) else prefs.homeUrl()
        lastUrl = target
        binding.webView.loadUrl(lastUrl)
    }

    private fun handleLogoutToDomainPage() {
        // onLogout may fire more than once while pages redirect; this flag lets only the first
        // call clear cookies and open setup. It is never reset because the activity finishes.
        if (logoutHandled) return
        logoutHandled = true

        // کوکی‌ها را پاک می‌کنیم و کاربر را به صفحهٔ دامنه/سرور برمی‌گردانیم.
        try {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            binding.webView.stopLoading()
        } catch (_: Exception) {}

        prefs.clearServer()
        NotificationScheduler.ensureScheduled(this)

        // NEW_TASK with CLEAR_TASK removes this task, so pressing back in setup cannot return to
        // the logged-out WebView.
        val intent = Intent(this, ServerSetupActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Reports online when an active network exists and is connected; it does not test whether the
     * server can be reached.
     */
    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetworkInfo
        return active != null && active.isConnected
    }

    /**
     * Yes finishes, No only dismisses, and the neutral button opens setup while keeping this
     * activity.
     */
    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setMessage(R.string.exit_confirm)
            .setPositiveButton(R.string.yes) { _, _ -> finish() }
            .setNegativeButton(R.string.no, null)
            .setNeutralButton(R.string.change_server) { _, _ ->
                startActivity(Intent(this, ServerSetupActivity::class.java))
            }
            .show()
    }

    /**
     * Only Android 13 and later treat POST_NOTIFICATIONS as a runtime permission, so earlier
     * versions return at once.
     */
    private fun requestNotifPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    companion object {
        /**
         * Intent extra read by onCreate and onNewIntent; its value is a path that
         * prefs.absoluteUrl turns into a full URL.
         */
        const val EXTRA_OPEN_PATH = "open_path"
        private const val STATE_URL = "state_url"
    }
}
