/*
 * Public entry point for the CCPA sharing preference. It holds a lazily created singleton whose
 * concrete MRGSCCPAImpl is built from an Activity, plus the two preference codes and a source-only
 * annotation that limits int arguments to those codes. Call getInstance(Activity) once before the
 * no-argument getInstance returns anything other than null.
 */
package games.my.mrgs.ccpa;

import android.app.Activity;

import androidx.annotation.IntDef;

import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class MRGSCCPA {

    public static final int USER_PREFERENCE_SHARE = 0;

    public static final int USER_PREFERENCE_NOT_SHARING = 1;

    private static volatile MRGSCCPA sInstance = null;

    public static MRGSCCPA getInstance() {
        return sInstance;
    }

    /**
     * Double-checked locking on the volatile field: the first call with an activity builds the
     * instance, and later calls return it and ignore their argument.
     */
    public static MRGSCCPA getInstance(Activity activity) {
        if (null == sInstance) {
            synchronized (MRGSCCPA.class) {
                if (null == sInstance) {
                    sInstance = new MRGSCCPAImpl(activity);
                }
            }
        }
        return sInstance;
    }

    public abstract int getCCPAUserPreference();

    /**
     * Whether the user is under CCPA regulations.
     */
    public abstract boolean isUnderCCPA();

    public abstract void setCCPAUserPreference(@CCPAPreference int users);

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({USER_PREFERENCE_SHARE, USER_PREFERENCE_NOT_SHARING})
    public @interface CCPAPreference {
    }
}
