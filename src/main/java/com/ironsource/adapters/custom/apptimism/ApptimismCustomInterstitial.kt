/*
 * Connects Apptimism interstitial ads to the ironSource mediation adapter interface. The
 * constructor reads the instance id from the interstitial settings. loadAd stores the activity,
 * builds an AdRequest and, on success, keeps the returned ad for isAdAvailable and showAd. showAd
 * attaches a show listener that forwards clicks, playback failures and completion to the mediation
 * listener, then shows the ad on the activity saved at load time. releaseMemory drops the ad and
 * the activity and resets the shared waterfall id, so loadAd must run again before another show.
 */
package com.ironsource.adapters.custom.apptimism

import android.app.Activity
import com.apptimism.ads.AdRequest
import com.apptimism.ads.AptError
import com.apptimism.ads.InterstitialAd
import com.apptimism.ads.InterstitialAdLoadCallback
import com.apptimism.ads.InterstitialAdShowListener
import com.apptimism.internal.ads.AdSystem
import com.apptimism.internal.utils.auctionId
import com.apptimism.internal.utils.instanceName
import com.apptimism.internal.utils.mediationNetwork
import com.ironsource.adapters.custom.apptimism.internal.WaterfallIdManager
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings

class ApptimismCustomInterstitial(networkSettings: NetworkSettings) :
    BaseInterstitial<ApptimismCustomAdapter>(networkSettings) {
    /**
     * The manager lives in the companion, so every instance of this class reads and resets the
     * same state, and a release on any one instance resets it for all of them.
     */
    private companion object {
        val waterfallIdManager = WaterfallIdManager()
    }

    /**
     * Set by loadAd and read by showAd, because showAd receives no activity. It is cleared by
     * releaseMemory, after which showAd fails until a new load.
     */
    private var activity: Activity? = null
    /**
     * Null until a load succeeds and again after releaseMemory. showAd and isAdAvailable both
     * depend on it.
     */
    private var interstitialAd: InterstitialAd? = null
    private val instanceId: String?

    init {
        // Passes app-level settings to the adapter before any ad is requested. The ?. skips this
        // when no adapter is attached.
        networkAdapter?.setAppSettings(networkSettings.applicationSettings)

        val interstitialSettings = this.networkSettings.interstitialSettings
        // The id comes from the "cpmValue" key. If the settings or the key are missing it stays
        // null, and every loadAd then fails early.
        instanceId = interstitialSettings?.getString("cpmValue")

        networkAdapter?.log("AptCustomInterstitial", "Creating ad $instanceId")
    }

    /**
     * if the ad object that is currently held by the network adapter knows it is ready to show needs to return true
     * otherwise false
     */
    override fun isAdAvailable(adData: AdData): Boolean {
        // Returns false while no ad is loaded, because a null result never equals true.
        return interstitialAd?.canShowAd() == true
    }

    override fun loadAd(adData: AdData, activity: Activity, listener: InterstitialAdListener) {
        this.activity = activity
        // Both null and "" fail here with code 0, so a misconfigured instance reports failure
        // synchronously and never sends a request.
        if (instanceId.isNullOrEmpty()) {
            val errorMessage =
                "Couldn't load rewarded video, cause instanceId is null or empty."
            networkAdapter?.log(
                "AptCustomInterstitial", errorMessage
            )
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 0, errorMessage
            )
            return
        }
        // The auctionId depends on the companion manager's state, which all instances share until
        // releaseMemory resets it. mediationNetwork tags the request as coming through ironSource.
        val adRequest: AdRequest = AdRequest {
            auctionId = waterfallIdManager.getOrCreate()
            instanceName = instanceId
            mediationNetwork = AdSystem.IRON_SOURCE
        }
        networkAdapter?.log(
            "AptCustomInterstitial",
            "Loading ad $instanceId, waterfallId: ${adRequest.auctionId}"
        )
        InterstitialAd.load(adRequest, object : InterstitialAdLoadCallback {
            override fun onAdFailedLoad(error: AptError) {
                networkAdapter?.log(
                    "AptCustomInterstitial",
                    "ad $instanceId loading is failed",
                    error
                )
                val errorMessage = "Couldn't load rewarded video"
                // Network load failures use code 1, which keeps them apart from the configuration
                // failure's code 0. The AptError itself goes only to the log.
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1, errorMessage
                )
            }

            override fun onAdLoaded(advertising: InterstitialAd) {
                // Ad successfully loaded, you can show the ad
                networkAdapter?.log("AptCustomInterstitial", "ad $instanceId loading is success")
                // The ad is stored before onAdLoadSuccess, so any availability check or show
                // triggered by that callback already sees it.
                interstitialAd = advertising
                listener.onAdLoadSuccess()
            }
        })
    }

    /**
     * releases ad object and its resources and sets its references to null.
     */
    override fun releaseMemory() {
        super.releaseMemory()
        networkAdapter?.log("AptCustomInterstitial", "Release $instanceId")
        activity = null
        // The ad is released before its reference is dropped. The reset below affects every
        // instance that shares the companion manager.
        interstitialAd?.release()
        interstitialAd = null
        waterfallIdManager.reset()
    }

    override fun showAd(adData: AdData, listener: InterstitialAdListener) {
        val advert = interstitialAd
        if (advert == null) {
            val errorMessage = "Couldn't show rewarded video, cause advert is null"
            networkAdapter?.log("AptCustomInterstitial", errorMessage)
            // Uses the ordinal of the internal error type as the numeric code, unlike playback
            // failures, which pass the SDK's own code.
            listener.onAdShowFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal,
                errorMessage
            )
            return
        }

        // The listener is attached before the activity check, so it stays set on the ad even when
        // the show then fails for a missing activity.
        advert.setOnAdShowListener(object : InterstitialAdShowListener {
            override fun onAdClicked(advertising: InterstitialAd) {
                networkAdapter?.log("AptCustomInterstitial", "ad $instanceId is clicked")
                listener.onAdClicked()
            }

            override fun onAdFailedPlay(
                advertising: InterstitialAd,
                error: AptError,
            ) {
                networkAdapter?.log(
                    "AptCustomInterstitial",
                    "ad $instanceId playing is failed",
                    error
                )
                listener.onAdShowFailed(error.code, error.message)
            }

            override fun onAdFinished(advertising: InterstitialAd) {
                networkAdapter?.log("AptCustomInterstitial", "ad $instanceId was finished")
                // Completion of the ad is reported to mediation as a close.
                listener.onAdClosed()
            }
        })

        networkAdapter?.log("AptCustomInterstitial", "ad $instanceId try to show content")
        val activity = activity
        if (activity == null) {
            val errorMessage = "Couldn't show rewarded video, cause activity is null"
            networkAdapter?.log("AptCustomInterstitial", "ad $instanceId $errorMessage")
            listener.onAdShowFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal,
                errorMessage
            )
            return
        }
        // Opened is reported before show is called, and show success right after show returns.
        // Both therefore fire even if playback later fails through onAdFailedPlay.
        listener.onAdOpened()
        interstitialAd?.show(activity)
        listener.onAdShowSuccess()
    }
}
