// Stand-in for the Vungle SDK's privacy settings: they go nowhere.
package com.vungle.ads

object VunglePrivacySettings {
    @JvmStatic
    fun setGDPRStatus(optIn: Boolean, consentMessageVersion: String) {}

    @JvmStatic
    fun setCCPAStatus(optIn: Boolean) {}
}
