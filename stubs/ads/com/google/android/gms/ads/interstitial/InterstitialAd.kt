// Stand-in for the Google Mobile Ads interstitial (not served on Maven Central): loading always
// succeeds with a blank ad; showing it logs "Interstitial shown" under the tag "Ads" and closes it
// at once, calling the dismiss callback. Over a finishing or destroyed activity it fails to show.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

open class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class InterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) {
            fullScreenContentCallback?.onAdFailedToShowFullScreenContent(AdError(1, "The activity is not shown."))
            return
        }
        Log.i("Ads", "Interstitial shown: $adUnitId")
        fullScreenContentCallback?.onAdImpression()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            callback.onAdLoaded(InterstitialAd(adUnitId))
        }
    }
}
