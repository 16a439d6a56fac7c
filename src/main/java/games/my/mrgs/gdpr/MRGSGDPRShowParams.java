/*
 * Mutable settings for showing the agreement, read by the page chooser and the dialog. The three
 * file names are asset paths, chosen by show reason. Their default values double as the keys of
 * the table that swaps in the pages without the advertising choice, so a renamed default loses
 * that swap. copy makes a field-by-field copy: changing the copy leaves the source as it was, but
 * both share one localization object.
 */
package games.my.mrgs.gdpr;

import android.graphics.Color;

/**
 * How the agreement is shown: its asset files per reason, language, colour and links.
 */
public final class MRGSGDPRShowParams {
    /**
     * An empty name set here falls back to this default when the page is chosen; a null name is
     * kept and leads to no page at all.
     */
    private String initialAgreementFile = "mrgsgdpr/agreement.html";
    private String updateAgreementFile = "mrgsgdpr/agreement_update.html";
    private String publisherUpdateFile = "mrgsgdpr/agreement_publisher.html";
    private MRGSGDPRLocalization localization;
    private int backgroundColor = Color.WHITE;
    /**
     * When true, links from the page open in the in-app web view activity; otherwise they go to an
     * outside app through ACTION_VIEW.
     */
    private boolean externalLinksInWebViewAllowed;
    private boolean automaticCOPPAFlowEnabled;
    /**
     * With false, the chooser swaps a default page for its twin without the advertising choice.
     */
    private boolean withAdvertising = true;

    public MRGSGDPRShowParams copy() {
        final MRGSGDPRShowParams copy = new MRGSGDPRShowParams();
        copy.initialAgreementFile = initialAgreementFile;
        copy.updateAgreementFile = updateAgreementFile;
        copy.publisherUpdateFile = publisherUpdateFile;
        // The same localization object is shared; its JSON is not copied.
        copy.localization = localization;
        copy.backgroundColor = backgroundColor;
        copy.externalLinksInWebViewAllowed = externalLinksInWebViewAllowed;
        copy.automaticCOPPAFlowEnabled = automaticCOPPAFlowEnabled;
        copy.withAdvertising = withAdvertising;
        return copy;
    }

    public String getInitialAgreementFile() {
        return initialAgreementFile;
    }

    public void setInitialAgreementFile(String initialAgreementFile) {
        this.initialAgreementFile = initialAgreementFile;
    }

    public String getUpdateAgreementFile() {
        return updateAgreementFile;
    }

    public void setUpdateAgreementFile(String updateAgreementFile) {
        this.updateAgreementFile = updateAgreementFile;
    }

    public String getPublisherUpdateFile() {
        return publisherUpdateFile;
    }

    public void setPublisherUpdateFile(String publisherUpdateFile) {
        this.publisherUpdateFile = publisherUpdateFile;
    }

    public MRGSGDPRLocalization getLocalization() {
        return localization;
    }

    public void setLocalization(MRGSGDPRLocalization localization) {
        this.localization = localization;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Takes channels from 0 to 1 and scales them to 0..255 with rounding, e.g. red 0.5 gives
     * Math.round(127.5) = 128. Values outside 0..1 are not clamped here.
     */
    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        backgroundColor = Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    /**
     * Takes channels from 0 to 255 and always sets full opacity, so an alpha set through the float
     * overload is replaced.
     */
    public void setBackgroundColor(int red, int green, int blue) {
        backgroundColor = Color.rgb(red, green, blue);
    }

    public boolean isExternalLinksInWebViewAllowed() {
        return externalLinksInWebViewAllowed;
    }

    /**
     * Read back through isExternalLinksInWebViewAllowed.
     */
    public void setUseWebViewForExternalLinks(boolean value) {
        externalLinksInWebViewAllowed = value;
    }

    public boolean isAutomaticCOPPAFlowEnabled() {
        return automaticCOPPAFlowEnabled;
    }

    public void setAutomaticCOPPAFlowEnabled(boolean value) {
        automaticCOPPAFlowEnabled = value;
    }

    /**
     * Whether the page asks for the advertising choice.
     */
    public boolean isWithAdvertising() {
        return withAdvertising;
    }

    public void withAdvertising(boolean value) {
        withAdvertising = value;
    }
}
