/*
 * Turns Didomi readiness and consent changes into one onReceiveConsentStatus call on the wrapped
 * listener: every consent change fires it, while readiness fires it only when consent is not
 * required or the agreement is already accepted.
 */
package games.my.mrgs.didomi.internal

import games.my.mrgs.didomi.MRGSDidomiListener
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent

internal class ThirdPartyLibraryInitializerAdapter(private val didomi: Didomi, private val listener: MRGSDidomiListener) : EventListener(), MRGSDidomiListener {
    override fun consentChanged(event: ConsentChangedEvent) {
        onReceiveConsentStatus()
    }

    override fun ready(event: ReadyEvent) {
        if (!didomi.isConsentRequired || hasAcceptedAgreement(didomi)) {
            onReceiveConsentStatus()
        }
    }

    override fun onReceiveConsentStatus() {
        listener.onReceiveConsentStatus()
    }
}
