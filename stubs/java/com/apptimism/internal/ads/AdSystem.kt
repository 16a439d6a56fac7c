// Part of the Apptimism stand-in (see com/apptimism/Apptimism.kt).
package com.apptimism.internal.ads

enum class AdSystem { IRON_SOURCE }
