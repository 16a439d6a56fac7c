/*
 * Connects Apptimism rewarded ads to the ironSource mediation adapter interface, following the
 * same load, show and release cycle as the interstitial class. The constructor reads the instance
 * id from the rewarded video settings. loadAd keeps the activity and, on success, the loaded ad.
 * showAd forwards clicks, playback failures and completion, where completion produces both a close
 * and a reward. releaseMemory clears the ad and the activity and resets this class's shared
 * waterfall id.
 */
package com.ironsource.adapters.custom.apptimism

import android.app.Activity
import com.apptimism.ads.AdRequest
import com.apptimism.ads.AptError
import com.apptimism.ads.RewardedAd
import com.apptimism.ads.RewardedAdLoadCallback
import com.apptimism.ads.RewardedAdShowListener
import com.apptimism.internal.ads.AdSystem
import com.apptimism.internal.utils.auctionId
import com.apptimism.internal.utils.instanceName
import com.apptimism.internal.utils.mediationNetwork
import com.ironsource.adapters.custom.apptimism.internal.WaterfallIdManager
import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings

internal class ApptimismCustomRewardedVideo(networkSettings: NetworkSettings) :
        BaseRewardedVideo<ApptimismCustomAdapter>(networkSettings) {
    /**
     * This companion is separate from the interstitial one, so rewarded loads and releases touch
     * only state shared among rewarded instances.
     */
    private companion object {
        val waterfallIdManager = WaterfallIdManager()
    }

    /**
     * Captured in loadAd for later use by showAd. It is nulled by releaseMemory, so a show after
     * release fails even if the ad had loaded.
     */
    private var activity: Activity? = null
    /**
     * Holds the ad only between a successful load and releaseMemory.
     */
    private var rewardedAd: RewardedAd? = null
    private val instanceId: String?

    init {
        networkAdapter?.setAppSettings(networkSettings.applicationSettings)

        val rewardedVideoSettings = this.networkSettings.rewardedVideoSettings
        // Read from the "cpmValue" key of the rewarded settings. A null or empty value makes every
        // load fail before a request is built.
        instanceId = rewardedVideoSettings?.getString("cpmValue")

        networkAdapter?.log("AptCustomRewardedVideo", "Creating ad $instanceId")
    }

    /**
     * if the ad object that is currently held by the network adapter knows it is ready to show needs to return true
     * otherwise false
     */
    override fun isAdAvailable(adData: AdData): Boolean {
        // Returns true only when an ad is held and the SDK reports it can be shown.
        return rewardedAd?.canShowAd() == true
    }

    override fun loadAd(
        adData: AdData,
        activity: Activity,
        listener: RewardedVideoAdListener
    ) {
        this.activity = activity
        // Reports code 0 for a missing id, distinct from code 1 for failures returned by the SDK.
        if (instanceId.isNullOrEmpty()) {
            val errorMessage =
                "Couldn't load rewarded video, cause instance is null or empty."
            networkAdapter?.log("AptCustomRewardedVideo", errorMessage)
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                0, errorMessage
            )
            return
        }
        val adRequest: AdRequest = AdRequest {
            // The value comes from the manager shared by all rewarded instances, and releaseMemory
            // on any of them resets it.
            auctionId = waterfallIdManager.getOrCreate()
            instanceName = instanceId
            mediationNetwork = AdSystem.IRON_SOURCE
        }
        networkAdapter?.log(
            "AptCustomRewardedVideo",
            "Loading ad $instanceId, waterfallId: ${adRequest.auctionId}"
        )

        RewardedAd.load(adRequest, object : RewardedAdLoadCallback {
            override fun onAdFailedLoad(error: AptError) {
                networkAdapter?.log(
                        "AptCustomRewardedVideo",
                        "ad $instanceId loading is failed",
                        error
                )
                val errorMessage = "Couldn't load rewarded video"
                // The SDK's AptError is logged but not forwarded. Mediation sees only code 1 and a
                // fixed message.
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                    1, errorMessage
                )
            }

            override fun onAdLoaded(advertising: RewardedAd) {
                // Ad successfully loaded, you can show the ad
                networkAdapter?.log("AptCustomRewardedVideo", "ad $instanceId loading is success")
                // The ad is assigned before success is reported, so callers reacting to
                // onAdLoadSuccess find it available.
                rewardedAd = advertising
                listener.onAdLoadSuccess()
            }
        })
    }

    /**
     * releases ad object and its resources and sets its references to null.
     */
    override fun releaseMemory() {
        super.releaseMemory()
        networkAdapter?.log("AptCustomRewardedVideo", "Release $instanceId")
        activity = null
        rewardedAd?.release()
        rewardedAd = null
        // Resets state that other live rewarded instances also read for their next load.
        waterfallIdManager.reset()
    }

    override fun showAd(adData: AdData, listener: RewardedVideoAdListener) {
        val advert = rewardedAd
        if (advert == null) {
            val errorMessage = "Couldn't show rewarded video, cause advert is null"
            networkAdapter?.log("AptCustomRewardedVideo", errorMessage)
            // Uses the internal error type's ordinal as the code, whereas playback failures pass
            // the SDK error code.
            listener.onAdShowFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal,
                    errorMessage
            )
            return
        }
        advert.setOnAdShowListener(object : RewardedAdShowListener {
            override fun onAdClicked(advertising: RewardedAd) {
                networkAdapter?.log("AptCustomRewardedVideo", "ad $instanceId was clicked")
                listener.onAdClicked()
            }

            // Playback errors are passed through with the SDK's own code and message.
            override fun onAdFailedPlay(advertising: RewardedAd, error: AptError) {
                networkAdapter?.log(
                        "AptCustomRewardedVideo",
                        "ad $instanceId playing is failed",
                        error
                )
                listener.onAdShowFailed(error.code, error.message)
            }

            override fun onAdFinished(advertising: RewardedAd) {
                networkAdapter?.log("AptCustomRewardedVideo", "ad $instanceId was finished")
                // The reward is granted only when the ad finishes, after the close callback. A
                // click or a playback failure never produces a reward.
                listener.onAdClosed()
                listener.onAdRewarded()
            }
        })

        networkAdapter?.log("AptCustomRewardedVideo", "ad $instanceId try to show content")
        val activity = activity
        // The show listener is already attached at this point, so a missing activity still leaves
        // it registered on the ad.
        if (activity == null) {
            val errorMessage = "Couldn't show rewarded video, cause activity is null"
            networkAdapter?.log(
                    "AptCustomRewardedVideo",
                    "ad $instanceId $errorMessage"
            )
            listener.onAdShowFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal,
                    errorMessage
            )
            return
        }
        // Opened and show success bracket the show call itself, so both are reported before the
        // ad's own finish or failure callbacks arrive.
        listener.onAdOpened()
        rewardedAd?.show(activity)
        listener.onAdShowSuccess()
    }
}
