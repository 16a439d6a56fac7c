package games.my.mrgs.internal.payautotracker

/**
 * One purchase of the store's purchase history.
 */
data class InAppHistoryPurchase(
    val productIds: List<String>,
    val purchaseToken: String,
    val purchaseTime: Long,
)
