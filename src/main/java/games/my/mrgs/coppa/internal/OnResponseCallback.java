/*
 * Delivers an asynchronous outcome as either a typed result or an MRGSError.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.MRGSError;

public interface OnResponseCallback<T> {
    void onSuccess(T result);

    void onFailure(MRGSError error);
}
