/*
 * Builds the public agreement view from the backend's compliance answer. PIPA is checked before
 * GDPR, so an answer flagged for both reports PIPA, and one flagged for neither reports NONE.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRRegulation

/**
 * The agreement the backend's compliance answer calls for.
 */
class Agreement(private val compliance: ComplianceInfo) : MRGSGDPRAgreement {

    override fun getRegulation(): MRGSGDPRRegulation = when {
        compliance.isUnderPIPA -> MRGSGDPRRegulation.PIPA
        compliance.isUnderGDPR -> MRGSGDPRRegulation.GDPR
        else -> MRGSGDPRRegulation.NONE
    }

    override fun getVersion(): Int = compliance.agreementVersion

    override fun toString(): String = "Agreement(regulation=${getRegulation()}, version=${getVersion()})"
}
