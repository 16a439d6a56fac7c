/*
 * A store transaction with its purchase data and the validation server's JSON verdict. The usd
 * value and the first-purchase and sandbox flags are read from that JSON on each call, with
 * defaults when a field is missing.
 */
package games.my.mrgs.billing;

import org.json.JSONObject;

/**
 * A store transaction with what the validation server said of it.
 */
public final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {
    private final String transactionId;
    private final String signature;
    private final String rawPurchaseResult;
    private final long originalPurchaseTime;
    private final int quantity;
    private final JSONObject validation;

    BankTransaction(String transactionId) {
        // Only the id is known: no signature or raw data, time 0 and quantity 1.
        this(transactionId, null, null, 0, 1, null);
    }

    public BankTransaction(String transactionId, String signature, String rawPurchaseResult, long originalPurchaseTime,
                           int quantity, JSONObject validation) {
        this.transactionId = transactionId;
        this.signature = signature;
        this.rawPurchaseResult = rawPurchaseResult;
        this.originalPurchaseTime = originalPurchaseTime;
        this.quantity = quantity;
        // A null verdict becomes an empty object, so the getters below return their defaults
        // instead of failing.
        this.validation = validation != null ? validation : new JSONObject();
    }

    @Override
    public long getOriginalPurchaseTime() {
        return originalPurchaseTime;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawPurchaseResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public double getUsd() {
        // A missing or non-numeric "usd" gives 0.
        return validation.optDouble("usd", 0);
    }

    @Override
    public boolean isFirstForApplication() {
        // These flags are false when the field is missing; optBoolean also accepts the text
        // "true".
        return validation.optBoolean("firstForApplication");
    }

    @Override
    public boolean isFirstForDevice() {
        return validation.optBoolean("firstForDevice");
    }

    @Override
    public boolean isFirstForUser() {
        return validation.optBoolean("firstForUser");
    }

    @Override
    public boolean isSandbox() {
        return validation.optBoolean("sandbox");
    }
}
