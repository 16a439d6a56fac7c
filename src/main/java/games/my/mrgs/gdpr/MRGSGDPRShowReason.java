/*
 * Why the agreement is shown, which picks its page; NONE shows nothing.
 */
package games.my.mrgs.gdpr;

public enum MRGSGDPRShowReason {
    NONE, INITIAL, VERSION_UPDATE, PUBLISHER_UPDATE
}
