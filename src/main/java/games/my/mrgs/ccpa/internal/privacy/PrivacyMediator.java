/*
 * Sends one data-sharing choice to every supported ad and analytics SDK found in the app. The
 * constructor builds an ordered list once. The IronSource adapter comes first when its library
 * exists, then one adapter per enum entry in declaration order, each created by reflection and
 * kept only if its library exists. allowShareData and preventShareData first write the privacy
 * string to the default preferences, then call each listed adapter in list order.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PrivacyMediator {
    private static final String TAG = "PrivacyMediator";
    /**
     * Filled only by the constructor; allowShareData and preventShareData only iterate it.
     */
    private List<PrivacyLibrary> privacies = new ArrayList<>();

    public PrivacyMediator(Activity activity) {
        PrivacyLibrary ironSource = new IronSourcePrivacy(activity);
        if (ironSource.isLibraryExists()) {
            privacies.add(ironSource);
        }
        // Passing the IronSource result lets the next step skip entries that have a matching
        // IronSource adapter class.
        prepareOtherPrivacyLibs(activity, ironSource.isLibraryExists());
    }

    public void allowShareData(Context context) {
        MRGSLog.function();
        // Writes the same key and value as the Ogury adapter, but into the app-wide default
        // preferences and before any adapter runs.
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("IABUSPrivacy_String", "1YN-")
                .apply();

        for (PrivacyLibrary privacy : privacies) {
            privacy.allowShareData();
        }
    }

    public void preventShareData(Context context) {
        MRGSLog.function();
        PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putString("IABUSPrivacy_String", "1YY-")
                .apply();

        for (PrivacyLibrary privacy : privacies) {
            privacy.preventShareData();
        }
    }

    /**
     * MY_TARGET is kept whenever its library exists, regardless of IronSource. Any other entry is
     * skipped when IronSource is present and a matching IronSource adapter class exists; otherwise
     * it is created and kept if its library exists. A null from createPrivacyLib is dropped here
     * because creation already logged the error. Both Chartboost entries share one name, so they
     * are skipped or created together.
     */
    private void prepareOtherPrivacyLibs(Activity activity, boolean isIronSourceExists) {
        for (Adapters privacyAdapter : Adapters.values()) {
            if (privacyAdapter == Adapters.MY_TARGET) {
                PrivacyLibrary privacy = createPrivacyLib(privacyAdapter.privacyClass, activity);
                if (privacy != null && privacy.isLibraryExists()) {
                    privacies.add(privacy);
                }
            }
            else {
                if (isIronSourceExists && isIronSourceAdapterExists(privacyAdapter.name)) {
                    MRGSLog.vp(TAG + " skip creation PrivacyLibrary " + privacyAdapter.privacyClass.getName());
                } else {
                    PrivacyLibrary privacy = createPrivacyLib(privacyAdapter.privacyClass, activity);
                    if (privacy != null) {
                        if (privacy.isLibraryExists()) {
                            privacies.add(privacy);
                        }
                        else {
                            MRGSLog.vp(TAG + " " + privacyAdapter.name + " not found");
                        }
                    }
                }
            }
        }
    }

    /**
     * Each adapter class must declare a constructor taking exactly one Activity;
     * getDeclaredConstructor also finds the package-private ones. Any Exception from lookup or
     * construction is logged, and the method returns null.
     */
    private PrivacyLibrary createPrivacyLib(Class<? extends BasePrivacy> privacyClass, Activity activity) {
        PrivacyLibrary privacy = null;
        try {
            Class methodArgumentsTypes[] = {Activity.class};
            Object methodArguments[]     = {activity};
            Constructor constructor = privacyClass.getDeclaredConstructor(methodArgumentsTypes);

            privacy = (PrivacyLibrary) constructor.newInstance(methodArguments);
            MRGSLog.vp(TAG + " PrivacyLibrary CREATED: " + privacyClass.getName());
        }
        catch (Exception e) {
            MRGSLog.error(TAG, e);
        }
        return privacy;
    }

    private boolean isIronSourceAdapterExists(String adapterName) {
        final String prefix = "com.ironsource.adapters.";
        // For example, "AppLovin" becomes "com.ironsource.adapters.applovin.AppLovinAdapter".
        // Locale.ENGLISH keeps the lowercasing independent of the device locale.
        String adapterClassName = prefix + adapterName.toLowerCase(Locale.ENGLISH)
                + "." + adapterName + "Adapter";

        boolean hasAdapter = MRGSReflection.isClassExists(adapterClassName);
        MRGSLog.vp(TAG + " IronSourceAdapter " + (hasAdapter ? " FOUND: " : " NOT FOUND: ")
                + adapterClassName);
        return hasAdapter;
    }

    /**
     * Declaration order sets the order in which adapters are called, after IronSource. name feeds
     * the IronSource lookup and log text; privacyClass is the type created by reflection.
     */
    private enum Adapters {
        AD_MOB         ("AdMob",          AdMobilePrivacy.class),
        APP_LOVIN      ("AppLovin",       AppLovinPrivacy.class),
        APPS_FLYER     ("AppsFlyer",      AppsFlyerPrivacy.class),
        CHARTBOOST_V8  ("Chartboost",     ChartboostPrivacyV8.class),
        CHARTBOOST_V9  ("Chartboost",     ChartboostPrivacyV9.class),
        FACEBOOK       ("Facebook",       FacebookPrivacy.class),
        FIREBASE_ANALYTICS("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY         ("Flurry",         FlurryPrivacy.class),
        FYBER          ("Fyber",          FyberPrivacy.class),
        MINTEGRAL      ("Mintegral",      MintegralPrivacy.class),
        MY_TARGET      ("MyTarget",       MyTargetPrivacy.class),
        TAPJOY         ("Tapjoy",         TapJoyPrivacy.class),
        UNITY_ADS      ("UnityAds",       UnityAdsPrivacy.class),
        VUNGLE         ("Vungle",         VunglePrivacy.class),
        TAPPX          ("Tappx",          TappxPrivacy.class),
        OGURY          ("Ogury",          OguryPrivacy.class),
        BIGO_AD        ("BigoAd",         BigoAdPrivacy.class),
        MOLOCO         ("Moloco",         MolocoLibPrivacy.class)
        ;

        Class<? extends BasePrivacy> privacyClass;
        String name;

        Adapters(String name, Class<? extends BasePrivacy> privacyClass) {
            this.name = name;
            this.privacyClass = privacyClass;
        }
    }
}
