/*
 * Keeps two header labels current: a clock that a main-thread Handler redraws every second, and a
 * battery percentage set from ACTION_BATTERY_CHANGED broadcasts. start and stop pair up, with stop
 * undoing the ticker and the receiver that start set up.
 */
package id.my.man5banjar.cbt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date

class StatusHeaderHelper(private val context: Context, private val tvClock: TextView, private val tvBattery: TextView) {

    private val handler = Handler(Looper.getMainLooper())
    private val clockFormat = SimpleDateFormat("HH:mm:ss")
    private var batteryReceiver: BroadcastReceiver? = null

    private val clockTicker = object : Runnable {
        override fun run() {
            tvClock.text = clockFormat.format(Date())
            // The ticker reposts itself every 1000 ms, and only stop's removeCallbacks ends the
            // loop.
            handler.postDelayed(this, 1000)
        }
    }

    fun start() {
        // Calling stop first means a repeated start neither runs two tickers nor leaves an old
        // receiver registered.
        stop()
        handler.post(clockTicker)
        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                // The percentage uses integer division: level 42 with scale 100 gives 42%, and
                // level 21 with scale 50 gives 42% too; the fallback level of -1 leaves the text
                // as it was.
                if (level >= 0 && scale > 0) tvBattery.text = "${level * 100 / scale}%"
            }
        }
        // ACTION_BATTERY_CHANGED is sticky, so the last battery state is delivered right after
        // registering.
        context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    fun stop() {
        handler.removeCallbacks(clockTicker)
        batteryReceiver?.let { context.unregisterReceiver(it) }
        batteryReceiver = null
    }
}
