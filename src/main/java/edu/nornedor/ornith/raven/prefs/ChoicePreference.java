package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Program;

import java.util.List;
import java.util.Objects;

/** Preference class for preferences which are defined by a String chosen from a set of options. */
@SuppressWarnings("WeakerAccess")
public class ChoicePreference extends Preference<String> {

    /**
     * Holds one entry from the options list. setValue does not check that the new value is in the
     * list.
     */
    protected String value;
    /**
     * The options list is held by reference. getList returns it and getClone passes it on, so
     * every copy shares the same list.
     */
    private final List<String> list;

    /**
     * Standard Preference constructor.
     *
     * @param key unique String key to reference this preference and distinguish
     * it from others
     * @param name String to identify this preference to the user
     * @param category PreferenceCategory to which this preference belongs
     * @param description String providing more information for the user
     * @param list List of the String options for this preference
     * @param defaultValue the default value for this Preference
     * @param exclusions Program subset this Preference does not apply to (null
     * for no exclusions, which is the default)
     */
    ChoicePreference(String key, String name,
            PreferenceCategory category, String description,
            List<String> list, String defaultValue,
            Program[] exclusions) {
        super(key, name, category, description, defaultValue, exclusions);
        this.value = defaultValue;
        this.list = list;
    }

    @Override
    public Class<?> getType() {
        return List.class;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // The value is copied into a separate String instance. A non-String argument throws
        // ClassCastException, and null throws NullPointerException.
        this.value = new String((String) value);
    }

    @Override
    public Preference<String> getClone() {
        // The default and current strings are copied, but the options list is shared with the
        // original.
        ChoicePreference preference = new ChoicePreference(this.getKey(),
                this.getName(), PreferenceCategory.valueForName(this.getCategory()),
                this.getPlainDescription(), this.list, new String(this.getDefault()),
                this.getExclusions());
        preference.value = new String(this.value);
        return preference;
    }

    public List<String> getList() {
        return list;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ChoicePreference)) {
            return false;
        }
        final ChoicePreference comparison = (ChoicePreference) obj;

        // Lists are compared element by element and in order, so the same options in a different
        // order make the preferences unequal.
        return Objects.equals(value, comparison.getValue())
                && Objects.equals(this.list, comparison.list)
                && Objects.equals(this.getName(), comparison.getName())
                && Objects.equals(this.getKey(), comparison.getKey())
                && Objects.equals(this.getCategory(), comparison.getCategory())
                && Objects.equals(this.getDescription(), comparison.getDescription());
    }

    @Override
    public int hashCode() {
        // The list is hashed by content, matching the list check in equals.
        return Objects.hash(value, list, getName(), getKey(), getCategory(), getDescription());
    }
}
