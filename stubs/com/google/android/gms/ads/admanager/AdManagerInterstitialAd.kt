// Stand-in for an Ad Manager interstitial: it loads at once and shows as a toast.
package com.google.android.gms.ads.admanager

import android.app.Activity
import android.content.Context
import android.widget.Toast

class AdManagerInterstitialAd private constructor() {
    fun show(activity: Activity) = Toast.makeText(activity, "Ad Manager interstitial", Toast.LENGTH_SHORT).show()

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, onAdLoaded: (AdManagerInterstitialAd) -> Unit) = onAdLoaded(AdManagerInterstitialAd())
    }
}
