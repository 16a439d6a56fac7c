/*
 * Implemented by ShowResult; a listener reads the reason first, and the accepted agreement only
 * when the reason is an acceptance.
 */
package games.my.mrgs.gdpr;

/**
 * How showing the agreement ended.
 */
public interface MRGSGDRPShowResult {
    Reason getReason();

    /**
     * The accepted agreement when the player accepted it now, else null.
     */
    MRGSGDPRAcceptedAgreement getAcceptedAgreement();

    enum Reason {
        NO_AGREEMENT_UPDATES, NOT_COMPLIANT, AGREEMENT_ACCEPTED
    }
}
