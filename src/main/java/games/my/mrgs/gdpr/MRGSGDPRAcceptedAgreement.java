/*
 * Immutable record of what the player accepted. ComplianceCenter builds it from the stored values
 * each time it is asked, and ShowResult carries it to listeners. A version of -1 means nothing was
 * accepted yet. toString prints all three fields.
 */
package games.my.mrgs.gdpr;

/**
 * What the player accepted: the agreement version (-1 for none), the publisher and the
 * advertising choice.
 */
public final class MRGSGDPRAcceptedAgreement {
    private final int version;
    private final String publisher;
    private final boolean withAdvertising;

    public MRGSGDPRAcceptedAgreement(int version, String publisher, boolean withAdvertising) {
        this.version = version;
        this.publisher = publisher;
        this.withAdvertising = withAdvertising;
    }

    public int getVersion() {
        return version;
    }

    public String getPublisher() {
        return publisher;
    }

    public boolean isWithAdvertising() {
        return withAdvertising;
    }

    @Override
    public String toString() {
        return "MRGSGDPRAcceptedAgreement{version=" + version + ", publisher='" + publisher + "', withAdvertising=" + withAdvertising + "}";
    }
}
