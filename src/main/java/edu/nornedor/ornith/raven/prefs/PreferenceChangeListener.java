package edu.nornedor.ornith.raven.prefs;

/**
 * Notified when the value of a {@link Preference} it was added to changes.
 */
public interface PreferenceChangeListener {

    /**
     * Called on the thread that fired the change, before fireChangeEvent returns.
     */
    void changed(PreferenceChangeEvent event);
}
