/*
 * Tracks up to three reconnection tries, ten seconds apart, as a countdown that can be consumed
 * and reset.
 */
package com.sydetia.ilvpn

import android.content.SharedPreferences

class ReconnectionSettings(prefs: SharedPreferences)
{
    private val initialCount = 3

    private var currentCount = initialCount

    private val interval = 10

    internal val intervalMillis = interval * 1000L

    internal fun isRetryable() = currentCount > 0

    internal fun resetCount() { currentCount = initialCount }

    internal fun consumeCount() { currentCount -= 1 }

    /**
     * After one consumeCount this reads "COUNT: 1/3".
     */
    internal fun generateMessage() = "Reconnection will be tried (COUNT: ${initialCount - currentCount}/${initialCount})"
}
