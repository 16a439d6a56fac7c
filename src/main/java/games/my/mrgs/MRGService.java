/*
 * Static facade over MRGServiceImpl. service starts it with the app's parameters and any module
 * parameters, getInstance returns it as this abstract type, and getAppContext exposes its context.
 * The other helpers read that context and check it for null.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGServiceImpl;

/**
 * The SDK's entry point: {@link #service(Context, MRGServiceParams)} starts it and its modules.
 */
public abstract class MRGService {

    public static MRGService getInstance() {
        return MRGServiceImpl.getInstance();
    }

    public static Context getAppContext() {
        return MRGServiceImpl.getInstance().getContext();
    }

    public static void service(Context context, MRGServiceParams params, MRGSModuleParams... modulesParams) {
        MRGServiceImpl.getInstance().start(context, params, modulesParams);
    }

    public abstract boolean isInitialized();

    public abstract Activity getCurrentActivity();

    public abstract boolean isAppActive();
}
