// Stand-in for the Didomi consent SDK (not served here): the SDK is ready.
package io.didomi.sdk.events;

public class ReadyEvent {
}
