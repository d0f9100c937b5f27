package edu.nornedor.ornith.raven.prefs;

/**
 * Expresses the modification of a {@link Preference} object's backing value.
 */
public class PreferenceChangeEvent {

    private Object value;
    
    public Object getValue() {
        return this.value;
    }
    
    public PreferenceChangeEvent(Object value) {
        this.value = value;
    }
    
}
