// Stand-in for the Didomi consent SDK (not served here): work to run once the SDK is ready.
package io.didomi.sdk.functionalinterfaces;

public interface DidomiCallable {
    void call() throws Exception;
}
