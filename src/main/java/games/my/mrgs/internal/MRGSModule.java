/*
 * Contract every SDK module meets: four identity strings and one init call. init gets the service,
 * its params, the params of all modules keyed by their class, and server settings keyed by string.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * One part of the SDK that the service loads by its class name at start.
 */
public interface MRGSModule {
    String getBuild();

    String getName();

    String getVersion();

    String getVersionString();

    /**
     * @return false when the module has nothing to work with and stays off
     */
    boolean init(MRGService service,
                 MRGServiceParams params,
                 Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
                 Map<String, JSONObject> serverParams);
}
