/*
 * The outcome of a purchase: product id, optional product object, transaction, optional error and
 * developer payload. The constructors fill the same five fields in different ways, and isError
 * depends only on whether an error was given.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

public final class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {
    private final String productId;
    private final MRGSBillingProduct product;
    private final MRGSBillingEntities.MRGSBankTransaction transaction;
    private final MRGSError error;
    private final String developerPayload;

    public BankPurchaseResult(String productId, MRGSBillingEntities.MRGSBankTransaction transaction, MRGSError error, String developerPayload) {
        // A result known by id alone leaves the product object null.
        this(productId, null, transaction, error, developerPayload);
    }

    public BankPurchaseResult(MRGSBillingProduct product, MRGSError error, String transactionId) {
        // product must not be null, since its sku becomes the id. The transaction carries only the
        // given id, and the payload is null.
        this(product.getSku(), product, new BankTransaction(transactionId), error, null);
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction,
                              MRGSError error, String developerPayload) {
        this.productId = productId;
        this.product = product;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return product;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public boolean isError() {
        // A result may carry both a transaction and an error; only the error decides this.
        return error != null;
    }

    @Override
    public String toString() {
        // The product and the transaction are left out of the text.
        return "BankPurchaseResult{productId='" + productId + "', error=" + error + ", payload='" + developerPayload + "'}";
    }
}
