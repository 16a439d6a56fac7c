/*
 * Lets privacy code check whether an SDK is present and switch its data sharing on or off.
 */
package games.my.mrgs.ccpa.internal.privacy;

/**
 * The privacy switch of one ad or analytics SDK.
 */
public interface PrivacyLibrary {
    boolean isLibraryExists();

    void allowShareData();

    void preventShareData();
}
