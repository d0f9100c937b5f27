package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Application;

import java.util.ResourceBundle;

/**
 * The categories of different user preferences, as shown in the GUI Preferences
 * display. The enum key values are the keys for the text content used in the
 * resource bundle.
 */
public enum PreferenceCategory {

    PRIVATE("PRIVATE"),
    VIEWS("pc.views"),
    OPTIONS("pc.options"),
    COLORS("pc.colors"),
    DEVELOPER("pc.developer"),
    DIALOGS("pc.dialogs"),
    PLAYBACK("pc.playback"),
    LOCATOR("pc.locator"),
    IMAGE("pc.image"),
    TABLE("pc.table"),
    MEASUREMENTS("pc.measurements"),
    SELECTIONS("pc.selections"),
    PRESETS("pc.presets"),
    FILTERS("pc.filters"),
    COLORMAPS("pc.colormaps"),
    AXIS("pc.axis"),
    PERFORMANCE("pc.performance"),
    REVIEW("pc.review");

    private String label;
    /**
     * Replaced on every toString call, so labels follow the language currently chosen in the
     * language manager.
     */
    private static ResourceBundle resourceBundle =
            Application.getLanguageManager().getResourceBundle("raven-core");

    PreferenceCategory(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        resourceBundle =
            Application.getLanguageManager().getResourceBundle("raven-core");

        // The PRIVATE label is returned directly instead of being looked up in the bundle.
        if (this.label == "PRIVATE") {
            return "PRIVATE";
        }

        // Throws MissingResourceException if the bundle has no entry for this label.
        return resourceBundle.getString(label);
    }

    /** Convert a String description into a PreferenceCategory. */
    public static PreferenceCategory valueForName(String name) {

        // The fallback when nothing matches, including a null name or a label produced under
        // another language.
        PreferenceCategory category = OPTIONS;

        for (PreferenceCategory c : PreferenceCategory.values()) {
            // Matches against the localized labels. The first category in declaration order wins
            // if two labels are the same.
            if (c.toString().equals(name)) {
                category = c;
                break;
            }
        }
        return category;
    }
}
