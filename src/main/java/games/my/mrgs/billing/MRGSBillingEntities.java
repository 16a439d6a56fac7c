package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holder for billing value types only; the private constructor keeps it from being instantiated.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class MRGSBillingEntities {
    private MRGSBillingEntities() {
    }

    public interface MRGSBankTransaction {
        /**
         * Returns the original time of subscription purchase
         *
         * @return original time of subscription purchase
         */
        long getOriginalPurchaseTime();

        /**
         * Returns the quantity of product in transaction
         *
         * @return quantity of products
         */
        int getQuantity();

        /**
         * Returns raw purchase result
         *
         * @return raw purchase result string
         */
        String getRawPurchaseResult();

        /**
         * Returns the purchase signature
         *
         * @return signature
         */
        String getSignature();

        /**
         * Returns the transaction id
         *
         * @return transaction id
         */
        String getTransactionId();

        /**
         * Returns the value of the product in usd
         *
         * @return usd value
         */
        double getUsd();

        /**
         * Check if the product purchased for the first time for application
         *
         * @return {@code true} if product purchased first time, otherwise {@code false}
         */
        boolean isFirstForApplication();

        /**
         * Check if the product purchased for the first time for device
         *
         * @return {@code true} if product purchased first time, otherwise {@code false}
         */
        boolean isFirstForDevice();

        /**
         * Check if the product purchased for the first time for user
         *
         * @return {@code true} if product purchased first time, otherwise {@code false}
         */
        boolean isFirstForUser();

        /**
         * Check if the purchases was finished from sandbox
         *
         * @return {@code true} if product was purchased from sandbox, otherwise {@code false}
         */
        boolean isSandbox();
    }


    public interface MRGSBankPurchaseResult {
        /**
         * Returns developer payload from purchase request
         *
         * @return developers payload
         */
        String getDeveloperPayload();

        /**
         * Returns error. If there`s no error, method returns {@code null}
         *
         * @return error or {@code null}
         */
        MRGSError getError();

        /**
         * Returns purchased product id
         *
         * @return product id
         */
        String getProductId();

        /**
         * Returns information about purchased product. This method may return {@code null}.
         * Be sure to check that before using object.
         *
         * @return product information or {@code null}
         */
        MRGSBillingProduct getPurchaseItem();

        /**
         * Returns information about purchased transaction. If there's no transaction
         * (for example, when some error happens), the method returns {@code null}.
         *
         * @return purchase information or {@code null}
         */
        MRGSBankTransaction getTransaction();

        boolean isError();
    }

    public interface MRGSBankProductsResponse {
        /**
         * Returns error. If there`s no error, method returns {@code null}
         *
         * @return error or {@code null}
         */
        MRGSError getError();

        /**
         * Returns list with invalid ids for products request. Returns empty list if there is no invalid ids
         *
         * @return list with invalid ids
         */
        List<String> getInvalidItems();

        /**
         * Returns list with valid products. There is no products, returns empty list
         *
         * @return list with valid products
         */
        List<MRGSBillingProduct> getValidItems();

        boolean isError();
    }

    // Describes one purchase. Quantity is always at least 1: the constructors and setQuantity
    // replace zero or negative values with DEFAULT_QUANTITY. So 0 or -3 becomes 1, while 5 is
    // kept.
    public static class MRGSBankPurchaseRequest {
        private static final int DEFAULT_QUANTITY = 1;
        @SuppressWarnings("FieldCanBeLocal")
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private String promoCode;
        /**
         * Starts empty, so getOldSubscriptionId returns null until setOldSubscriptionId is called.
         */
        private Optional<String> oldSubscriptionId = Optional.empty();
        private final String productId;
        /**
         * Fixed at construction. The one-argument constructor leaves it empty; the other
         * constructors wrap the given value.
         */
        private final Optional<String> developerPayload;
        private int quantity;

        public MRGSBankPurchaseRequest(String productId) {
            this.productId = productId;
            this.developerPayload = Optional.empty();
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            this.developerPayload = Optional.of(developerPayload);
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(String productId, String developerPayload, int quantity) {
            this.productId = productId;
            this.developerPayload = Optional.of(developerPayload);
            // Non-positive quantities fall back to 1 here, the same rule as setQuantity.
            if (quantity <= 0) {
                this.quantity = DEFAULT_QUANTITY;
            } else {
                this.quantity = quantity;
            }
        }

        public Optional<String> getDeveloperPayload() {
            return developerPayload;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        /**
         * Unwraps to null when no old subscription was set. getDeveloperPayload, by contrast,
         * returns the Optional itself.
         */
        public String getOldSubscriptionId() {
            return oldSubscriptionId.orElse(null);
        }

        public String getProductId() {
            return productId;
        }

        public String getPromoCode() {
            return promoCode;
        }

        public int getQuantity() {
            return quantity;
        }

        /**
         * True for requests built with a payload argument. The one-argument constructor always
         * yields false.
         */
        public boolean hasDeveloperPayload() {
            return developerPayload.isPresent();
        }

        public void setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public void setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        public void setOldSubscriptionId(String subscriptionId) {
            this.oldSubscriptionId = Optional.of(subscriptionId);
        }

        public void setPromoCode(String promoCode) {
            this.promoCode = promoCode;
        }

        public void setQuantity(int quantity) {
            if (quantity <= 0) {
                this.quantity = DEFAULT_QUANTITY;
            } else {
                this.quantity = quantity;
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "MRGSBankPurchaseRequest{"
                    + "productId='" + productId + '\''
                    + ", developerPayload=" + developerPayload
                    + ", oldSubscriptionId=" + oldSubscriptionId
                    + ", obfuscatedAccountId='" + obfuscatedAccountId + '\''
                    + ", obfuscatedProfileId='" + obfuscatedProfileId + '\''
                    + ", promoCode='" + promoCode + '\''
                    + ", quantity='" + quantity + '\''
                    + '}';
        }
    }

    // Collects product ids to query, each paired with a payload. It is backed by a HashSet, so
    // iteration does not follow insertion order.
    public static class MRGSBankProductsRequest {
        private final Set<MRGSPair<String, String>> items = new HashSet<>();

        public MRGSBankProductsRequest() {
        }

        public MRGSBankProductsRequest(String productId, String payload) {
            add(productId, payload);
        }

        /**
         * The single-id form goes through the collection overload, so both paths store pairs the
         * same way.
         */
        public void add(@NonNull String productId, @NonNull String payload) {
            add(Collections.singletonList(productId), payload);
        }

        /**
         * Every id in the collection gets the same payload. An empty collection adds nothing.
         */
        public void add(@NonNull Collection<String> productsId, @NonNull String payload) {
            for (String productId : productsId) {
                items.add(new MRGSPair<>(productId, payload));
            }
        }

        /**
         * Returns the live internal set, not a copy. Adding to it or clearing it changes this
         * request.
         */
        public Set<MRGSPair<String, String>> getItems() {
            return items;
        }

        /**
         * True when nothing has been added, including after add was called with an empty
         * collection.
         */
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @NonNull
        @Override
        public String toString() {
            return "MRGSBankProductsRequest{"
                    + "items=" + items
                    + '}';
        }
    }
}
