/*
 * An immutable bundle, made with a builder, that holds the page asset paths, the restrict switch
 * and two sets of texts. Its fields are package-private, so the dialog in this package reads them
 * directly. No setter checks its value, and any field left unset stays null or false.
 */
package games.my.mrgs.coppa.internal.ui;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.UiLocalization;

/**
 * What the COPPA dialog shows: its pages and texts.
 */
public final class CoppaOptions {
    final String appId;
    /**
     * Asset paths opened through the activity's assets. birthdayFile is the first page unless
     * pending e-mails are saved; in that case checkFile opens first.
     */
    final String birthdayFile;
    final String emailFile;
    final String checkFile;
    /**
     * Shown after a check that finds no accepted e-mail while some are still pending, and only
     * when restrictEnabled is true; otherwise the check page stays.
     */
    final String restrictFile;
    final boolean restrictEnabled;
    /**
     * May be null: the dialog then replaces every $KEY$ mark with an empty string.
     */
    final Localization htmlLocalization;
    /**
     * Supplies the messages put into the $MESSAGE$ slot, such as the sending, checking, cooldown
     * and error texts.
     */
    final UiLocalization uiLocalization;

    private CoppaOptions(Builder builder) {
        appId = builder.appId;
        birthdayFile = builder.birthdayFile;
        emailFile = builder.emailFile;
        checkFile = builder.checkFile;
        restrictFile = builder.restrictFile;
        restrictEnabled = builder.restrictEnabled;
        htmlLocalization = builder.htmlLocalization;
        uiLocalization = builder.uiLocalization;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String appId;
        private String birthdayFile;
        private String emailFile;
        private String checkFile;
        private String restrictFile;
        private boolean restrictEnabled;
        private Localization htmlLocalization;
        private UiLocalization uiLocalization;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setBirthdayFile(String birthdayFile) {
            this.birthdayFile = birthdayFile;
            return this;
        }

        public Builder setEmailFile(String emailFile) {
            this.emailFile = emailFile;
            return this;
        }

        public Builder setCheckFile(String checkFile) {
            this.checkFile = checkFile;
            return this;
        }

        public Builder setRestrictFile(String restrictFile) {
            this.restrictFile = restrictFile;
            return this;
        }

        public Builder setRestrictEnabled(boolean restrictEnabled) {
            this.restrictEnabled = restrictEnabled;
            return this;
        }

        public Builder setHtmlLocalization(Localization htmlLocalization) {
            this.htmlLocalization = htmlLocalization;
            return this;
        }

        public Builder setUiLocalization(UiLocalization uiLocalization) {
            this.uiLocalization = uiLocalization;
            return this;
        }

        /**
         * build copies the builder's current values into a new instance, so later setter calls do
         * not change options already built, and one builder can produce several of them.
         */
        public CoppaOptions build() {
            return new CoppaOptions(this);
        }
    }
}
