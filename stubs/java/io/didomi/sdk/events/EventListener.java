// Stand-in for the Didomi consent SDK (not served here): the events it sends, each a no-op here.
package io.didomi.sdk.events;

import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

public class EventListener implements DidomiEventListener {
    public void ready(ReadyEvent event) {
    }

    public void consentChanged(ConsentChangedEvent event) {
    }

    public void error(ErrorEvent event) {
    }
}
