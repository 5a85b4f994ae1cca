/*
 * Shows the activity's Ad Manager interstitial if it holds one, otherwise does nothing.
 */
package com.sydetia.ilvpn

fun showAdManagerAd(activity: ServersActivity) {
    if (activity.mAdManagerInterstitialAd != null) {
        activity.mAdManagerInterstitialAd!!.show(activity)
    }
}
