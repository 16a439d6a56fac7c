/*
 * Describes a purchase for billing code: subclasses supply product id and receipt, while the other
 * fields have overridable defaults.
 */
package games.my.mrgs.billing.internal

internal abstract class Transaction {
    abstract val productId: String
    abstract val receipt: String
    open val orderId: String? = null
    open val currency = ""
    open val status = TransactionStatus.PURCHASED
    open val errorCode = -1
    open val purchaseTime = 0L
    open val quantity = 1
    open val signature = ""

    enum class TransactionStatus {
        PURCHASED, PENDING, FAILED
    }
}
