/*
 * Builds MRGSError values with the billing's codes. It holds only constants and static factories,
 * and its private constructor keeps it from being instantiated.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/**
 * The billing's errors.
 */
public final class MRGSBillingError {
    public static final int UNKNOWN_PRODUCT = 2;
    public static final int VALIDATION_FAILED = 5;
    public static final int UNREACHABLE_SERVER = 6;
    public static final int UNKNOWN_USER = 7;
    /** Store errors carry the store's response code after this base. */
    public static final int GOOGLE_BASE = 1000;

    private MRGSBillingError() {
    }

    @SuppressWarnings("MethodNameSameAsClassName")
    public static MRGSError MRGSBillingError(int code, String text) {
        return new MRGSError(code, text);
    }

    public static MRGSError unknownProduct(String productId) {
        return new MRGSError(UNKNOWN_PRODUCT, "Unknown product: " + productId);
    }

    public static MRGSError unreachableServer(String message) {
        return new MRGSError(UNREACHABLE_SERVER, "Couldn't reach the validation server: " + message);
    }

    /**
     * The server said the purchase is not valid.
     */
    public static MRGSError validationFailed(String message) {
        return new MRGSError(VALIDATION_FAILED, "Purchase validation failed: " + message);
    }

    public static MRGSError unknownUser() {
        return new MRGSError(UNKNOWN_USER, "Couldn't start purchasing, cause: no current user id (MRGSUsers)");
    }

    /**
     * Adds the store's response code to GOOGLE_BASE, so a store code of 7 becomes error code 1007
     * and store codes stay apart from the small codes above.
     */
    public static MRGSError google(int billingResponseCode, String message) {
        return new MRGSError(GOOGLE_BASE + billingResponseCode, message);
    }
}
