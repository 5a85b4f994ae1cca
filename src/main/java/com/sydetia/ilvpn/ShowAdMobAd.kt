/*
 * Shows the activity's AdMob interstitial if it holds one, otherwise does nothing.
 */
package com.sydetia.ilvpn

fun showAdMobAd(activity: ServersActivity) {
    if (activity.mInterstitialAd != null) {
        activity.mInterstitialAd!!.show(activity)
    }
}
