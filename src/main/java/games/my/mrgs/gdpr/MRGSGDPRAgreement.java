/*
 * Read-only view of the agreement in force: its regulation and version number.
 */
package games.my.mrgs.gdpr;

/**
 * The agreement the player is asked to accept.
 */
public interface MRGSGDPRAgreement {
    MRGSGDPRRegulation getRegulation();

    int getVersion();
}
