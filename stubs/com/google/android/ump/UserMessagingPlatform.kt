// Stand-in for the User Messaging Platform: no consent form is required here, so it is dismissed at once.
package com.google.android.ump

import android.app.Activity
import android.content.Context

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation()

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, onConsentFormDismissed: () -> Unit) = onConsentFormDismissed()
}
