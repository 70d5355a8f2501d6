// Stand-in for the Google Mobile Ads SDK's AdView, which no registry serves and no ad server
// answers here: it takes its size from its AdSize, and a loaded banner is a plain solid colour.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class AdView(context: Context) : View(context) {
    private var adSize: AdSize? = null
    private var adListener: AdListener? = null
    /** Every request loaded into this view, in order. */
    val requests = mutableListOf<AdRequest>()

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    fun setAdUnitId(adUnitId: String) {}

    fun setAdListener(adListener: AdListener) {
        this.adListener = adListener
    }

    fun loadAd(adRequest: AdRequest) {
        requests += adRequest
        Handler(Looper.getMainLooper()).post {
            adListener?.onAdLoaded()
            setBackgroundColor(0xFFFFB300.toInt())
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(((adSize?.width ?: 0) * density).toInt(), ((adSize?.height ?: 0) * density).toInt())
    }
}
