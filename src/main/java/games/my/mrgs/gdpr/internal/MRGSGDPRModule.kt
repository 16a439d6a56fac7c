/*
 * Plugs the GDPR feature into the service's module list, where MRGSModules names this class so it
 * can be found by name. init always succeeds. The two lifecycle hooks pass the activity on to the
 * GDPR singleton, which must be the GDPR class or the cast throws.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.internal.MRGSLifecycleModule
import games.my.mrgs.internal.MRGSModules
import org.json.JSONObject

/**
 * Hands the app's lifecycle to the GDPR module: unsent events go out and the compliance answer is
 * refreshed as the app starts.
 */
internal class MRGSGDPRModule : MRGSLifecycleModule() {
    override fun getBuild() = "11408"

    override fun getName() = MRGSModules.GDPR.moduleName

    override fun getVersion() = "6.17.3"

    /**
     * Joins version and build, giving "6.17.3:11408".
     */
    override fun getVersionString() = "$version:$build"

    override fun init(
        service: MRGService,
        params: MRGServiceParams,
        modulesParams: Map<Class<out MRGSModuleParams>, MRGSModuleParams>,
        serverParams: Map<String, JSONObject>,
    ) = true

    override fun onAppStart(activity: Activity) = (MRGSGDPR.getInstance() as GDPR).onAppStart(activity)

    override fun onStart(activity: Activity) = (MRGSGDPR.getInstance() as GDPR).onStart(activity)
}
