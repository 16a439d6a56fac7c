/*
 * Start parameters for the service. The id, secret and platform are fixed when init creates the
 * object. Debug mode and the two billing options are set afterwards and start as false, null and
 * 0.
 */
package games.my.mrgs;

/**
 * What the app starts the service with: its id and secret on the SDK's backend and its store.
 */
public final class MRGServiceParams {
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;
    private boolean debuggable;
    private String billingSubstitution;
    private int billingVersionAtFirstRun;

    private MRGServiceParams(String appId, String appSecret, MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    public static MRGServiceParams init(String appId, String appSecret, MRGSPlatform platform) {
        // A null platform becomes ANDROID, so getPlatform never returns null.
        return new MRGServiceParams(appId, appSecret, platform != null ? platform : MRGSPlatform.ANDROID);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MRGSPlatform getPlatform() {
        return platform;
    }

    public boolean getDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    /**
     * "my-games" makes the MyGames billing the default one.
     */
    public String getBillingSubstitution() {
        return billingSubstitution;
    }

    public void setBillingSubstitution(String billingSubstitution) {
        this.billingSubstitution = billingSubstitution;
    }

    /**
     * The billing version the app used when it first ran; 2 means the new billing.
     */
    public int getBillingVersionAtFirstRun() {
        return billingVersionAtFirstRun;
    }

    public void setBillingVersionAtFirstRun(int billingVersionAtFirstRun) {
        this.billingVersionAtFirstRun = billingVersionAtFirstRun;
    }
}
