/*
 * Starts the MRGS SDK once, using an "appId:appSecret" credential taken from the mediation
 * application settings, and hands out MRGS advert objects to the ad-format classes. The
 * appSettings field has to be filled in before init runs; MRGSCustomInterstitial does this in its
 * constructor. Init reports failures through the listener with code 1002 for bad or missing
 * settings and 1000 when the SDK throws. Interstitial adverts are cached per instance id, while
 * rewarded adverts are created fresh on each call. Load-while-show support is taken from the
 * latest MRGS remote config.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context
import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.MRGSAdvertisingFactory
import games.my.mrgs.internal.config.MRGSRemoteConfig
import org.json.JSONObject

class MRGSCustomAdapter : BaseAdapter() {

    /**
     * Copied into the service params only during init, so a value set after the SDK has started
     * has no effect on it.
     */
    private var isDebuggable = false
    /**
     * Assigned by the ad-format classes from their network settings. Init fails with 1002 while it
     * is still null.
     */
    internal var appSettings: JSONObject? = null

    /**
     * One advert per interstitial instance id. Each is created on first request and kept for as
     * long as this adapter lives.
     */
    private val interstitialAdvert = mutableMapOf<String, MRGSAdvert>()

    override fun init(
        adData: AdData,
        context: Context,
        initializationListener: NetworkInitializationListener?
    ) {

        // This first check runs without the lock so that repeat calls after a successful start
        // return at once.
        val isMRGServiceInitialized = MRGService.getInstance().isInitialized

        if (isMRGServiceInitialized) {
            initializationListener?.onInitSuccess()

        } else {
            synchronized(this) {

                // Checked again under the lock, so two calls racing past the first check do not
                // both call MRGService.service.
                if (MRGService.getInstance().isInitialized) {
                    initializationListener?.onInitSuccess()
                    return
                }

                val appSettings = appSettings ?: run {
                    initializationListener?.onInitFailed(1002, "applicationSettings is null.")
                    return
                }

                // The settings hold the app secret, so only their keys are logged
                IronLog.INTERNAL.verbose("MRGSCustomAdapter#init with appSettings: ${appSettings.keys().asSequence().toList()}")

                // Expected format is "appId:appSecret". An absent key reads as empty.
                val appKey = appSettings.optString("mrgs")

                if (appKey.isEmpty()) {
                    initializationListener?.onInitFailed(1002, "credentials is empty.")
                    return
                }

                val separatorIndex = appKey.indexOf(":")
                // A result of -1 means there is no colon, and 0 means the appId would be empty;
                // both are rejected. For "abc:xyz" the index is 3, which gives appId "abc" and
                // appSecret "xyz".
                if (separatorIndex <= 0) {
                    initializationListener?.onInitFailed(1002, "credential doesn't have \":\"")
                    return
                }

                val appId = appKey.substring(0, separatorIndex)
                val appSecret = appKey.substring(separatorIndex + 1)

                // Rejects a credential with a trailing colon, such as "abc:", where everything
                // after the colon is empty.
                if (appId.isEmpty() || appSecret.isEmpty()) {
                    initializationListener?.onInitFailed(1002, "credential doesn't have appId or appSecret.")
                    return
                }

                // Any exception thrown while building the params or starting the service becomes
                // failure code 1000.
                try {
                    val params = MRGServiceParams.init(
                        appId,
                        appSecret,
                        tryGuessPlatform(context)
                    )
                    params.debuggable = isDebuggable

                    MRGService.service(context, params)

                    initializationListener?.onInitSuccess()

                } catch (e: Exception) {
                    initializationListener?.onInitFailed(1000, "Couldn't initialize MRGS SDK: $e")
                }
            }
        }
    }

    override fun getLoadWhileShowSupportedState(networkSettings: NetworkSettings): LoadWhileShowSupportState {
        // When no remote config has been loaded yet, or the flag is false, the result is NONE.
        val mrgsAdapterConfig = MRGSRemoteConfig.getInstance().latestConfig?.ironSourceAdapterConfig
        if (mrgsAdapterConfig != null && mrgsAdapterConfig.isLoadWhileShow) {
            return LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK
        }

        return LoadWhileShowSupportState.NONE
    }

    override fun setAdapterDebug(isDebuggable: Boolean) {
        this.isDebuggable = isDebuggable
    }

    override fun getNetworkSDKVersion(): String = "6.17.3"

    override fun getAdapterVersion(): String = "6.17.3"

    /**
     * The first request for an id creates the advert and later requests return the same object.
     * Any exception is logged and returns null.
     */
    fun getInterstitialAdvert(instanceId: String): MRGSAdvert? {
        try {
            if (!interstitialAdvert.containsKey(instanceId)) {
                synchronized(interstitialAdvert) {
                    if (!interstitialAdvert.containsKey(instanceId)) {
                        val advert = MRGSAdvertisingFactory.createMRGSAdvertising(true)
                        interstitialAdvert[instanceId] = advert
                    }
                }
            }
            return interstitialAdvert[instanceId]
        } catch (e: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getInterstitialAdvert failed: $e")
        }
        return null
    }

    fun getRewardedVideoAdvert(): MRGSAdvert? {
        try {
            // Not cached, so every rewarded request gets a new advert.
            return MRGSAdvertisingFactory.createMRGSAdvertising(true)
        } catch (e: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getRewardedVideoAdvert failed: $e")
        }
        return null
    }

    /**
     * Chooses the store platform from the installer package. A null installer, as with sideloaded
     * apps, or an unknown one falls back to ANDROID.
     */
    private fun tryGuessPlatform(context: Context): MRGSPlatform? {
        val packageName = context.packageName
        val packageManager = context.packageManager
        val installer = packageManager.getInstallerPackageName(packageName)
        return when (installer) {
            "com.amazon.venezia" -> MRGSPlatform.AMAZON
            "com.huawei.appmarket" -> MRGSPlatform.HUAWEI
            "com.sec.android.app.samsungapps" -> MRGSPlatform.SAMSUNG
            else -> MRGSPlatform.ANDROID
        }
    }
}
