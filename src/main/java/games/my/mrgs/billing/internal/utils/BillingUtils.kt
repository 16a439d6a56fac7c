/*
 * Builds the result reported for a purchase from the product, the store transaction and the
 * server's validation answer.
 */
package games.my.mrgs.billing.internal.utils

import games.my.mrgs.MRGSError
import games.my.mrgs.billing.BankPurchaseResult
import games.my.mrgs.billing.BankTransaction
import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.internal.JsonPurchaseResult
import games.my.mrgs.billing.internal.PurchaseRecord
import games.my.mrgs.billing.internal.Transaction

internal object BillingUtils {

    /**
     * What the delegate hears of a purchase: the product, the store transaction with the
     * server's answer, the payload it was bought with, and the error if any.
     */
    @JvmStatic
    @JvmOverloads
    fun toPurchaseResult(
        product: MRGSBillingProduct,
        transaction: Transaction?,
        validation: JsonPurchaseResult?,
        error: MRGSError? = null,
    ): MRGSBillingEntities.MRGSBankPurchaseResult {
        // No transaction means no BankTransaction. The original JSON comes only from a
        // PurchaseRecord, and the validation JSON only when an answer exists.
        val bankTransaction = transaction?.let {
            BankTransaction(
                it.receipt, it.signature, (it as? PurchaseRecord)?.originalJson, it.purchaseTime, it.quantity,
                validation?.json,
            )
        }
        // The product's sku names the result. The payload is null for any transaction that is not
        // a PurchaseRecord, and Java callers also get a three-argument overload with no error.
        return BankPurchaseResult(product.sku, product, bankTransaction, error, (transaction as? PurchaseRecord)?.payload)
    }
}
