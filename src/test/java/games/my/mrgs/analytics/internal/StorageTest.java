/*
 * Checks how Storage keeps the consent handed to the AppsFlyer wrapper of MRGSAnalytics. Each test
 * calls AppRun.start first so the service and its analytics module exist. Consent is written only
 * through the wrapper, while Storage is built over the application context and read directly, so
 * the asserts show what the wrapper saved. The second test clears the consent held on the SDK side
 * and starts again, to show that the saved consent is passed back in at start.
 */
package games.my.mrgs.analytics.internal;

import android.content.Context;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.analytics.MRGSAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void theTcfCacheKeepsTheTypeAndTheConsent() {
        AppRun.start();
        final Context context = RuntimeEnvironment.getApplication();
        final Storage storage = new Storage(context);
        // A fresh run has no cache, so the type reads as null rather than a default constant.
        assertFalse(storage.hasTcfCache());
        assertNull(storage.readTCFType());

        // Consent set by the game (GDPR applies, data usage granted, ads personalization refused)
        // is stored as MANUAL, and all three flags read back as given.
        MRGSAnalytics.getInstance().getAppsFlyer().setConsentData(AppsFlyerConsent.forGDPRUser(true, false));
        assertEquals(TCFType.MANUAL, storage.readTCFType());
        final AppsFlyerConsent consent = storage.readConsent();
        assertTrue(consent.isUserSubjectToGDPR());
        assertTrue(consent.getHasConsentForDataUsage());
        assertFalse(consent.getHasConsentForAdsPersonalization());

        // the platform's TCF data replaces the game's consent
        MRGSAnalytics.getInstance().getAppsFlyer().onCMPConsentCollectionFinished();
        // After the CMP callback the type becomes AUTOMATIC, and the stored consent no longer
        // marks the user as subject to GDPR.
        assertEquals(TCFType.AUTOMATIC, storage.readTCFType());
        assertFalse(storage.readConsent().isUserSubjectToGDPR());

        // A tcfType value the code does not know is written straight under the tcfCache key.
        // hasTcfCache then stays true while readTCFType gives null, so an unknown type maps to
        // neither constant.
        context.getSharedPreferences("mrgservice.comon.analytics_shared_preferences", 0).edit()
                .putString("tcfCache", "{\"tcfType\":\"other\"}").commit();
        assertTrue(storage.hasTcfCache());
        assertNull(storage.readTCFType());
    }

    @Test
    public void theStoredConsentReachesAppsFlyerAtTheNextStart() throws Exception {
        AppRun.start();
        MRGSAnalytics.getInstance().getAppsFlyer().setConsentData(AppsFlyerConsent.forGDPRUser(true, true));
        // a new process: the AppsFlyer SDK holds no consent until the service's start hands it on
        final Object consentHolder = AppsFlyerLib.getInstance().getClass().getMethod("AFInAppEventType").invoke(AppsFlyerLib.getInstance());
        final Object level = consentHolder.getClass().getMethod("getLevel").invoke(consentHolder);
        AppRun.set(level, "registerClient", null);
        // Only this second start can refill registerClient, and the consent it holds must have ads
        // personalization true, as it was saved.
        AppRun.start();
        assertTrue(((AppsFlyerConsent) AppRun.get(level, "registerClient")).getHasConsentForAdsPersonalization());
    }
}
