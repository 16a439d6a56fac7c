// Stand-in for the Apptimism ad SDK (not served here). It fills an ad request only for the
// instance names a test's own call offers, "shows" an ad by marking it shown (the player's tap
// and the end of the ad are played by the test through click() and finish()), and keeps the
// impressions the mediation hands it.
package com.apptimism

import android.content.Context
import com.apptimism.internal.mediation.MediationImpressionData
import java.util.concurrent.CopyOnWriteArrayList

object Apptimism {
    var appKey: String? = null
        private set
    val impressions = CopyOnWriteArrayList<MediationImpressionData>()
    private val offered = CopyOnWriteArrayList<String>()

    fun init(context: Context, appKey: String) {
        this.appKey = appKey
    }

    fun trackImpression(impression: MediationImpressionData) {
        impressions.add(impression)
    }

    /** A test's own call: the ad network has an ad for this instance name. */
    fun offer(instanceName: String) {
        offered.add(instanceName)
    }

    internal fun fill(instanceName: String?): Boolean = appKey != null && offered.contains(instanceName)
}
