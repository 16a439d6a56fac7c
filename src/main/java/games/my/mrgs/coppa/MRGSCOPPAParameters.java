/*
 * Read-only asset paths plus one writable flag, which CoppaImpl reads each time it builds the
 * dialog options.
 */
package games.my.mrgs.coppa;

/**
 * The pages of the COPPA flow in the app's assets, and whether a child waiting for a parent's
 * consent sees the restrict page.
 */
public interface MRGSCOPPAParameters {
    String getBirthdayFile();

    String getEmailFile();

    String getCheckFile();

    String getRestrictFile();

    boolean isRestrictEnabled();

    void setRestrictEnabled(boolean enabled);
}
