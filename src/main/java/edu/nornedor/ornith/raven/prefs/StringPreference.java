package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Program;

import java.util.Objects;

public class StringPreference extends Preference<String> {

    private String value;

    /**
     * @param category the category under which to list the preference in the UI {@link PreferenceDialog}
     * @param name the name of the preference, under which it is shown as a label
     * @param value the initial value
     */
    StringPreference(String key, String name, PreferenceCategory category, String description, String value, Program[] restrictions) {
        super(key, name, category, description, value, restrictions);
        this.value = value;
    }

    /**
     * @return the type of the object, used by the UI to choose an appropriate
     * editor
     */
    @Override
    public Class<?> getType() {
        return String.class;
    }

    /**
     * @return the value; the trim method is called in order to ensure
     * that no leading or trailing whitespace is returned
     */
    @Override
    public String getValue() {
        // The stored value must be non-null, because trim() runs on every read. A value passed to
        // the constructor is stored untrimmed and only trimmed here.
        return value.trim();
    }

    /**
     * The passed String is not stored directly; instead,
     * a new String is initialized from the passed String and then
     * trimmed in order to ensure that no leading or trailing whitespace remains.
     */
    @Override
    public void setValue(Object newValue) {
        // newValue must be a non-null String. Any other type throws ClassCastException.
        this.value = new String((String)newValue).trim();
    }

    /**
     * @return a deep clone of this preference
     */
    @Override
    public Preference<String> getClone() {
        StringPreference clone = new StringPreference(getKey(), getName(), PreferenceCategory.valueForName(getCategory()), getPlainDescription(), new String(getDefault()), getExclusions());
        // This is set after construction, because the constructor copies the default into value.
        clone.value = new String(this.value);
        return clone;
    }

    /**
     * Two StringPreferences will be considered equal
     * if they have the same value, name, key, category and description
     * @param obj instance of StringPreference to compare to.
     * @return true if this instance has the same value, name, key,
     * category and description as the given instance
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StringPreference)) {
            return false;
        }
        StringPreference p = (StringPreference) obj;
        // The stored field is compared with the other side's trimmed getValue(). They agree
        // whenever the stored value came through setValue.
        return Objects.equals(value, p.getValue()) &&
                Objects.equals(getName(), p.getName()) &&
                Objects.equals(getKey(), p.getKey()) &&
                Objects.equals(getCategory(), p.getCategory()) &&
                Objects.equals(getDescription(), p.getDescription());
    }

    /*
     * @return the hash code, computed from the value, name, key, category and description
     */
    @Override
    public int hashCode() {
        // This uses the same fields as equals, so equal instances hash alike.
        return Objects.hash(value, getName(), getKey(), getCategory(), getDescription());
    }
}
