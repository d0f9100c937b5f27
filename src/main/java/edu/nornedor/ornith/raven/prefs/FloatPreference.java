package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Program;

import java.util.Objects;

/** Preference subclass for float type Preferences. */
public class FloatPreference extends Preference<Float> {

    protected Float value;

    /**
     * Standard Preference constructor.
     *
     * @param key unique String key to reference this preference and distinguish it from others
     * @param name String to identify this preference to the user
     * @param category PreferenceCategory to which this preference belongs
     * @param description String providing more information for the user
     * @param defaultValue the default value for this Preference
     * @param exclusions Program subset this Preference does not apply to (null for no exclusions, which is the default)
     */
    FloatPreference(String key, String name,
                    PreferenceCategory category, String description,
                    Float defaultValue, Program[] exclusions) {

        super(key, name, category, description, defaultValue, exclusions);
        this.value = defaultValue;
    }

    @Override
    public Class<?> getType() {
        return Float.class;
    }

    @Override
    public Float getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // Throws ClassCastException for a non-Float argument, and NullPointerException for null.
        this.value = ((Float) value).floatValue();
    }

    @Override
    public Preference<Float> getClone() {
        // The category is rebuilt from its localized label and falls back to OPTIONS if there is
        // no match.
        FloatPreference preference = new FloatPreference(
                this.getKey(),
                this.getName(),
                PreferenceCategory.valueForName(this.getCategory()),
                this.getPlainDescription(),
                this.getDefault().floatValue(),
                this.getExclusions());
        // Set after construction because the constructor always starts the copy at the default.
        preference.value = this.value.floatValue();

        return preference;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FloatPreference)) {
            return false;
        }
        final FloatPreference comparison = (FloatPreference) obj;

        // Float.equals treats NaN as equal to NaN, and 0.0f as different from -0.0f.
        return Objects.equals(this.value, comparison.getValue())
                && Objects.equals(this.getName(), comparison.getName())
                && Objects.equals(this.getKey(), comparison.getKey())
                && Objects.equals(this.getCategory(), comparison.getCategory())
                && Objects.equals(this.getDescription(), comparison.getDescription());
    }

    @Override
    public int hashCode() {

        return Objects.hash(value, getName(), getKey(), getCategory(),getDescription());

    }
}
