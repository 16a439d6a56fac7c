/*
 * A lifecycle module that reports fixed build and version strings. Its init always succeeds
 * without reading its arguments, and each activity start is forwarded to MRGSDidomiImpl.onStart.
 */
package games.my.mrgs.didomi.internal

import android.app.Activity
import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.internal.MRGSLifecycleModule
import games.my.mrgs.internal.MRGSModules
import org.json.JSONObject

/**
 * Hands the app's activity starts to the consent module.
 */
internal class MRGSDidomiModule : MRGSLifecycleModule() {
    override fun getBuild() = "11408"

    override fun getName() = MRGSModules.DIDOMI.moduleName

    override fun getVersion() = "6.17.3"

    /**
     * Joins version and build with a colon, for example "6.17.3:11408".
     */
    override fun getVersionString() = "$version:$build"

    override fun init(
        service: MRGService,
        params: MRGServiceParams,
        modulesParams: Map<Class<out MRGSModuleParams>, MRGSModuleParams>,
        serverParams: Map<String, JSONObject>,
    ) = true

    /**
     * The cast holds because the facade's getInstance only ever creates MRGSDidomiImpl.
     */
    override fun onStart(activity: Activity) = (MRGSDidomi.getInstance() as MRGSDidomiImpl).onStart()
}
