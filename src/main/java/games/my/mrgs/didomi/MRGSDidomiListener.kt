/*
 * Takes no arguments, so the status itself has to be queried once this fires.
 */
package games.my.mrgs.didomi

/**
 * Told when the user's consent status is known: on ready, when consent is not required or already
 * given, and on every consent change.
 */
interface MRGSDidomiListener {
    fun onReceiveConsentStatus()
}
