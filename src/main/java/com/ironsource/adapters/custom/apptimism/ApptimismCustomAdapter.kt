/*
 * Starts the Apptimism SDK from settings given before init, then forwards the mediation's
 * impressions to it. setAppSettings has to be called before init, or init fails with code 1002.
 * Once the SDK has started, a listener wraps every impression the mediation reports in AdRevenue
 * and passes it on. Log lines go to the mediation's verbose adapter log, prefixed with a tag.
 */
package com.ironsource.adapters.custom.apptimism

import android.content.Context
import com.apptimism.Apptimism
import com.apptimism.ads.AptError
import com.ironsource.adapters.custom.apptimism.internal.AdRevenue
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronLog
import org.json.JSONObject

/**
 * The Apptimism network for the mediation: it starts the Apptimism SDK with the app key of the
 * app settings and hands it the mediation's impressions.
 */
class ApptimismCustomAdapter : BaseAdapter() {
    private var appSettings: JSONObject? = null

    fun setAppSettings(appSettings: JSONObject?) {
        this.appSettings = appSettings
    }

    override fun init(adData: AdData, context: Context, initializationListener: NetworkInitializationListener?) {
        // optString gives an empty string for a missing key, and orEmpty covers settings that were
        // never set, so both cases reach the failure branch below.
        val appKey = appSettings?.optString("appKey").orEmpty()
        if (appKey.isEmpty()) {
            log("AptCustomAdapter", "Couldn't initialize, cause appKey is null or empty.")
            initializationListener?.onInitFailed(1002, "appKey is null or empty.")
            return
        }
        Apptimism.init(context, appKey)
        // The listener is registered only after Apptimism.init, so trackImpression never runs
        // before the SDK has started.
        IronSource.addImpressionDataListener { impressionData -> Apptimism.trackImpression(AdRevenue(impressionData)) }
        initializationListener?.onInitSuccess()
    }

    override fun getNetworkSDKVersion(): String = "6.17.3"

    override fun getAdapterVersion(): String = "6.17.3"

    fun log(tag: String, message: String) {
        IronLog.ADAPTER_API.verbose("$tag: $message")
    }

    fun log(tag: String, message: String, error: AptError) {
        // The error's code and message are added to the text. For example, "load failed" with code
        // 3 and message "timeout" becomes "load failed, error 3: timeout".
        log(tag, "$message, error ${error.code}: ${error.message}")
    }
}
