// Stand-in for the Google Mobile Ads SDK's AdSize, which no registry serves: the banner sizes in dp.
package com.google.android.gms.ads

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
        val FULL_BANNER = AdSize(468, 60)
        val LARGE_BANNER = AdSize(320, 100)
        val LEADERBOARD = AdSize(728, 90)
    }
}
