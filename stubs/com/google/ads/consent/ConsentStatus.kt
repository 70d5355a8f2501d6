// Stand-in for the Google consent SDK's ConsentStatus, which no registry serves.
package com.google.ads.consent

enum class ConsentStatus { UNKNOWN }
