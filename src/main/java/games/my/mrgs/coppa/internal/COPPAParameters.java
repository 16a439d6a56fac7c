/*
 * Default parameters: fixed asset paths under coppa/ and a restrict flag that starts false.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.coppa.MRGSCOPPAParameters;

final class COPPAParameters implements MRGSCOPPAParameters {
    /**
     * Volatile so that a change made on one thread is seen by the thread that later builds the
     * dialog options.
     */
    private volatile boolean restrictEnabled;

    @Override
    public String getBirthdayFile() {
        return "coppa/birthday.html";
    }

    @Override
    public String getEmailFile() {
        return "coppa/email.html";
    }

    @Override
    public String getCheckFile() {
        return "coppa/check.html";
    }

    @Override
    public String getRestrictFile() {
        return "coppa/restrict.html";
    }

    @Override
    public boolean isRestrictEnabled() {
        return restrictEnabled;
    }

    @Override
    public void setRestrictEnabled(boolean enabled) {
        restrictEnabled = enabled;
    }
}
