package com.sydetia.ilvpn

import android.os.Looper
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import vpnapi.VpnApiServer

// The host's part: Robolectric creates no content providers, and the VPN API stand-in must be up
fun startHost() {
    VpnApiServer.start()
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.sydetia.ilvpn.com.squareup.picasso")
}

fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

// Lets IO threads and the main looper run until the condition gives a value
fun <T> waitFor(seconds: Long = 10, condition: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        condition()?.let { return it }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    fail("timed out")
    throw AssertionError()
}
