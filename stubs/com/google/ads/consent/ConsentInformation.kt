// Stand-in for the Google consent SDK's ConsentInformation, which no registry serves. With no
// consent server to ask, it answers on the main looper that consent and location are unknown.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper

class ConsentInformation private constructor() {
    val isRequestLocationInEeaOrUnknown = true

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN) }
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = ConsentInformation()
    }
}
