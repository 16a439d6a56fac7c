/*
 * Checks the CCPA module: the stored preference and its reading through MRGSGDPR, the preference
 * handed to the ad SDKs on the next app start, and whether the user is under CCPA according to
 * StandInServer's compliance answer or its cached copy. Each AppRun.start() acts as a new app
 * start with storage kept, which is why the SDK values are checked only after one.
 */
package games.my.mrgs.ccpa;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.my.target.common.MyTargetPrivacy;
import com.tapjoy.Tapjoy;
import com.tappx.sdk.android.Tappx;
import com.vungle.warren.Vungle;

import games.my.mrgs.gdpr.MRGSGDPR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGSCCPATest {

    @Test
    public void thePreferenceIsStoredAndClampedToShare() {
        final Activity activity = AppRun.start().get();
        final MRGSCCPA ccpa = MRGSCCPA.getInstance(activity);
        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        assertEquals(MRGSCCPA.USER_PREFERENCE_NOT_SHARING, ccpa.getCCPAUserPreference());
        assertEquals(MRGSCCPA.USER_PREFERENCE_NOT_SHARING, MRGSGDPR.getInstance().getCurrentCCPAUserPreference(activity));

        // A value outside the known preferences, 5 here, is stored as USER_PREFERENCE_SHARE.
        MRGSGDPR.getInstance().setUserChangedCCPAPreferences(activity, 5);
        assertEquals(MRGSCCPA.USER_PREFERENCE_SHARE, ccpa.getCCPAUserPreference());
    }

    @Test
    public void thePreferenceReachesTheSdksInTheAppExceptThoseIronSourceCovers() {
        // These SDK statics start cleared, so the values checked below were set by this test's
        // starts.
        Vungle.ccpaStatus = null;
        Tappx.getPrivacyManager(null).usPrivacy = null;
        Activity activity = AppRun.start().get();
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);

        // the SDKs hear the preference as the next process starts
        activity = AppRun.start().get();
        MRGSCCPA.getInstance(activity);
        // Not sharing writes "1YY-" under the IABUSPrivacy_String key, opts out in the consent
        // APIs and sets do-not-sell. Sharing, below, writes "1YN-" and opts in.
        assertEquals("1YY-", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null));
        assertEquals(Vungle.Consent.OPTED_OUT, Vungle.ccpaStatus);
        assertEquals("1YY-", Tapjoy.getPrivacyPolicy().usPrivacy);
        assertEquals(Boolean.FALSE, MyTargetPrivacy.ccpaUserConsent);
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));
        // Tappx keeps a null value, which is the exception the test name refers to.
        assertNull(Tappx.getPrivacyManager(activity).usPrivacy);

        MRGSCCPA.getInstance(activity).setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_SHARE);
        activity = AppRun.start().get();
        MRGSCCPA.getInstance(activity);
        assertEquals("1YN-", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null));
        assertEquals(Vungle.Consent.OPTED_IN, Vungle.ccpaStatus);
        assertFalse(AppLovinPrivacySettings.isDoNotSell(activity));
    }

    @Test
    public void underCcpaComesFromTheComplianceAnswerAndItsCache() {
        StandInServer.get().putCompliance(AppRun.APP_ID, "{\"country\":\"US\",\"showCCPA\":1}");
        Activity activity = AppRun.start().get();
        final Activity started = activity;
        // The compliance answer arrives asynchronously, so the test waits for isUnderCCPA instead
        // of reading it once.
        AppRun.waitFor(() -> MRGSCCPA.getInstance(started).isUnderCCPA());
        assertTrue(MRGSGDPR.getInstance().shouldShowCCPAButton(activity));

        // the backend can't answer now: the cached answer is used
        StandInServer.get().putCompliance(AppRun.APP_ID, null);
        ((games.my.mrgs.ccpa.internal.MRGSCCPAImpl) MRGSCCPA.getInstance(activity)).reset(activity);
        assertFalse(MRGSCCPA.getInstance(activity).isUnderCCPA());
        activity = AppRun.start().get();
        final Activity restarted = activity;
        AppRun.waitFor(() -> MRGSCCPA.getInstance(restarted).isUnderCCPA());
    }
}
