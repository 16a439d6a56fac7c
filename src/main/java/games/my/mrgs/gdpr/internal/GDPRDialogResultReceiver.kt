/*
 * Called once per dialog: with the page's choice on acceptance, or with false and false on cancel.
 */
package games.my.mrgs.gdpr.internal

/**
 * Hears how the player left the agreement dialog.
 */
abstract class GDPRDialogResultReceiver {
    abstract fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean)
}
