/*
 * Immutable holder for the store operation mode, passed to the billing module as module params or
 * built by it from server config.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Параметры модуля платежей Samsung
 */
@SuppressWarnings("WeakerAccess")
public final class MRGSSamsungBillingParams implements MRGSModuleParams {
    private final OperationMode operationMode;

    /**
     * Copy constructor behind copy(); the mode is an enum constant, so sharing it is enough.
     */
    MRGSSamsungBillingParams(@NonNull MRGSSamsungBillingParams samsungParams) {
        this.operationMode = samsungParams.operationMode;
    }

    MRGSSamsungBillingParams(@NonNull OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    /**
     * Get a newly-created {@link MRGSSamsungBillingParams} object
     */
    public static MRGSSamsungBillingParams init(@NonNull OperationMode operationMode) {
        // Fails on a null mode, so an instance built through init always has one.
        Preconditions.checkNotNull(operationMode, "Samsung operationMode cannot be null");
        return new MRGSSamsungBillingParams(operationMode);
    }

    @Override
    public MRGSSamsungBillingParams copy() {
        return new MRGSSamsungBillingParams(this);
    }

    public OperationMode getOperationMode() {
        return operationMode;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSSamsungBillingParams{"
                + "operationMode=" + operationMode
                + '}';
    }

    /**
     * Each modeName is the text the billing module compares with the server's mode string to pick
     * a constant.
     */
    public enum OperationMode {
        TEST_FAILURE("testFailure"),
        PRODUCTION("production"),
        TEST("test");

        public final String modeName;

        OperationMode(String modeName) {
            this.modeName = modeName;
        }
    }
}
