/*
 * Reads the activity's display width and height in pixels and passes them to the callback as a
 * two-entry map. The callback runs at once, on the caller's thread.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import games.my.mrgs.MRGSMap

/**
 * The settings an own advert's campaign check carries for the mediation: the screen the ad will
 * fill, to which the adapter adds its instance, waterfall and ad unit.
 */
fun createAdsSettings(activity: Activity, callback: (MRGSMap) -> Unit) {
    val metrics = activity.resources.displayMetrics
    callback(MRGSMap().addObject("screen_width", metrics.widthPixels).addObject("screen_height", metrics.heightPixels))
}
