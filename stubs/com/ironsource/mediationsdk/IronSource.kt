// Stand-in for the IronSource mediation SDK: there is no advertiser id here, consent and metadata go nowhere.
package com.ironsource.mediationsdk

import android.content.Context

object IronSource {
    @JvmStatic
    fun getAdvertiserId(context: Context) = ""

    @JvmStatic
    fun setConsent(consent: Boolean) {}

    @JvmStatic
    fun setMetaData(key: String, value: String) {}
}
