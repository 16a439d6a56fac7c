/*
 * Registers the Google Play Games sign-in module with the service, reporting a fixed build number
 * and version. In init it looks up the Play Games params in the module params map or the
 * integration JSON and hands them to the diagnostic record. Only when params are found does it
 * install a GooglePlayGamesImpl as the backing object of the public singleton wrapper. A false
 * return from init means the module was not set up.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGooglePlayGameModule implements MRGSModule {

    @Override
    public String getBuild() {
        return String.valueOf(11408);
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_GOOGLE_PLAY_GAMES.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.17.3";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.17.3:11408".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service,
                        MRGServiceParams serviceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        Map<String, JSONObject> integrationParams) {

        MRGSGooglePlayGamesParams playGamesParams =
                GooglePlayUtils.findGoogleParams(modulesParams, integrationParams);

        // The diagnostic receives the params even when they are null, so its report can show the
        // module as not configured.
        MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class).setParams(playGamesParams);
        if (playGamesParams == null) {
            return false;
        }

        // The service passed in must be an MRGServiceImpl, or this cast throws ClassCastException.
        Context context = ((MRGServiceImpl) service).getContext();
        // The singleton must be a GooglePlayGamesWrapper for the cast to succeed; the wrapper
        // forwards calls to the base set on the next line.
        GooglePlayGamesWrapper wrapper = (GooglePlayGamesWrapper) MRGSGooglePlayGames.getInstance();
        wrapper.setBase(new GooglePlayGamesImpl(context, playGamesParams));
        return true;
    }
}
