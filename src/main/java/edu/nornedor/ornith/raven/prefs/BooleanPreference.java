package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Program;

import java.util.Objects;

/** Representation for boolean Preferences. */
public class BooleanPreference extends Preference<Boolean> {

    /**
     * Starts at the default and is replaced only through setValue or getClone.
     */
    protected Boolean value;

    /**
     * Standard Preference constructor.
     *
     * @param key unique String key to reference this preference and distinguish
     * it from others
     * @param name String to identify this preference to the user
     * @param category PreferenceCategory to which this preference belongs
     * @param description String providing more information for the user
     * @param defaultValue the default value for this Preference
     * @param exclusions Program subset this Preference does not apply to (null
     * for no exclusions, which is the default)
     */
    BooleanPreference(String key, String name,
            PreferenceCategory category, String description,
            Boolean defaultValue, Program[] exclusions) {
        super(key, name, category, description, defaultValue, exclusions);
        this.value = defaultValue;
    }

    @Override
    public Class<?> getType() {
        return Boolean.class;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // Any non-Boolean argument throws ClassCastException, and null throws NullPointerException
        // on unboxing.
        this.value = ((Boolean) value).booleanValue();
    }

    @Override
    public Preference<Boolean> getClone() {
        // The category is rebuilt from its localized label. If the label no longer matches under
        // the current language, the clone falls back to OPTIONS.
        BooleanPreference preference = new BooleanPreference(this.getKey(),
                this.getName(), PreferenceCategory.valueForName(this.getCategory()),
                this.getPlainDescription(), this.getDefault().booleanValue(), this.getExclusions());
        // Set after construction because the constructor always starts the copy at the default
        // value.
        preference.value = this.value.booleanValue();
        return preference;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BooleanPreference)) {
            return false;
        }
        final BooleanPreference comparison = (BooleanPreference) obj;

        // The value is unboxed, so both preferences must hold a non-null value. The default takes
        // part through the text of getDescription.
        return (value.booleanValue() == comparison.getValue().booleanValue()
                && Objects.equals(this.getName(), comparison.getName())
                && Objects.equals(this.getKey(), comparison.getKey())
                && Objects.equals(this.getCategory(), comparison.getCategory())
                && Objects.equals(this.getDescription(), comparison.getDescription()));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal preferences hash alike.
        return Objects.hash(value.booleanValue(), getName(), getKey(), getCategory(), getDescription());
    }
}
