// Stand-in for the Google Mobile Ads SDK's AdMob adapter, which no registry serves: the key under
// which a request carries its network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
