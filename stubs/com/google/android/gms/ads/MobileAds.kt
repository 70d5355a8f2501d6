// Stand-in for the Google Mobile Ads SDK's MobileAds, which no registry serves: initialization
// has nothing to set up here and completes on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete() }
    }
}
