/*
 * Keeps one random UUID string that every caller shares until reset clears it; the next
 * getOrCreate then makes a new one. Both methods lock the instance, so two first calls at the same
 * time cannot create two ids.
 */
package com.ironsource.adapters.custom.apptimism.internal

import java.util.UUID

/**
 * One waterfall (auction) id, made at the first load and kept for every load until reset.
 */
class WaterfallIdManager {
    private var waterfallId: String? = null

    @Synchronized
    fun getOrCreate(): String = waterfallId ?: UUID.randomUUID().toString().also { waterfallId = it }

    @Synchronized
    fun reset() {
        waterfallId = null
    }
}
