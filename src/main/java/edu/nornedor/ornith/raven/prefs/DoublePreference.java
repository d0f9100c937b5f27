package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Program;

import java.util.Objects;

/** Preference subclass for double type Preferences. */
public class DoublePreference extends Preference<Double> {

    protected Double value;

    /**
     * Standard Preference constructor for Preference types which will always apply (without exclusions).
     *
     * @param key unique String key to reference this preference and distinguish it from others
     * @param name String to identify this preference to the user
     * @param category PreferenceCategory to which this preference belongs
     * @param description String providing more information for the user
     * @param defaultValue the default value for this Preference
     */
    private DoublePreference(String key, String name,
                             PreferenceCategory category, String description, Double defaultValue) {
        // Passes null for the exclusions, which means the preference applies to every Program.
        super(key, name, category, description, defaultValue, null);
        this.value = defaultValue;
    }

    /**
     * Standard Preference constructor.
     *
     * @param key unique String key to reference this preference and distinguish it from others
     * @param name String to identify this preference to the user
     * @param category PreferenceCategory to which this preference belongs
     * @param description String providing more information for the user
     * @param defaultValue the default value for this Preference
     * @param exclusions Program subset this Preference does not apply to (null for no exclusions, which is the
     *                           default)
     */
    DoublePreference(String key, String name,
                     PreferenceCategory category,
                     String description, Double defaultValue,
                     Program[] exclusions) {

        super(key, name, category, description, defaultValue, exclusions);
        this.value = defaultValue;
    }

    @Override
    public Class<?> getType() {
        return Double.class;
    }

    @Override
    public Double getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // Throws ClassCastException for a non-Double argument, and NullPointerException for null.
        this.value = ((Double) value).doubleValue();
    }

    @Override
    public Preference<Double> getClone() {
        // The default is boxed again, and the current value is copied in after construction
        // because the constructor always starts the copy at the default.
        final DoublePreference preference = new DoublePreference(
                this.getKey(),
                this.getName(),
                PreferenceCategory.valueForName(this.getCategory()),
                this.getPlainDescription(),
                Double.valueOf(this.getDefault().doubleValue()),
                this.getExclusions()
        );
        preference.value = this.value.doubleValue();

        return preference;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DoublePreference)) {
            return false;
        }
        final DoublePreference comparison = (DoublePreference) obj;

        // Double.equals treats NaN as equal to NaN, and 0.0 as different from -0.0.
        return Objects.equals(this.value, comparison.getValue())
                && Objects.equals(this.getName(), comparison.getName())
                && Objects.equals(this.getKey(), comparison.getKey())
                && Objects.equals(this.getCategory(), comparison.getCategory())
                && Objects.equals(this.getDescription(), comparison.getDescription());
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal preferences hash alike.
        return Objects.hash(value, getName(), getKey(), getCategory(),getDescription());
    }
}
