package edu.nornedor.ornith.raven.prefs;

/**
 * Expresses the modification of a {@link Preference} object's backing value.
 */
public class PreferenceChangeEvent {

    private String key;
    private Object value;
    
    public String getKey() {
        return this.key;
    }
    
    public Object getValue() {
        return this.value;
    }
    
    /**
     * value is whatever the caller passed to fireChangeEvent, with no copy made.
     */
    public PreferenceChangeEvent(String key, Object value) {
        this.key = key;
        this.value = value;
    }
    
}
