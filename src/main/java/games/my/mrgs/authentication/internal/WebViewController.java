/*
 * The contract for the logic behind a network's web-view dialog: its starting URL, which
 * navigations it takes over, how it saves state, and how it closes.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

/**
 * The logic of a network's dialog shown in a web view.
 */
public interface WebViewController {
    String getUrl();

    boolean shouldOverrideUrlLoading(String url);

    void saveStateToBundle(Bundle outState);

    void dismiss();
}
