/*
 * Keeps at most one AdMob interstitial ready for the activity and shows it on demand. load()
 * requests an ad unless one is loading or held, and its callback attaches handlers that clear the
 * ad, run the caller's pending callback once and start the next load. show() displays a held ad,
 * or starts a load and returns false. initialize() is a separate static step.
 */
package com.draroren.mamairie2026.util

import android.app.Activity
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Gestionnaire de publicités AdMob (interstitielles)
 */
class AdManager(private val activity: Activity) {

    companion object {
        fun initialize(activity: Activity) {
            try {
                // The completion listener is empty and errors are only logged, so startup goes on
                // either way.
                MobileAds.initialize(activity) {}
            } catch (e: Exception) {
                Log.w("AdManager", "Échec initialisation AdMob: ${e.message}")
            }
        }
    }

    private val adUnitId = "ca-app-pub-0000000000000000/0000000000"

    /**
     * Non-null means an ad is loaded and not yet shown.
     */
    private var interstitialAd: InterstitialAd? = null
    private var isLoading = false
    /**
     * Set by show() and cleared after one call.
     */
    private var onAdDismissed: (() -> Unit)? = null

    /** Charge une interstitielle (rechargée après fermeture) */
    fun load() {
        // Prevents parallel requests and replacing a ready ad.
        if (isLoading || interstitialAd != null) return
        isLoading = true

        try {
            val request = AdRequest.Builder().build()
            InterstitialAd.load(activity, adUnitId, request,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        isLoading = false
                        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                // Must be cleared before load(), which returns early while an ad
                                // is held.
                                interstitialAd = null
                                onAdDismissed?.invoke()
                                // Cleared so a later dismissal cannot run this callback again.
                                onAdDismissed = null
                                load() // pré-charger la suivante
                            }
                            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                                interstitialAd = null
                                isLoading = false
                                // The caller waits for this callback as it would for a dismissal.
                                onAdDismissed?.invoke()
                                onAdDismissed = null
                                load()
                            }
                            override fun onAdImpression() {}
                        }
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        Log.w("AdManager", "Échec chargement interstitielle: ${error.message}")
                        interstitialAd = null
                        isLoading = false
                    }
                })
        } catch (e: Exception) {
            // Resetting both fields lets a later load() retry.
            Log.w("AdManager", "Erreur chargement pub: ${e.message}")
            interstitialAd = null
            isLoading = false
        }
    }

    /** Affiche l'interstitielle si prête, sinon lance son chargement */
    fun show(onDismissed: (() -> Unit)? = null): Boolean {
        // With no ad, onDismissed is never stored, so a false return means the caller must
        // continue without waiting.
        if (interstitialAd == null) {
            load()
            return false
        }
        try {
            // Stored before show() so the dismissal handler can find it.
            onAdDismissed = onDismissed
            interstitialAd?.show(activity)
            return true
        } catch (e: Exception) {
            Log.w("AdManager", "Erreur affichage pub: ${e.message}")
            interstitialAd = null
            return false
        }
    }
}
