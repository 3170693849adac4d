package com.lorvenia.android

import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build

/**
 * Rings the notification sound, in a loop from API 28 (once before it), while the orders of ringing
 * notices are still pending ([settle]); [acknowledge] silences it.
 */
object OrderRinger {
    private var ringtone: Ringtone? = null
    /** Keys of the ringing notices' orders that are still pending. */
    private var keys: Set<String> = emptySet()

    @Synchronized
    fun isRinging(): Boolean = keys.isNotEmpty()

    @Synchronized
    fun ring(context: Context, orderKeys: Set<String>) {
        if (orderKeys.isEmpty()) return
        keys = keys + orderKeys
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context.applicationContext,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))?.apply {
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                play()
            }
        }
    }

    /** Keeps ringing only for the orders still in [pending]; stops once none is left. */
    @Synchronized
    fun settle(context: Context, pending: Set<String>) {
        keys = keys intersect pending
        if (keys.isEmpty()) stop()
    }

    @Synchronized
    fun acknowledge(context: Context) {
        keys = emptySet()
        stop()
    }

    private fun stop() {
        ringtone?.stop()
        ringtone = null
    }
}
