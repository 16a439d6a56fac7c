/*
 * Error type for the two ways the COPPA flow can fail to start. The private constructor limits
 * instances to the two factories, and each factory pairs a fixed code with its message.
 */
package games.my.mrgs.coppa;

import games.my.mrgs.MRGSError;

/**
 * Why the COPPA flow could not run.
 */
public final class MRGSCOPPAException extends MRGSError {
    public static final int ACTIVITY_NOT_FOUND = 1;
    public static final int APP_ID_NOT_SET = 2;

    private MRGSCOPPAException(int code, String text) {
        super(code, text);
    }

    public static MRGSCOPPAException activityNotFound() {
        return new MRGSCOPPAException(ACTIVITY_NOT_FOUND, "Activity cannot be null");
    }

    public static MRGSCOPPAException appIdNotSet() {
        return new MRGSCOPPAException(APP_ID_NOT_SET, "AppId and secret must be set by setUp");
    }
}
