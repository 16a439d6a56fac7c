/*
 * Module entry for MyGames sign-in. init works out the params, records them in the auth
 * diagnostics even when there are none, and on success installs a MyGamesImpl into the
 * MyGamesWrapper singleton; returning false leaves the module off. During the integration check
 * the module adds its client id to the request and forwards the answer to the same AuthDiagnostic.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import org.json.JSONObject;

import java.util.Map;

/**
 * Installs the MyGames sign-in behind MRGSMyGames when the app gives its params, or the server's
 * "MyGames" block ({"enable": true, "clientId": ..., "host": ..., "dev": ...}) turns it on, and
 * has the backend check its client id.
 */
final class MRGSMyGamesModule implements MRGSModule, OnIntegrationInterceptor {
    /**
     * Set only by init; null when neither the app nor the server enabled the module.
     */
    private MRGSMyGamesAuthParams params;

    @Override
    public String getBuild() {
        return String.valueOf(11408);
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_MY_GAMES.moduleName;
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
    public boolean init(MRGService service, MRGServiceParams serviceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                        Map<String, JSONObject> serverParams) {
        params = (MRGSMyGamesAuthParams) modulesParams.get(MRGSMyGamesAuthParams.class);
        final JSONObject block = serverParams.get("MyGames");
        // The server block counts only when the app gave no params and its enable flag is true;
        // host then defaults to null and dev to false.
        if (params == null && block != null && block.optBoolean("enable", false)) {
            params = MRGSMyGamesAuthParams.init(block.optString("clientId"));
            params.setHost(block.optString("host", null));
            params.setDevEnvironment(block.optBoolean("dev", false));
        }
        final AuthDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);
        // Recorded before the null check, so the diagnostics also see a module that stays off.
        diagnostic.setParams(params);
        if (params == null) {
            return false;
        }
        final String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        ((MyGamesWrapper) MRGSMyGames.getInstance()).setBase(new MyGamesImpl(serviceParams.getAppId(), key, params));
        // Returned only after the wrapper's base has been replaced, so a true result means
        // MRGSMyGames already forwards to the real implementation.
        return true;
    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        // Requires init to have returned true, since params is read without a null check.
        request.addPostParam("mygames_client_id", params.getClientId());
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result) {
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).onIntegrationResult(result.getAnswer());
    }
}
