// Stand-in for the Didomi consent SDK (not served here): a listener of its events.
package io.didomi.sdk.functionalinterfaces;

public interface DidomiEventListener {
}
