/*
 * Opens a named preferences file in private mode; each caller passes its own name, which keeps
 * modules' keys apart.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class MRGSSharedPreferences {
    private MRGSSharedPreferences() {
    }

    /**
     * The app's private preferences file of that name.
     */
    public static SharedPreferences newInstance(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
