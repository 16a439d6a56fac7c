/*
 * Initializes the Facebook authentication module. It finds the Facebook parameters and hands them
 * to the Facebook diagnostic entry. If parameters exist, it picks a cloud or mobile implementation
 * by platform and installs it in the shared FacebookWrapper. Until that install happens,
 * MRGSFacebook calls reach the logging fake.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCloud;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.DiagnosticInfo;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSFacebookAuthenticationModule implements MRGSModule {

    /**
     * Fixed build and version numbers, which getVersionString joins as version:build.
     */
    @Override
    public String getBuild() {
        return String.valueOf(11408);
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_FB.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.17.3";
    }

    @Override
    public String getVersionString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getVersion());
        builder.append(':');
        builder.append(getBuild());
        return builder.toString();
    }

    /**
     * Returns false when no parameters were found, which leaves the fake in place.
     */
    @Override
    public boolean init(final MRGService service,
                        MRGServiceParams serviceParams,
                        final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        final Map<String, JSONObject> configParams) {

        MRGSFacebookAuthParams facebookParams = FacebookUtils
                .findFacebookParams(moduleParams, configParams);

        // Params are recorded before the null check, so diagnostics show isEnabled: false when the
        // module is skipped.
        DiagnosticInfo diagnosticInfo = MRGSIntegrationCheck
                .getDiagnosticInfo(FBDiagnostic.class);
        ((FBDiagnostic) diagnosticInfo).setParams(facebookParams);

        if (facebookParams == null) {
            return false;
        }

        MRGSFacebook facebook;
        String appId = facebookParams.getAppId();

        // Only the FACEBOOK_CLOUD platform uses the cloud implementation, which is built without
        // the app id. Every other platform gets the mobile one with an AppSettings built from the
        // app id.
        if (serviceParams.getPlatform() == MRGSPlatform.FACEBOOK_CLOUD) {
            facebook = new FacebookCloud();
        } else {
            String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
            AppSettings settings = new AppSettings(appId, encryptString);
            facebook = new FacebookMobile(settings);
        }
        // The cast assumes the shared instance is a FacebookWrapper. Swapping its base, rather
        // than replacing the instance, means references that callers already hold pick up the new
        // implementation.
        FacebookWrapper wrapper = (FacebookWrapper) MRGSFacebook.getInstance();
        wrapper.setBase(facebook);

        return true;
    }
}
