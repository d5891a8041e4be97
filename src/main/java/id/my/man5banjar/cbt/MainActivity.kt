/*
 * Runs an exam client that shows the exam site in a full-screen WebView inside kiosk mode and
 * treats leaving the app as cheating. onCreate builds the helpers, checks for forbidden apps,
 * configures the WebView and then loads the login page. onResume and onPause start and stop a
 * two-second loop that restarts kiosk mode if it has dropped. Losing window focus hides the page,
 * sounds an alarm and reports the device ID with the token the page passed in through the
 * JavaScript bridge, unless isExitDialogShowing marks the loss as an intended exit. Every exit
 * goes through keluarAplikasiAman, reached from the password dialog, the security alert or the
 * page itself.
 */
package id.my.man5banjar.cbt

import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.net.NetworkCapabilities
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import id.my.man5banjar.cbt.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Set as the WebView user agent in setupWebView, so every page request carries it.
         */
        const val CUSTOM_USER_AGENT = "CBT_Exam_App/1.0 (Android; wv)"
        /**
         * Start page for onCreate and the retry button, and the reference whose scheme, host and
         * port isExamServerPage compares against.
         */
        const val URL_LOGIN = "https://exam-server.example/exam/index.php"
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var securityHelper: SecurityHelper
    private lateinit var soundHelper: SoundHelper
    private lateinit var networkHelper: NetworkHelper

    /**
     * Null when the layout lacks the clock or battery view, so every call on it goes through a
     * safe call.
     */
    private var statusHeaderHelper: StatusHeaderHelper? = null

    /**
     * While true, focus loss counts as part of an exit rather than cheating, and regaining focus
     * leaves the page hidden.
     */
    private var isExitDialogShowing = false
    /**
     * Stays empty until the page calls setExamToken; reportCheating receives whatever value is
     * current, including an empty one.
     */
    private var currentToken = ""
    private var deviceId = ""

    /**
     * Compared with the exit dialog input, and replaced only when fetchServerConfig delivers a
     * non-null value.
     */
    private var serverExitPassword = "12345"

    @Volatile
    private var currentPageUrl: String? = null

    private val kioskHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 2000 ms on the main looper; onResume starts it and onPause removes it,
     * so the check runs only while the activity is in the foreground.
     */
    private val kioskChecker = object : Runnable {
        override fun run() {
            if (!securityHelper.isKioskActive(this@MainActivity)) {
                securityHelper.startKioskMode(this@MainActivity)
            }
            kioskHandler.postDelayed(this, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any exception here only logs and shows a toast, and the steps after the failing one are
        // skipped.
        try {
            binding = ActivityMainBinding.inflate(layoutInflater)

            securityHelper = SecurityHelper(this)
            soundHelper = SoundHelper(this)
            networkHelper = NetworkHelper()

            securityHelper.applySecurityFlags(this)
            securityHelper.hideSystemUI(this)

            setContentView(binding.root)

            val tvClock = findViewById<TextView>(R.id.tvClock)
            val tvBattery = findViewById<TextView>(R.id.tvBattery)

            if (tvClock != null && tvBattery != null) {
                statusHeaderHelper = StatusHeaderHelper(this, tvClock, tvBattery)
            } else {
                System.err.println("Warning: Layout Header tidak ditemukan!")
            }

            securityHelper.hideOverlays(this)
            // Passed to the page through getAndroidDeviceId and sent with every cheating report.
            deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

            // The callback can arrive at any time after this; until it does, and whenever it
            // passes null, the dialog checks against the initial password.
            networkHelper.fetchServerConfig { newPass ->
                if (newPass != null) serverExitPassword = newPass
            }

            // Returning here skips WebView setup, the buttons and the first load, leaving only the
            // alert whose button exits through keluarAplikasiAman.
            if (securityHelper.isForbiddenAppInstalled()) {
                showSecurityAlert("KECURANGAN TERDETEKSI", "HP Anda terdeteksi menggunakan aplikasi Cloning/Virtual. Hapus dulu!")
                return
            }

            // The bridge must be added before loadUrl, because WebView exposes an interface only
            // to pages loaded after it was added.
            setupWebView()
            setupButtons()
            securityHelper.startKioskMode(this)

            loadUrl(URL_LOGIN)

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error Init: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // --- FITUR UTAMA: SECURITY & JAVASCRIPT BRIDGE ---
    inner class WebAppInterface {

        /**
         * Each bridge method first checks isExamServerPage, so a page from another origin changes
         * nothing and gets an empty ID.
         */
        @JavascriptInterface
        fun setExamToken(token: String) {
            if (!isExamServerPage()) return
            currentToken = token
        }

        @JavascriptInterface
        fun getAndroidDeviceId(): String {
            if (!isExamServerPage()) return ""
            return deviceId
        }

        // --- Dipanggil dari Web ---
        @JavascriptInterface
        fun keluarAplikasi() {
            // Bridge calls arrive off the UI thread, so the exit is posted with runOnUiThread;
            // unlike the exit button, no password is asked.
            if (!isExamServerPage()) return
            runOnUiThread {
                // Langsung panggil fungsi keluar tanpa minta password
                keluarAplikasiAman()
            }
        }
    }

    /**
     * Compares the last started page with URL_LOGIN by scheme and host, both case-insensitive, and
     * by port, ignoring path and query. With no page yet it returns false. An omitted port reads
     * as -1, so an explicit default port such as 443 does not match an omitted one.
     */
    private fun isExamServerPage(): Boolean {
        val page = Uri.parse(currentPageUrl ?: return false)
        val base = Uri.parse(URL_LOGIN)
        return page.scheme.equals(base.scheme, ignoreCase = true) &&
            page.host.equals(base.host, ignoreCase = true) &&
            page.port == base.port
    }

    private fun setupWebView() {
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            userAgentString = CUSTOM_USER_AGENT
            setSaveFormData(false)
            setSavePassword(false)
            // Every load fetches pages from the network instead of the cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(binding.webView, true)

        // Jembatan JavaScript: token ujian, ID perangkat, dan keluar aplikasi
        binding.webView.addJavascriptInterface(WebAppInterface(), "Android")

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // At 100 the bar is hidden; any lower value shows it with that percentage.
                if (newProgress == 100) {
                    binding.progressBar.visibility = View.GONE
                } else {
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.progress = newProgress
                }
            }
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // False lets the WebView open every link itself instead of handing it to another
                // app.
                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Stored before the new page's scripts run, so its bridge calls are checked
                // against its own URL.
                currentPageUrl = url
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Cancelling aborts the load on any certificate error.
                handler?.cancel()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only main-frame failures swap in the error layout; failed images or scripts
                // leave the page shown.
                if (request?.isForMainFrame == true) {
                    binding.webView.visibility = View.GONE
                    binding.layoutError.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The app's own dialogs also take focus, which is why isExitDialogShowing gates both branches.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            securityHelper.hideSystemUI(this)
            securityHelper.hideOverlays(this)
            if (!isExitDialogShowing) {
                binding.webView.visibility = View.VISIBLE
                binding.layoutError.visibility = View.GONE
            }
        } else {
            // INVISIBLE hides the exam content but keeps the WebView's layout space, unlike GONE.
            binding.webView.visibility = View.INVISIBLE
            binding.layoutError.visibility = View.VISIBLE
            // isFinishing keeps the exit itself from being reported.
            if (!isExitDialogShowing && !isFinishing) {
                soundHelper.playCheatAlarm()
                networkHelper.reportCheating(deviceId, currentToken)
                Toast.makeText(this, "DILARANG MEMBUKA APLIKASI LAIN!", Toast.LENGTH_LONG).show()
                securityHelper.closeSystemDialogs(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        statusHeaderHelper?.start()
        securityHelper.hideOverlays(this)
        securityHelper.hideSystemUI(this)
        securityHelper.startKioskMode(this)
        // Posting without delay runs the first kiosk check at once, then every 2000 ms.
        kioskHandler.post(kioskChecker)
    }

    override fun onPause() {
        super.onPause()
        statusHeaderHelper?.stop()
        // Without this removal the checker would keep restarting kiosk mode while the activity is
        // paused.
        kioskHandler.removeCallbacks(kioskChecker)
    }

    override fun onDestroy() {
        // Wrapped because binding is lateinit and stays unset if inflation failed in onCreate.
        try { binding.webView.destroy() } catch (e: Exception) {}
        soundHelper.stopCheatAlarm()
        statusHeaderHelper?.stop()
        super.onDestroy()
    }

    private fun setupButtons() {
        binding.layoutHeader.btnBackNav.setOnClickListener {
            if (binding.webView.canGoBack()) binding.webView.goBack()
        }
        binding.layoutHeader.btnRefresh.setOnClickListener {
            // Besides reloading, this clears the error layout and silences any running alarm.
            binding.webView.reload()
            binding.webView.visibility = View.VISIBLE
            binding.layoutError.visibility = View.GONE
            soundHelper.stopCheatAlarm()
        }
        binding.layoutHeader.btnExitApp.setOnClickListener { showExitDialog() }
        // Retry always goes back to the login page, not the page that failed.
        binding.btnRetry.setOnClickListener { loadUrl(URL_LOGIN) }
    }

    private fun showExitDialog() {
        // Set before the dialog takes focus, so onWindowFocusChanged does not count the dialog as
        // cheating.
        isExitDialogShowing = true
        soundHelper.stopCheatAlarm()
        val input = EditText(this).apply {
            hint = "Password Server"
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        AlertDialog.Builder(this)
            .setTitle("KELUAR UJIAN?")
            .setMessage("Masukkan password server untuk keluar.")
            .setView(input)
            .setCancelable(false)
            .setPositiveButton("KELUAR") { _, _ ->
                if (input.text.toString() == serverExitPassword) keluarAplikasiAman()
                else {
                    Toast.makeText(this, "Password Salah!", Toast.LENGTH_SHORT).show()
                    // Clearing the flag means later focus loss is reported again, and the alarm
                    // sounds for the wrong entry.
                    isExitDialogShowing = false
                    soundHelper.playCheatAlarm()
                }
            }
            .setNegativeButton("BATAL") { dialog, _ ->
                isExitDialogShowing = false
                dialog.dismiss()
                securityHelper.hideSystemUI(this)
            }
            .show()
    }

    private fun loadUrl(url: String) {
        // Offline, nothing is loaded and only the error layout with its retry button is shown.
        if (isConnected()) {
            binding.layoutError.visibility = View.GONE
            binding.webView.visibility = View.VISIBLE
            binding.webView.loadUrl(url)
        } else {
            binding.webView.visibility = View.GONE
            binding.layoutError.visibility = View.VISIBLE
        }
    }

    // --- HELPER FUNCTION: KELUAR APLIKASI ---
    private fun keluarAplikasiAman() {
        // Marks the exit so the focus loss while finishing is not reported.
        isExitDialogShowing = true
        soundHelper.stopCheatAlarm()
        // Kiosk mode is stopped before the task is finished.
        securityHelper.stopKioskMode(this)

        // finishAndRemoveTask() penting untuk membersihkan task di recent apps
        finishAndRemoveTask()

        // Ends the process right away, without waiting for onDestroy to run.
        System.exit(0)
    }

    private fun isConnected(): Boolean {
        // Any exception makes the result false.
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // On API 23 and later only Wi-Fi or cellular transports count; any other transport
            // reads as offline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val nw = cm.activeNetwork ?: return false
                val actNw = cm.getNetworkCapabilities(nw) ?: return false
                return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            } else {
                val activeNetworkInfo = cm.activeNetworkInfo
                @Suppress("DEPRECATION")
                return activeNetworkInfo != null && activeNetworkInfo.isConnected
            }
        } catch (e: Exception) { return false }
    }

    private fun showSecurityAlert(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("KELUAR") { _, _ -> keluarAplikasiAman() }
            .show()
    }

    /**
     * Back does nothing; history is reachable only through btnBackNav.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {}

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes Home and app-switch key events that reach the activity; all
        // other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_APP_SWITCH) return true
        return super.onKeyDown(keyCode, event)
    }
}
