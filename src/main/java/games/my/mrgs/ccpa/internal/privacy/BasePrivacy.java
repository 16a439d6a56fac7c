/*
 * Shared base for the SDK adapters. It keeps the activity, detects whether an SDK is on the
 * classpath by reflection on the class name the subclass returns, and formats verbose log lines
 * under the MRGSGDPR tag. Subclasses pass true to the log helpers when enabling sharing and false
 * when disabling it.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

abstract class BasePrivacy implements PrivacyLibrary {

    protected static final String OPT_IN = "1YN-";
    protected static final String OPT_OUT = "1YY-";

    @NonNull
    protected Activity activity;

    BasePrivacy(Activity activity) {
        this.activity = activity;
    }

    @NonNull
    abstract String getLibraryName();

    /**
     * Final, so every adapter's presence check goes only through getLibraryName.
     */
    @Override
    public final boolean isLibraryExists() {
        return MRGSReflection.isClassExists(getLibraryName());
    }

    protected void logFailedCall(boolean shareEnabled, @NonNull Throwable e) {
        Log.v("MRGSGDPR", String.format("<ERROR> Failed to %s CCPA sharing for SDK - %s cause: \n %s",
                shareEnabled ? "Enabled" : "Disabled", getLibraryName(), e.getMessage()));
    }

    protected void logSuccessCall(boolean shareEnabled) {
        Log.v("MRGSGDPR", String.format("<OK> %s CCPA sharing for SDK - %s", shareEnabled ? "Enabled" : "Disabled", getLibraryName()));
    }
}
