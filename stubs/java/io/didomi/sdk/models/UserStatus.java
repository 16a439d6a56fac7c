// Stand-in for the Didomi consent SDK (not served here): the purposes and vendors the user
// enabled and disabled.
package io.didomi.sdk.models;

import java.util.Collections;
import java.util.Set;

/**
 * Only the global enabled and disabled ids are kept here; Didomi's own UserStatus also splits
 * purposes and vendors by consent and by legitimate interest.
 */
public class UserStatus {
    private final Purposes purposes;
    private final Vendors vendors;

    public UserStatus(Ids purposes, Ids vendors) {
        this.purposes = new Purposes(purposes);
        this.vendors = new Vendors(vendors);
    }

    public Purposes getPurposes() {
        return purposes;
    }

    public Vendors getVendors() {
        return vendors;
    }

    public static class Purposes {
        private final Ids global;

        Purposes(Ids global) {
            this.global = global;
        }

        public Ids getGlobal() {
            return global;
        }
    }

    public static class Vendors {
        private final Ids global;

        Vendors(Ids global) {
            this.global = global;
        }

        public Ids getGlobal() {
            return global;
        }
    }

    public static class Ids {
        private final Set<String> enabled;
        private final Set<String> disabled;

        public Ids(Set<String> enabled, Set<String> disabled) {
            this.enabled = Collections.unmodifiableSet(enabled);
            this.disabled = Collections.unmodifiableSet(disabled);
        }

        public Set<String> getEnabled() {
            return enabled;
        }

        public Set<String> getDisabled() {
            return disabled;
        }
    }
}
