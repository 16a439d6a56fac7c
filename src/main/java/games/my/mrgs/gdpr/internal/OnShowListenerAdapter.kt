/*
 * Lets a legacy delegate receive the newer show results. An acceptance result is reduced to its
 * advertising flag, and an error is passed on without its details.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDRPShowResult

/**
 * Hands the show results to a legacy delegate.
 */
@Suppress("DEPRECATION")
class OnShowListenerAdapter(private val delegate: MRGSGDPR.MRGSGDPRDelegate) : MRGSGDPR.OnShowListener {
    override fun onAgreementAccepted(result: MRGSGDRPShowResult) {
        // A result without an accepted agreement reports no advertising.
        delegate.userHasAcceptedGDPR(result.acceptedAgreement?.isWithAdvertising ?: false)
    }

    override fun onAgreementError(error: MRGSError) {
        delegate.errorShowingAgreement()
    }
}
