// Stand-in for the Didomi consent SDK (not served here): the SDK could not initialise.
package io.didomi.sdk.events;

public class ErrorEvent {
    private final String errorMessage;

    public ErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
