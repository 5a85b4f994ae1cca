/*
 * Runs the consent step as the block passed to withContext. It requests updated consent info,
 * shows a form if one is required, and then starts the ad SDKs and calls load(). Success, failure
 * and a 15-second timer all lead to that hand-off, and the guards inside the activity keep it from
 * running twice.
 */
package com.sydetia.ilvpn

import android.os.Handler
import android.os.Looper
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import kotlinx.coroutines.CoroutineScope

internal class LoadingConsentRequest(private val activity: LoadingActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        activity.consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        activity.consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            ConsentInformation.OnConsentInfoUpdateSuccessListener {
                // The callback runs once the form is closed, or right away when no form is needed.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    activity.initializeMobileAdsSdk()
                    activity.load()
                }
            },
            ConsentInformation.OnConsentInfoUpdateFailureListener {
                activity.initializeMobileAdsSdk()
                activity.load()
            })

        // Fallback: continue loading if consent handling has not finished in time
        Handler(Looper.getMainLooper()).postDelayed(
            {
                // isLoaded is set by load(), so the timer does nothing once a consent callback has
                // already finished.
                if (!activity.isLoaded) {
                    activity.initializeMobileAdsSdk()
                    activity.load()
                }
            },
            15000L
        )
    }
}
