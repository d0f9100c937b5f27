package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Program;

import java.util.Objects;

/** Preference type representation of integer type Preferences. */
public class IntegerPreference extends Preference<Integer> {

    protected Integer value;

    /**
     * Standard Preference constructor
     *
     * @param key unique String key to reference this preference and distinguish it from others
     * @param name String to identify this preference to the user
     * @param category PreferenceCategory to which this preference belongs
     * @param description String providing more information for the user
     * @param defaultValue the default value for this Preference
     * @param exclusions Program subset this Preference does not apply to (null for no exclusions, which is the default)
     */
    IntegerPreference(String key, String name,
                      PreferenceCategory category, String description,
                      Integer defaultValue, Program[] exclusions) {
        super(key, name, category, description, defaultValue, exclusions);
        this.value = defaultValue;
    }

    @Override
    public Class<?> getType() {
        return Integer.class;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // Throws ClassCastException for a non-Integer argument, and NullPointerException for null.
        this.value = ((Integer) value).intValue();
    }

    @Override
    public Preference<Integer> getClone() {
        // Unboxes the default, so a null default throws here.
        IntegerPreference preference = new IntegerPreference(this.getKey(),
                this.getName(), PreferenceCategory.valueForName(this.getCategory()),
                this.getPlainDescription(), this.getDefault().intValue(), this.getExclusions());
        // Copies the current value, which the constructor had set to the default.
        preference.value = this.value.intValue();

        return preference;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntegerPreference)) {
            return false;
        }
        final IntegerPreference comparison = (IntegerPreference) obj;

        // The default takes part through the text of getDescription.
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
