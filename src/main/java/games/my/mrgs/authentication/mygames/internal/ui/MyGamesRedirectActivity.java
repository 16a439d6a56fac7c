/*
 * Receives the browser's redirect with no screen of its own: it hands the intent's data URL to
 * MyGamesLoginController.onRedirect and finishes at once.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the login's redirect from the browser's Custom Tab.
 */
public class MyGamesRedirectActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            MyGamesLoginController.onRedirect(getIntent().getData().toString());
        }
        // The activity finishes whether or not the URL belonged to a waiting login.
        finish();
    }
}
