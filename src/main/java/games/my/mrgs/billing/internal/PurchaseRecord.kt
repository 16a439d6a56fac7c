/*
 * Adapts a Play Billing Purchase to the Transaction contract, with the payload kept as the caller
 * passed it. Every property reads the wrapped purchase again on each access.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.Purchase

/**
 * A store purchase with the developer payload stored when it was launched.
 */
internal class PurchaseRecord(private val purchase: Purchase, val payload: String?) : Transaction() {
    val productIds: List<String> get() = purchase.products
    /**
     * Only the first product counts when a purchase lists several.
     */
    override val productId: String get() = purchase.products[0]
    val purchaseToken: String get() = purchase.purchaseToken
    /**
     * The receipt is the purchase token, so receipt and purchaseToken are always the same string.
     */
    override val receipt: String get() = purchase.purchaseToken
    override val orderId: String? get() = purchase.orderId
    override val signature: String get() = purchase.signature
    override val purchaseTime: Long get() = purchase.purchaseTime
    override val quantity: Int get() = purchase.quantity
    val originalJson: String get() = purchase.originalJson
    val isAcknowledged: Boolean get() = purchase.isAcknowledged
    override val status: TransactionStatus
        get() = when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> TransactionStatus.PURCHASED
            Purchase.PurchaseState.PENDING -> TransactionStatus.PENDING
            else -> TransactionStatus.FAILED
        }

    override fun toString(): String = "PurchaseRecord(productIds=$productIds, orderId=$orderId, status=$status)"
}
