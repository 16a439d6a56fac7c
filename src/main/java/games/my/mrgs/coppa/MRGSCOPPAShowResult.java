/*
 * Immutable holder of one Reason.
 */
package games.my.mrgs.coppa;

/**
 * How the COPPA flow ended, or why it was not needed.
 */
public final class MRGSCOPPAShowResult {
    private final Reason reason;

    public MRGSCOPPAShowResult(Reason reason) {
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "MRGSCOPPAShowResult{reason=" + reason + "}";
    }

    public enum Reason {
        /**
         * In CoppaImpl, UNKNOWN goes with a decision to show the dialog or with missing storage;
         * every other value names the check that made the dialog unnecessary.
         */
        UNKNOWN, USER_OVERAGED, NO_AGREEMENT_UPDATES, AGREEMENT_ACCEPTED, OUTSIDE_SCOPE_COPPA
    }
}
