/*
 * Reads a server compliance JSON object once, in the constructor, into read-only fields: location,
 * which privacy regimes apply, the agreement version and time, and a publisher with its own
 * agreement version. The raw JSON stays in originalJson, which VersionHandler stores and later
 * parses again through this same constructor.
 */
package games.my.mrgs.gdpr.internal

import org.json.JSONObject

class ComplianceInfo(val originalJson: JSONObject) {

    val country: String
    val city: String

    val isUnderGDPR: Boolean
    val isUnderPIPA: Boolean
    val isUnderCCPA: Boolean
    val isUnderCOPPA: Boolean

    val agreementVersion: Int
    val agreementTime: Long

    val publisher: String
    val publisherAgreementVersion: Int

    init {
        country     = originalJson.optString("country")
        city        = originalJson.optString("city")
        // Each regime flag is true for any value above zero, so "showGDPR": 2 gives true, while a
        // missing key or 0 gives false.
        isUnderGDPR = originalJson.optInt("showGDPR", 0) > 0
        isUnderPIPA = originalJson.optInt("showPIPA", 0) > 0
        isUnderCCPA = originalJson.optInt("showCCPA", 0) > 0
        isUnderCOPPA = originalJson.optInt("showCOPPA", 0) > 0
        agreementVersion = originalJson.optInt("gdprVersion", 1)
        agreementTime = originalJson.optLong("gdprTime", 0L)
        publisher = originalJson.optString("newPublisher")
        publisherAgreementVersion = originalJson.optInt("changingGdprVersion", 0)
    }

    override fun toString(): String {
        return "ComplianceInfo(country=$country, city=$city, " +
            "isUnderGDPR=$isUnderGDPR, isUnderPIPA=$isUnderPIPA, isUnderCCPA=$isUnderCCPA, isUnderCOPPA=$isUnderCOPPA, " +
            "agreementVersion=$agreementVersion, agreementTime=$agreementTime, " +
            "publisher='$publisher', publisherAgreementVersion=$publisherAgreementVersion)"
    }


}
