/*
 * Keeps the COPPA flow's state in the shared preferences file named by PREFS: a flag for a
 * confirmed adult and two string sets, one of pending and one of accepted e-mails. Every change
 * reads the current set, edits a copy and writes the copy back with apply.
 */
package games.my.mrgs.coppa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the COPPA flow learned: an adult player, and the parents' e-mails waiting for or having
 * given consent.
 */
public final class CoppaStorage {
    private static final String PREFS = "mrgscoppa";
    private static final String KEY_ADULT = "accepted_adult_user";
    private static final String KEY_PENDING = "pending_emails";
    private static final String KEY_ACCEPTED = "accepted_emails";

    private final SharedPreferences prefs;

    CoppaStorage(Context context) {
        prefs = MRGSSharedPreferences.newInstance(context, PREFS);
    }

    public boolean wasAcceptedAdultUser() {
        return prefs.getBoolean(KEY_ADULT, false);
    }

    public void setAcceptedAdultUser() {
        // Only ever set to true; only clear resets it.
        prefs.edit().putBoolean(KEY_ADULT, true).apply();
    }

    public boolean hasSavedPendingEmails() {
        return !getPendingEmails().isEmpty();
    }

    public List<String> getPendingEmails() {
        // Returns a fresh list in no defined order, which is empty when nothing is stored.
        return new ArrayList<>(prefs.getStringSet(KEY_PENDING, new HashSet<>()));
    }

    public void addPendingEmail(String email) {
        // A set drops duplicates, so adding an e-mail that is already pending changes nothing.
        final Set<String> pending = new HashSet<>(getPendingEmails());
        pending.add(email);
        prefs.edit().putStringSet(KEY_PENDING, pending).apply();
    }

    public void removePendingEmail(String email) {
        final Set<String> pending = new HashSet<>(getPendingEmails());
        // Removing an e-mail that is not pending writes back the same set.
        pending.remove(email);
        prefs.edit().putStringSet(KEY_PENDING, pending).apply();
    }

    public boolean hasAtLeastOneAcceptedEmail() {
        return !prefs.getStringSet(KEY_ACCEPTED, new HashSet<>()).isEmpty();
    }

    /**
     * A parent confirmed this e-mail: it is no longer pending.
     */
    public void acceptEmail(String email) {
        // Copied because the set that getStringSet returns must not be modified in place.
        final Set<String> accepted = new HashSet<>(prefs.getStringSet(KEY_ACCEPTED, new HashSet<>()));
        accepted.add(email);
        final Set<String> pending = new HashSet<>(getPendingEmails());
        pending.remove(email);
        // Both sets are written through one editor, so once applied the e-mail is never seen as
        // both accepted and pending.
        prefs.edit().putStringSet(KEY_ACCEPTED, accepted).putStringSet(KEY_PENDING, pending).apply();
    }

    public void clear() {
        // Removes every key in this file, the adult flag included.
        prefs.edit().clear().apply();
    }
}
