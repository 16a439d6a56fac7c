/*
 * Which privacy regulation applies; NONE when the answer names neither.
 */
package games.my.mrgs.gdpr;

public enum MRGSGDPRRegulation {
    NONE, GDPR, PIPA
}
