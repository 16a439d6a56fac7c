/*
 * Factory methods that build MRGSError values for authentication failures, each pairing an
 * MRGSAuthenticationError code with its stock description or a custom message. Some codes are
 * shared: activityNotAttached uses API_ERROR like apiError, and timeoutError uses NO_CONNECTION
 * like noInternetConnection, so callers can tell these apart only by the message.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

public class AuthErrors {

    public static MRGSError activityNotAttached() {
        return new MRGSError(MRGSAuthenticationError.API_ERROR.code, "Activity is not attached.");
    }

    public static MRGSError apiError(String apiError) {
        // A null message becomes an empty string, so the error always carries a non-null text.
        return new MRGSError(MRGSAuthenticationError.API_ERROR.code, apiError != null ? apiError : "");
    }

    public static MRGSError browserNotFound() {
        return new MRGSError(MRGSAuthenticationError.BROWSER_NOT_FOUND.code, MRGSAuthenticationError.BROWSER_NOT_FOUND.description);
    }

    public static MRGSError canceled() {
        return new MRGSError(MRGSAuthenticationError.USER_CANCELED.code, MRGSAuthenticationError.USER_CANCELED.description);
    }

    public static MRGSError noInternetConnection() {
        return new MRGSError(MRGSAuthenticationError.NO_CONNECTION.code, MRGSAuthenticationError.NO_CONNECTION.description);
    }

    public static MRGSError notLoggedIn() {
        return new MRGSError(MRGSAuthenticationError.NOT_LOGGED_IN.code, MRGSAuthenticationError.NOT_LOGGED_IN.description);
    }

    /**
     * The caller's description is used as given.
     */
    public static MRGSError notSupported(String description) {
        return new MRGSError(MRGSAuthenticationError.NOT_AVAILABLE.code, description);
    }

    public static MRGSError timeoutError() {
        return new MRGSError(MRGSAuthenticationError.NO_CONNECTION.code, "Timeout error.");
    }
}
