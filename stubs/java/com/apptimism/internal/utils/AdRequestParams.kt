// Part of the Apptimism stand-in (see com/apptimism/Apptimism.kt).
package com.apptimism.internal.utils

import com.apptimism.ads.AdRequest
import com.apptimism.internal.ads.AdSystem

var AdRequest.auctionId: String?
    get() = params["auctionId"] as String?
    set(value) { params["auctionId"] = value }

var AdRequest.instanceName: String?
    get() = params["instanceName"] as String?
    set(value) { params["instanceName"] = value }

var AdRequest.mediationNetwork: AdSystem?
    get() = params["mediationNetwork"] as AdSystem?
    set(value) { params["mediationNetwork"] = value }
