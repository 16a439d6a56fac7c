/*
 * Registers the IronSource integration with the MRGS module system and reports its name and
 * version. init creates an IronSourceImpl from the latest remote config and installs it into the
 * IronSourceWrapper singleton. Later remote config updates go through onConfigUpdated to that
 * instance, so segment settings change without a restart. Ad callbacks that arrive before init are
 * ignored, since the wrapper still holds its fake base.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.ironsource.MRGSIronSource;

import java.util.Map;

import org.json.JSONObject;

final class MRGSIronSourceModule extends MRGSLifecycleModule implements MRGSRemoteConfig.OnUpdateConfigListener {

    @Override
    public String getBuild() {
        return String.valueOf(11408);
    }

    @Override
    public String getName() {
        return MRGSModules.IRON_SOURCE.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.17.3";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, for example 6.17.3:11408.
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull final MRGService service,
                        @NonNull final MRGServiceParams params,
                        @Nullable final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @Nullable final Map<String, JSONObject> modulesRaw) {
        // Called only for its effect inside MRGSIntegrationCheck; the returned diagnostic is
        // discarded.
        MRGSIntegrationCheck.getDiagnosticInfo(IronSourceDiagnostic.class);

        final Context appContext = MRGService.getAppContext();

        final MRGSRemoteConfig remoteConfig = MRGSRemoteConfig.getInstance();
        final MRGSConfig config = remoteConfig.getLatestConfig();

        final IronSourceWrapper proxy = (IronSourceWrapper) MRGSIronSource.getInstance();
        // A null latest config is passed on as null, which keeps segment updates off until
        // onConfigUpdated supplies one.
        proxy.setBase(new IronSourceImpl(appContext, config != null ? config.getIronSourceConfig() : null));

        return true;
    }

    @Override
    public void onConfigUpdated(@NonNull final MRGSConfig config) {
        final IronSourceConfig iconSourceConfig = config.getIronSourceConfig();
        // A config without an IronSource section is ignored, so the previous IronSource settings
        // stay in place rather than being cleared.
        if (iconSourceConfig != null) {
            final IronSourceWrapper proxy = (IronSourceWrapper) MRGSIronSource.getInstance();
            proxy.setConfig(iconSourceConfig);
        }
    }
}
