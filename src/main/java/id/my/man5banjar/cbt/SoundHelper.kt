/*
 * Plays the device's alarm sound in a loop while cheating is flagged and stops it on request. The
 * one MediaPlayer field is both the playing sound and the guard against starting a second one.
 */
package id.my.man5banjar.cbt

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager

class SoundHelper(private val context: Context) {

    private var player: MediaPlayer? = null

    /** Loops the device's default alarm sound on the alarm stream until stopCheatAlarm. */
    fun playCheatAlarm() {
        // A second call while the alarm plays does nothing, so the sounds never stack.
        if (player != null) return
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {}
    }

    fun stopCheatAlarm() {
        // The player is released and cleared, so the next playCheatAlarm builds a fresh one.
        player?.run { stop(); release() }
        player = null
    }
}
