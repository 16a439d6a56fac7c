/*
 * Plain holder behind MRGSGDRPShowResult. With the JvmOverloads constructor, Java callers may pass
 * only the reason, which leaves the accepted agreement null.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDRPShowResult

class ShowResult @JvmOverloads constructor(
    private val reason: MRGSGDRPShowResult.Reason,
    private val acceptedAgreement: MRGSGDPRAcceptedAgreement? = null,
) : MRGSGDRPShowResult {
    override fun getReason(): MRGSGDRPShowResult.Reason = reason

    override fun getAcceptedAgreement(): MRGSGDPRAcceptedAgreement? = acceptedAgreement

    override fun toString(): String = "ShowResult(reason=$reason, acceptedAgreement=$acceptedAgreement)"
}
