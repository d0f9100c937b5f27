package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Program;

import java.util.Objects;

import javafx.scene.paint.Color;

/** Preference class for Preferences defined by Colors. */
public class ColorPreference extends Preference<Color> {

    /**
     * setValue and getClone never keep a caller's or the original's Color instance; they build a
     * new one from its components.
     */
    protected Color value;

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
    ColorPreference(String key, String name,
            PreferenceCategory category, String description,
            Color defaultValue, Program[] exclusions) {
        super(key, name, category, description, defaultValue, exclusions);
        this.value = defaultValue;
    }

    @Override
    public Class<?> getType() {
        return Color.class;
    }

    @Override
    public Color getValue() {
        return value;
    }

    @Override
    public void setValue(Object value) {
        // The stored Color is a separate instance built from the argument's red, green, blue and
        // opacity. A non-Color argument throws ClassCastException.
        this.value = new Color(((Color) value).getRed(), ((Color) value).getGreen(),
                ((Color) value).getBlue(), ((Color) value).getOpacity());
    }

    @Override
    public Preference<Color> getClone() {
        // Both the default and the current value are rebuilt from their components, so the clone
        // holds no Color instance from the original.
        ColorPreference preference = new ColorPreference(this.getKey(),
                this.getName(), PreferenceCategory.valueForName(this.getCategory()),
                this.getPlainDescription(), new Color(this.getDefault().getRed(),
                this.getDefault().getGreen(), this.getDefault().getBlue(),
                this.getDefault().getOpacity()), this.getExclusions());
        preference.value = new Color(this.value.getRed(),
                this.value.getGreen(), this.value.getBlue(),
                this.value.getOpacity());
        return preference;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ColorPreference)) {
            return false;
        }
        final ColorPreference comparison = (ColorPreference) obj;

        // Colors are compared with Color.equals, and the default takes part through
        // getDescription.
        return Objects.equals(value, comparison.getValue())
                && Objects.equals(this.getName(), comparison.getName())
                && Objects.equals(this.getKey(), comparison.getKey())
                && Objects.equals(this.getCategory(), comparison.getCategory())
                && Objects.equals(this.getDescription(), comparison.getDescription());
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, getName(), getKey(), getCategory(), getDescription());
    }

}
