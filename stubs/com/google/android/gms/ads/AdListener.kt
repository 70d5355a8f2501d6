// Stand-in for the Google Mobile Ads SDK's AdListener, which no registry serves.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() {}
}
