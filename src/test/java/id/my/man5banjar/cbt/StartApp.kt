/*
 * Starts MainActivity on a phone set up as on Wi-Fi with an 80% battery, then prints, once a
 * second for three seconds, the loaded URL, whether the WebView or the error layout shows, the
 * clock, the battery text and the kiosk state. It runs as a test under Robolectric and asserts
 * nothing.
 */
package id.my.man5banjar.cbt

import android.Manifest
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

/** The start, not a test: plays a phone on Wi-Fi, launches MainActivity and prints the screen for 3 s. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val phone = RuntimeEnvironment.getApplication()
        shadowOf(phone).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
        // The ANDROID_ID set here is the id the app would send in reports.
        Settings.Secure.putString(phone.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-phone")
        val cm = phone.getSystemService(ConnectivityManager::class.java)!!
        // The capabilities get a Wi-Fi transport and are attached to the active network, so the
        // app sees a Wi-Fi connection.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        // The sticky broadcast is sent before launch, so the header's receiver gets 80/100 at once
        // and shows "80%".
        phone.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        repeat(3) {
            // The real sleep gives background threads such as the config fetch time to run, and
            // idleFor then advances the main looper one second so the clock ticks between prints.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("loaded: ${shadowOf(webView).lastLoadedUrl} | shown: " + (if (webView.visibility == View.VISIBLE) "WebView" else "error layout") +
                " | clock: ${activity.findViewById<TextView>(R.id.tvClock)!!.text} | battery: ${activity.findViewById<TextView>(R.id.tvBattery)!!.text}" +
                " | kiosk: ${SecurityHelper(activity).isKioskActive(activity)}")
        }
    }
}
