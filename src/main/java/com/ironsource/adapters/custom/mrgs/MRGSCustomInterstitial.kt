/*
 * Connects ironSource's interstitial ad format to an MRGS advert supplied by the shared
 * MRGSCustomAdapter. The constructor passes the application settings on to the adapter and reads
 * this object's instance id. loadAd fetches the advert cached for that id, attaches a load
 * delegate and starts loading with settings tagged with the instance, waterfall and ad unit ids.
 * showAd needs a loaded advert and forwards the close event. releaseMemory detaches the delegates
 * and resets the waterfall id, which every interstitial shares through the companion object.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.util.Log
import com.ironsource.adapters.custom.apptimism.internal.WaterfallIdManager
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.internal.MRGSAdvertImpl

class MRGSCustomInterstitial(networkSettings: NetworkSettings?) : BaseInterstitial<MRGSCustomAdapter>(networkSettings) {

    /**
     * Read once at construction. loadAd fails straight away when it is null or empty.
     */
    private val instanceId: String?
    private var advertising: MRGSAdvertImpl? = null

    init {
        // The adapter's init reads this field and fails when it is null.
        networkAdapter?.appSettings = networkSettings?.applicationSettings
        instanceId = this.networkSettings.interstitialSettings?.getString("mrgs")

        Log.w("MRGSCustomInterstitial", "$this Prepare adapter: instanceId - $instanceId")
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // Returns false until loadAd has stored an advert.
        return advertising?.canShowContent() ?: false
    }

    override fun loadAd(adData: AdData, activity: Activity, listener: InterstitialAdListener) {
        Log.w("MRGSCustomInterstitial", "loadAd: $this, $listener")

        val instanceId = instanceId

        if (instanceId.isNullOrEmpty()) {
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 0, "Couldn't load rewarded video, cause instance is null or empty.")
            return
        }

        // Objects with the same instance id get the same cached advert. A null advert or a failed
        // cast ends in the load failure below.
        val interstitial = networkAdapter?.getInterstitialAdvert(instanceId) as? MRGSAdvertImpl

        // Stored even when null, so a later showAd reports that the advert is missing.
        this.advertising = interstitial

        if (interstitial == null) {
            Log.w("MRGSCustomInterstitial", "$this onAdLoadFailed($listener) - $instanceId")

            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 0, "Couldn't load interstitial, cause advert is null.")
            return
        }

        val loadDelegate = object : MRGSAdvert.LoadDelegate {
            override fun onAdvertisingLoaded() {
                Log.w("MRGSCustomInterstitial", "Loading success: instanceId - $instanceId")

                Log.w("MRGSCustomInterstitial", "${this@MRGSCustomInterstitial} onAdLoadSuccess($listener) - $instanceId")
                listener.onAdLoadSuccess()
            }

            override fun onAdvertisingLoadingError() {
                Log.w("MRGSCustomInterstitial", "Loading failed: instanceId - $instanceId")

                Log.w("MRGSCustomInterstitial", "${this@MRGSCustomInterstitial} onAdLoadFailed($listener) - $instanceId")
                // Error code 1 marks a failure reported by the SDK, while the setup failures
                // earlier in this method use 0.
                listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1, "Couldn't load interstitial.")
            }
        }

        interstitial.setLoadDelegate(loadDelegate)

        createAdsSettings(activity) { settings ->
            val waterfallId = waterfallIdManager.getOrCreate()

            settings.put("isrcInstanceId", instanceId)

            // The waterfall and ad unit keys are left out of the settings when their values are
            // null or empty.
            if (!waterfallId.isNullOrEmpty()) {
                settings.put("isrcWaterfallId", waterfallId)
            }

            val adUnit = adData.adUnitData["adUnit"]?.toString()
            if (!adUnit.isNullOrEmpty()) {
                settings.put("isrcAdUnit", adUnit)
            }

            Log.w("MRGSCustomInterstitial", "$this Start loading: instanceId - $instanceId, waterfallId - $waterfallId")
            interstitial.loadContent(settings)
        }
    }

    override fun showAd(adData: AdData, listener: InterstitialAdListener) {
        Log.w("MRGSCustomInterstitial", "showAd: $this, $listener")

        val interstitial = advertising
        if (interstitial == null) {
            Log.w("MRGSCustomInterstitial", "$this onAdShowFailed($listener) - $instanceId")

            listener.onAdShowFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal, "Couldn't show interstitial, cause advert is null.")
            return
        }

        // An advert that exists but has finished no load, or has already shown its content, is
        // rejected here.
        if (!interstitial.canShowContent()) {
            Log.w("MRGSCustomInterstitial", "$this onAdShowFailed($listener) - $instanceId")

            listener.onAdShowFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal, "Couldn't show interstitial, cause advert doesn't have content.")
            return
        }

        // Only the close event is forwarded from the SDK. The opened event is reported below,
        // before showContent is called.
        interstitial.setShowDelegate {
            Log.w("MRGSCustomInterstitial", "$this onAdClosed($listener) - $instanceId")
            listener.onAdClosed()
        }

        Log.w("MRGSCustomInterstitial", "$this onAdOpened($listener) - $instanceId")
        listener.onAdOpened()

        Log.w("MRGSCustomInterstitial", "$this show content: instanceId - $instanceId")
        interstitial.showContent()
    }

    override fun releaseMemory() {
        super.releaseMemory()

        Log.w("MRGSCustomInterstitial", "$this releaseMemory")

        // Returns early when loadAd never stored an advert, which also leaves the shared waterfall
        // id unchanged.
        val interstitial = advertising ?: return

        // The manager lives in the companion object, so this resets the waterfall id for every
        // interstitial instance.
        waterfallIdManager.reset()

        // The cached advert outlives this object, so the delegates are cleared to stop it from
        // calling this object's listeners.
        interstitial.setLoadDelegate(null)
        interstitial.setShowDelegate(null)
        interstitial.releaseMemory()
    }

    /**
     * A single WaterfallIdManager is shared by every MRGSCustomInterstitial.
     */
    private companion object {
        private val waterfallIdManager = WaterfallIdManager()
    }
}
