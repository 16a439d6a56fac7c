/*
 * Wraps an ironSource ImpressionData as MediationImpressionData, copying most fields directly
 * while fixing the mediation network name and the currency to constants.
 */
package com.ironsource.adapters.custom.apptimism.internal

import com.apptimism.internal.mediation.MediationImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionData

internal class AdRevenue(impressionData: ImpressionData) : MediationImpressionData {
    override val monetizationNetwork = impressionData.adNetwork
    override val mediationNetwork = "ironsource"
    override val revenue = impressionData.revenue
    override val currency = "USD"
    override val precision = impressionData.precision
    override val country = impressionData.country
    override val instanceId = impressionData.instanceId
    override val adUnitName = impressionData.instanceName
    override val adUnit = impressionData.adUnit
    override val placement = impressionData.placement
    override val auctionId = impressionData.auctionId
    /**
     * Missing segment name, lifetime revenue or AB value become empty strings, so all three keys
     * are always present; lifetime revenue is converted to its string form.
     */
    override val additionalData = mapOf(
        "segment_name" to (impressionData.segmentName ?: ""),
        "lifetime_revenue" to (impressionData.lifetimeRevenue?.toString() ?: ""),
        "ab" to (impressionData.ab ?: "")
    )
}
