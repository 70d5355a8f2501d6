// Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry serves: it carries the
// network extras that the app adds.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = extras[adapterClass]

    class Builder {
        private val extras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder {
            extras[adapterClass] = networkExtras
            return this
        }

        fun build() = AdRequest(extras.toMap())
    }
}
