package games.my.mrgs.internal;

import android.app.Activity;

/**
 * A module that hears the app's lifecycle from the service.
 */
public abstract class MRGSLifecycleModule implements MRGSModule {

    /**
     * Every activity start.
     */
    public void onStart(Activity activity) {
    }

    /**
     * The app came to the foreground.
     */
    public void onAppStart(Activity activity) {
    }

    /**
     * The app went to the background.
     */
    public void onAppStop(Activity activity) {
    }
}
