package com.sydetia.ilvpn

import android.content.Context
import android.content.pm.IPackageManager
import android.net.IVpnManager
import android.os.Looper
import com.android.internal.net.VpnConfig
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import vpnapi.VpnApiServer

// The host's part: Robolectric creates no content providers, and the VPN API stand-in must be up
fun startHost() {
    VpnApiServer.start()
    // The authority must match the one the app declares, or Picasso gets no context.
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.sydetia.ilvpn.com.squareup.picasso")
}

fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

fun idle() = shadowOf(Looper.getMainLooper()).idle()

// Lets IO threads and the main looper run until the condition gives a value
fun <T> waitFor(seconds: Long = 10, condition: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        condition()?.let { return it }
        // The sleep gives IO threads real time. idleFor moves the main looper clock 50 ms ahead,
        // so delayed posts also run.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
    fail("timed out")
    // fail always throws. This throw only gives the function a value of type T.
    throw AssertionError()
}

// The host's system services that VpnService.Builder calls: the package service answers from the app's
// package manager, the VPN service keeps the interface configuration it is given
var lastVpnConfig: VpnConfig? = null

fun startVpnHost() {
    val packageManager = RuntimeEnvironment.getApplication().packageManager
    // Builder looks up each allowed app here. Every other call answers null.
    ShadowServiceManager.addBinderService("package", IPackageManager::class.java, service<IPackageManager> { method, args ->
        if (method.name == "getApplicationInfo") packageManager.getApplicationInfo(args[0] as String, 0) else null
    })
    ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager::class.java, service<IVpnManager> { method, args ->
        if (method.name == "establishVpn") lastVpnConfig = args[0] as VpnConfig
        null
    })
}

private inline fun <reified T> service(crossinline answer: (Method, Array<Any?>) -> Any?) =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args -> answer(method, args ?: arrayOf()) } as T
