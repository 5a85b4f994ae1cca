// Stand-in for the Google Mobile Ads SDK's start-up: no ad network here, it reports done at once.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, onInitializationComplete: () -> Unit) = onInitializationComplete()
}
