/*
 * The answer to a product list request: either products the store knows plus the ids it does not,
 * or an error with both lists empty. isError is true exactly when an error was given.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {
    private final List<MRGSBillingProduct> validItems;
    private final List<String> invalidItems;
    private final MRGSError error;

    private BankProductsResponse(List<MRGSBillingProduct> validItems, List<String> invalidItems, MRGSError error) {
        this.validItems = validItems;
        this.invalidItems = invalidItems;
        this.error = error;
    }

    public static BankProductsResponse newInstance(MRGSError error) {
        // The error case gives empty lists, never null, so callers can iterate them without
        // checks.
        return new BankProductsResponse(Collections.emptyList(), Collections.emptyList(), error);
    }

    public static BankProductsResponse newInstance(List<MRGSBillingProduct> validItems, List<String> invalidItems) {
        // The lists are copied, so later changes to the caller's lists do not reach this answer.
        return new BankProductsResponse(new ArrayList<>(validItems), new ArrayList<>(invalidItems), null);
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public List<String> getInvalidItems() {
        return invalidItems;
    }

    @Override
    public List<MRGSBillingProduct> getValidItems() {
        return validItems;
    }

    @Override
    public boolean isError() {
        return error != null;
    }
}
