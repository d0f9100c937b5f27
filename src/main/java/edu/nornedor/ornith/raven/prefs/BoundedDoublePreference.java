package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Program;

import java.util.Objects;

/** Preference subclass for double type Preferences with upper and lower bounds. */
public class BoundedDoublePreference extends DoublePreference implements BoundedPreference<Double> {

    /**
     * Bounds are inclusive. Neither the constructor nor setValue checks the default or the value
     * against them.
     */
    private Double lowerBound;
    private Double upperBound;

    /**
     * Standard Preference constructor.
     *
     * @param key unique String key to reference this preference and distinguish
     * it from others
     * @param name String to identify this preference to the user
     * @param category PreferenceCategory to which this preference belongs
     * @param description String providing more information for the user
     * @param defaultValue the default value for this Preference
     * @param lowerBound Number for the inclusive lower bound on the value range
     * @param upperBound Number for the inclusive upper bound on the value range
     * @param exclusions Program subset this Preference does not apply to (null
     * for no exclusions, which is the default)
     */
    BoundedDoublePreference(String key, String name,
            PreferenceCategory category, String description,
            Double defaultValue, Double lowerBound,
            Double upperBound, Program[] exclusions) {

        super(key, name, category, description, defaultValue, exclusions);
        // The superclass constructor has already set this; the value stays at the default.
        this.value = defaultValue;
        this.upperBound = upperBound;
        this.lowerBound = lowerBound;
    }

    @Override
    public Class<?> getType() {
        return Double.class;
    }

    @Override
    public Double getValue() {
        return this.value;
    }

    @Override
    public void setValue(Object value) {
        // Stores the value without checking it against the bounds. Callers must use checkBounds to
        // find out whether it is in range.
        this.value = ((Double) value).doubleValue();
    }

    @Override
    public BoundedDoublePreference getClone() {
        // Passes the bound objects through unchanged and copies the current value, so the clone
        // has the same range and value.
        BoundedDoublePreference preference = new BoundedDoublePreference(this.getKey(),
                this.getName(), PreferenceCategory.valueForName(this.getCategory()),
                this.getPlainDescription(), this.getDefault().doubleValue(), this.lowerBound,
                this.upperBound, this.getExclusions());
        preference.value = this.value.doubleValue();
        return preference;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof BoundedDoublePreference)) {
            return false;
        }
        final BoundedDoublePreference comparison = (BoundedDoublePreference) obj;

        // The bounds are not compared directly. They take part through the Min and Max text that
        // getDescription appends.
        return Objects.equals(this.value, comparison.getValue())
                && Objects.equals(this.getName(), comparison.getName())
                && Objects.equals(this.getKey(), comparison.getKey())
                && Objects.equals(this.getCategory(), comparison.getCategory())
                && Objects.equals(this.getDescription(), comparison.getDescription());
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, getName(), getKey(), getCategory(), getDescription());
    }

    @Override
    public String getDescription() {
        // For example, the overlap preference reads "...\n  Default: 20.0\n  Min: 0.0\n  Max:
        // 100.0".
        return super.getDescription() + "\n  Min: " + this.lowerBound + "\n  Max: " + this.upperBound;
    }

    @Override
    public boolean checkBounds() {
        // Inclusive on both ends: with bounds 0.0 and 100.0, the value 100.0 passes and 100.5
        // fails. NaN fails both comparisons, and a null bound throws on unboxing.
        return this.value >= this.getLowerBound() && this.value <= this.getUpperBound();
    }

    @Override
    public Double getLowerBound() {
        return this.lowerBound;
    }

    @Override
    public Double getUpperBound() {
        return this.upperBound;
    }
}
