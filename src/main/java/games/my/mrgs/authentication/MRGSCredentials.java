/*
 * Result of a successful login: the user id, the profile and the access token together.
 */
package games.my.mrgs.authentication;

/**
 * What a login gives: the user and the access token.
 */
public interface MRGSCredentials {
    String getUserId();

    MRGSUser getUser();

    MRGSAccessToken getAccessToken();
}
