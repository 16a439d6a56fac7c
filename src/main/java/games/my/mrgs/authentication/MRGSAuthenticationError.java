/*
 * Fixed set of sign-in failures, each with a numeric code from 1 to 6 and an English default text.
 * Callers read code and description directly as public final fields.
 */
package games.my.mrgs.authentication;

/**
 * The sign-in errors: their codes and default texts.
 */
public enum MRGSAuthenticationError {
    API_ERROR(1, "API error."),
    BROWSER_NOT_FOUND(2, "No browser to open the login page."),
    USER_CANCELED(3, "User canceled."),
    NO_CONNECTION(4, "No internet connection."),
    NOT_LOGGED_IN(5, "User is not logged in."),
    NOT_AVAILABLE(6, "Not available.");

    public final int code;
    public final String description;

    MRGSAuthenticationError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
