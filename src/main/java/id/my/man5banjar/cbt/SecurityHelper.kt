/*
 * Provides the lock-down measures used during an exam: window flags that block screenshots and
 * keep the screen on, an immersive full-screen mode, hiding other apps' overlay windows, detection
 * of cloning apps, and entering, checking and leaving lock-task (kiosk) mode. All methods act on
 * the Activity passed in, and none shares state with another except the fixed package list.
 */
package id.my.man5banjar.cbt

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.view.WindowManager

class SecurityHelper(private val context: Context) {

    // Cloning / virtual-space apps; the manifest's <queries> lists the same packages.
    private val forbiddenApps = listOf("com.lbe.parallel.intl", "com.excelliance.dualaid", "io.va.exposed")

    fun applySecurityFlags(activity: Activity) {
        // FLAG_SECURE keeps the window out of screenshots and screen recordings, and
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping mid-exam.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Suppress("DEPRECATION")
    fun hideSystemUI(activity: Activity) {
        // With immersive sticky, a swipe shows the bars only briefly before they hide again, and
        // the app is not told of it.
        activity.window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    fun hideOverlays(activity: Activity) {
        // setHideOverlayWindows exists only from API 31 and needs the HIDE_OVERLAY_WINDOWS
        // permission, which the tests grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) activity.window.setHideOverlayWindows(true)
    }

    /**
     * A package counts as installed when getPackageInfo returns, and any() stops at the first
     * match.
     */
    fun isForbiddenAppInstalled(): Boolean = forbiddenApps.any {
        try {
            context.packageManager.getPackageInfo(it, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) { false }
    }

    fun startKioskMode(activity: Activity) {
        // Failures are swallowed, so a refused lock leaves the exam running unlocked;
        // isKioskActive reports the real state.
        try { activity.startLockTask() } catch (e: Exception) {}
    }

    @Suppress("DEPRECATION")
    fun isKioskActive(activity: Activity): Boolean {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // LOCKED and PINNED both count as active, since only NONE is excluded.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        else am.isInLockTaskMode
    }

    fun stopKioskMode(activity: Activity) {
        try { activity.stopLockTask() } catch (e: Exception) {}
    }

    // Apps may no longer close system dialogs from Android 12 on.
    @Suppress("DEPRECATION")
    fun closeSystemDialogs(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) activity.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
    }
}
