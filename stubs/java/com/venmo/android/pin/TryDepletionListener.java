// Stand-in for the unserved com.venmo.android.pin library (PIN screen): written from the app's callers.
package com.venmo.android.pin;

/** Told about failed PIN entries when the configuration limits the tries. */
public interface TryDepletionListener {
    /** A wrong PIN was entered; {@code triesRemaining} tries are left. */
    void onTryFailed(int triesRemaining);

    /** The last allowed try failed. */
    void onTriesDepleted();
}
