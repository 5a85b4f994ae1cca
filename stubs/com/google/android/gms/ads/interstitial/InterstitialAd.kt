// Stand-in for an AdMob interstitial: it loads at once and shows as a toast.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.widget.Toast

class InterstitialAd private constructor() {
    fun show(activity: Activity) = Toast.makeText(activity, "AdMob interstitial", Toast.LENGTH_SHORT).show()

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, onAdLoaded: (InterstitialAd) -> Unit) = onAdLoaded(InterstitialAd())
    }
}
