/*
 * Receives the outcome of a browser login: the parsed Token on success, or an MRGSError.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.data;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;

public interface FacebookLogin {
    void onSuccess(Token token);

    void onError(MRGSError error);
}
