/*
 * Lists each module's display name and the fully qualified class that implements it, so a module
 * can be found from a string alone. GDPR, for instance, points to MRGSGDPRModule, whose getName
 * returns the moduleName given here.
 */
package games.my.mrgs.internal;

/**
 * The modules the service looks for, in start order; a module whose class is absent is skipped.
 */
public enum MRGSModules {
    BILLING("MRGSBilling", "games.my.mrgs.billing.MRGSBillingModule"),
    ADVERTISING("MRGSAdvertising", "games.my.mrgs.advertising.internal.MRGSAdvertisingModule"),
    IRON_SOURCE("MRGSIronSource", "games.my.mrgs.ironsource.internal.MRGSIronSourceModule"),
    AUTHENTICATION_FB("MRGSAuthenticationFacebook", "games.my.mrgs.authentication.facebook.internal.MRGSFacebookAuthenticationModule"),
    AUTHENTICATION_GOOGLE_PLAY_GAMES("MRGSAuthenticationGooglePlay", "games.my.mrgs.authentication.google.play.internal.MRGSGooglePlayGameModule"),
    AUTHENTICATION_MY_GAMES("MRGSAuthenticationMyGames", "games.my.mrgs.authentication.internal.MRGSMyGamesModule"),
    GDPR("MRGSGDPR", "games.my.mrgs.gdpr.internal.MRGSGDPRModule"),
    DIDOMI("MRGSDidomi", "games.my.mrgs.didomi.internal.MRGSDidomiModule");

    /**
     * Returned by a module's getName, as MRGSGDPRModule does.
     */
    public final String moduleName;
    /**
     * Must be the exact binary class name, since it is looked up as a string.
     */
    public final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
