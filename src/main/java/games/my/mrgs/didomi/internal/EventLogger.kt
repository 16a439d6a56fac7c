/*
 * Registered as an SDK listener, it writes a debug line for each ready, consent change and error
 * event. onStart waits for readiness, then logs whether consent is required, whether status must
 * still be collected, and whether the agreement is accepted.
 */
package games.my.mrgs.didomi.internal

import games.my.mrgs.MRGSLog
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.ErrorEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent

/**
 * Logs Didomi's events and, as the app starts, the consent status.
 */
internal class EventLogger(private val didomi: Didomi) : EventListener() {

    override fun ready(event: ReadyEvent) = MRGSLog.d("MRGSDidomi: ready")

    override fun consentChanged(event: ConsentChangedEvent) = MRGSLog.d("MRGSDidomi: consent changed")

    override fun error(event: ErrorEvent) = MRGSLog.d("MRGSDidomi: error: ${event.errorMessage}")

    fun onStart() {
        didomi.onSafeReady {
            MRGSLog.d(
                "MRGSDidomi: app started, consent required: ${didomi.isConsentRequired}, " +
                    "to collect: ${didomi.shouldUserStatusBeCollected()}, accepted: ${hasAcceptedAgreement(didomi)}"
            )
        }
    }
}
