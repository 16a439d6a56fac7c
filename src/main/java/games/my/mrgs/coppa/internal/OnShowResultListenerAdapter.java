/*
 * Turns the two-method show listener into one callback that takes a result and an error together.
 * On each call exactly one of the two is non-null.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

final class OnShowResultListenerAdapter implements MRGSCOPPA.OnShowResultListener {
    private final MRGSCOPPA.OnShowResultCallback callback;

    OnShowResultListenerAdapter(MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(MRGSCOPPAShowResult result) {
        callback.onResult(result, null);
    }

    @Override
    public void onError(MRGSError error) {
        callback.onResult(null, error);
    }
}
