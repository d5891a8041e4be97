/*
 * Drives MainActivity under Robolectric against a fake phone and, where needed, a local HTTP
 * server standing in for the exam server. The activity is created lazily on first use, so each
 * test can set the server address and device state before MainActivity starts. Helpers click
 * buttons, advance the main looper, read the latest dialog and toast, and trap System.exit through
 * a SecurityManager to tell whether an action ended the process. Reports posted by the app are
 * gathered from the server thread and read back after a short wait.
 */
package id.my.man5banjar.cbt

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.security.Permission
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val phone = RuntimeEnvironment.getApplication()
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val reports = mutableListOf<String>()
    private var server: HttpServer? = null
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)!!
    /**
     * This is the object MainActivity registered as the JavaScript interface named "Android".
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.WebAppInterface

    @Before
    fun phone() {
        // The overlay permission lets setHideOverlayWindows succeed, and ANDROID_ID "dev-1" is the
        // id expected later in reports and from the bridge.
        shadowOf(phone).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
        Settings.Secure.putString(phone.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
        // The empty MediaInfo makes every data source playable, and the create listener records
        // each player, which alarmOn later inspects.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Port 1 normally has no listener, so without examServer the config fetch fails and the
        // app keeps its default password.
        System.setProperty("exam.server", "http://127.0.0.1:1/")
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Plays the exam server on 127.0.0.1: the config answers [config]; reports are kept. */
    private fun examServer(config: String) {
        // Port 0 lets the OS pick a free port, which is then read back for the URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/config.php") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(config.toByteArray()) } }
            // A length of -1 sends a 200 with no body, and the list is locked because the server
            // thread adds while the test thread reads.
            createContext("/api/report.php") { synchronized(reports) { reports += String(it.requestBody.readBytes()) }; it.sendResponseHeaders(200, -1) }
            start()
        }
        System.setProperty("exam.server", "http://127.0.0.1:${server!!.address.port}/")
        controller
        // The half-second gives the background config request time to finish before the test goes
        // on.
        Thread.sleep(500) // fetchServerConfig answers from a background thread
    }

    /**
     * idleFor runs queued main-thread tasks and advances the fake clock, which drives the delayed
     * clock ticker and other timed posts.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    private fun click(id: Int) = activity.findViewById<View>(id)!!.performClick()
    private fun alarmOn() = players.any { it.state == ShadowMediaPlayer.State.STARTED }
    private fun kioskOn() = SecurityHelper(activity).isKioskActive(activity)
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text
    /**
     * Calling onPageStarted directly marks the given URL as the current page, and the bridge
     * checks it later.
     */
    private fun openPage(url: String) = shadowOf(webView).webViewClient.onPageStarted(webView, url, null)

    /** Runs [action] and tells whether it ended the process; System.exit is trapped. */
    private fun exits(action: () -> Unit): Boolean {
        var exited = false
        // Only exit is refused: the empty checkPermission allows every other check, so the rest of
        // the test runs normally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) { exited = true; throw SecurityException() }
        })
        // The SecurityException thrown on exit is expected and swallowed, while any other
        // exception still fails the test.
        try { action(); idle() } catch (e: Exception) { if (!exited) throw e } finally { System.setSecurityManager(null) }
        return exited
    }

    /**
     * Types the password into the EditText that the exit dialog holds as its custom view, then
     * confirms.
     */
    private fun tryPassword(password: String) = exits {
        click(R.id.btnExitApp)
        (dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(password)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * The wait covers the report posted from NetworkHelper's background thread.
     */
    private fun lastReport() = Thread.sleep(500).let { synchronized(reports) { reports.lastOrNull() } }

    @Test
    fun startLocksThePhoneAndLoadsTheLogin() {
        // A non-zero result shows FLAG_SECURE is set on the window.
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(MainActivity.CUSTOM_USER_AGENT, webView.settings.userAgentString)
        assertTrue(kioskOn())
        assertEquals(MainActivity.URL_LOGIN, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun offlineShowsTheErrorLayoutAndRetryLoadsTheLogin() {
        val cm = phone.getSystemService(ConnectivityManager::class.java)!!
        val cellular = cm.activeNetworkInfo
        // With no active network the app shows the error layout and loads nothing.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(View.GONE, webView.visibility)
        assertNull(shadowOf(webView).lastLoadedUrl)
        shadowOf(cm).setActiveNetworkInfo(cellular)
        click(R.id.btnRetry)
        assertEquals(MainActivity.URL_LOGIN, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun exitPasswordComesFromTheServer() {
        examServer("""{"exit_password":"777"}""")
        // The server's password replaces the default "12345", which no longer lets the user out.
        assertFalse(tryPassword("12345"))
        assertTrue(tryPassword("777"))
    }

    @Test
    fun exitDialogChecksThePassword() {
        click(R.id.btnExitApp)
        assertEquals("KELUAR UJIAN?", title())
        controller.windowFocusChanged(false) // the dialog's own focus loss: no alarm
        assertFalse(alarmOn())
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog().isShowing)

        // A wrong password shows a toast and starts the alarm, and the right one then stops it and
        // leaves lock-task mode.
        assertFalse(tryPassword("999"))
        assertEquals("Password Salah!", ShadowToast.getTextOfLatestToast())
        assertTrue(alarmOn())
        assertTrue(tryPassword("12345"))
        assertFalse(alarmOn())
        assertFalse(kioskOn())
    }

    @Test
    fun headerBackAndRefresh() {
        shadowOf(webView).setCanGoBack(true)
        click(R.id.btnBackNav)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // After this focus loss, the refresh must still show the WebView and leave the alarm
        // silent.
        controller.windowFocusChanged(false)
        click(R.id.btnRefresh)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertEquals(View.VISIBLE, webView.visibility)
        assertFalse(alarmOn())
    }

    @Test
    fun leavingTheAppSoundsTheAlarmAndIsReported() {
        examServer("{}")
        controller.windowFocusChanged(false)
        assertEquals(View.INVISIBLE, webView.visibility)
        assertTrue(alarmOn())
        assertEquals("DILARANG MEMBUKA APLIKASI LAIN!", ShadowToast.getTextOfLatestToast())
        // No token was set, so the report carries an empty token after the device id.
        assertEquals("device_id=dev-1&token=", lastReport())
        controller.windowFocusChanged(true)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun bridgeAnswersExamServerPagesOnly() {
        examServer("{}")
        openPage(MainActivity.URL_LOGIN)
        bridge.setExamToken("TOKEN1")
        assertEquals("dev-1", bridge.getAndroidDeviceId())

        // Once the page is on another host, the bridge ignores the token, returns an empty id and
        // refuses to exit, so the report still carries TOKEN1.
        openPage("https://other.example/exam/ujian.php")
        bridge.setExamToken("STOLEN")
        assertEquals("", bridge.getAndroidDeviceId())
        assertFalse(exits { bridge.keluarAplikasi() })
        controller.windowFocusChanged(false)
        assertEquals("device_id=dev-1&token=TOKEN1", lastReport())

        openPage(MainActivity.URL_LOGIN)
        assertTrue(exits { bridge.keluarAplikasi() })
    }

    @Test
    fun kioskModeIsKeptWhileResumed() {
        // While resumed, the activity takes back lock-task mode within two seconds of losing it,
        // but after pause it stays unlocked.
        activity.stopLockTask()
        idle(2)
        assertTrue(kioskOn())
        controller.pause()
        activity.stopLockTask()
        idle(4)
        assertFalse(kioskOn())
    }

    @Test
    fun cloningAppStopsTheExam() {
        // Installing a listed cloning package stops the login from loading and brings up the
        // cheating dialog, whose button ends the process.
        shadowOf(phone.packageManager).installPackage(PackageInfo().apply { packageName = "io.va.exposed" })
        assertNull(shadowOf(webView).lastLoadedUrl)
        assertEquals("KECURANGAN TERDETEKSI", title())
        assertTrue(exits { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
    }

    @Test
    fun headerShowsClockAndBatteryWhileResumed() {
        // Each call sends a sticky battery broadcast with scale 100, so a level of 42 should read
        // "42%".
        val battery = { level: Int -> phone.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)) }
        val clock = activity.findViewById<TextView>(R.id.tvClock)!!
        val level = activity.findViewById<TextView>(R.id.tvBattery)!!
        assertTrue(clock.text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        battery(42)
        idle()
        assertEquals("42%", level.text)

        // Once paused, neither the clock nor the battery label changes: the cleared clock stays
        // empty and the 10% broadcast is not shown.
        controller.pause()
        clock.text = ""
        battery(10)
        idle(2)
        assertEquals("", clock.text)
        assertEquals("42%", level.text)
        controller.stop().destroy()
    }

    @Test
    fun backDoesNothingAndHomeAndAppSwitchAreConsumed() {
        // Back leaves the activity open, and onKeyDown consumes both Home and App Switch by
        // returning true.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        for (key in listOf(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH)) assertTrue(activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
    }
}
