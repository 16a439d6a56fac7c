// Part of the Apptimism stand-in (see com/apptimism/Apptimism.kt).
package com.apptimism.internal.mediation

interface MediationImpressionData {
    val monetizationNetwork: String?
    val mediationNetwork: String?
    val revenue: Double?
    val currency: String?
    val precision: String?
    val country: String?
    val instanceId: String?
    val adUnitName: String?
    val adUnit: String?
    val placement: String?
    val auctionId: String?
    val additionalData: Map<String, String>
}
