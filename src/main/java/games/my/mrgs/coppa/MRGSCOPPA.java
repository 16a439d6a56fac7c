/*
 * Public entry point whose getInstance lazily creates a single CoppaImpl, using double-checked
 * locking on a volatile field. Callers call setUp before showCoppaFlowIfNeed. Results arrive
 * through a listener set once for all flows, a callback given for one call, or both.
 */
package games.my.mrgs.coppa;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaImpl;

/**
 * The COPPA flow: asks the player's birthday and, for a child, a parent's e-mail to confirm.
 */
public abstract class MRGSCOPPA {
    protected static final String TAG = "MRGSCOPPA";

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile MRGSCOPPA instance;

    public static MRGSCOPPA getInstance() {
        if (instance == null) {
            synchronized (MRGSCOPPA.class) {
                if (instance == null) {
                    instance = new CoppaImpl();
                }
            }
        }
        return instance;
    }

    public abstract void setUp(String appId, String secret);

    public abstract void showCoppaFlowIfNeed(Activity activity);

    public abstract void showCoppaFlowIfNeed(Activity activity, OnShowResultCallback callback);

    public abstract void setOnShowResultListener(OnShowResultListener listener);

    public abstract MRGSCOPPAParameters getParameters();

    public interface OnShowResultListener {
        void onResult(MRGSCOPPAShowResult result);

        void onError(MRGSError error);
    }

    public interface OnShowResultCallback {
        void onResult(MRGSCOPPAShowResult result, MRGSError error);
    }
}
