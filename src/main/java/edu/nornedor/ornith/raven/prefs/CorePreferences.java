/*
 * Registers Raven's core preferences with the application-wide preference manager from a static
 * initializer, so they are defined once, when this class is first loaded. Keys are public so other
 * code can look the preferences up, while defaults stay private. Display names and descriptions
 * come from the "raven-core" resource bundle for the default locale.
 */
package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Application;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.paint.Color;

/** Declaration of the components of Raven's core preferences. */
public class CorePreferences {

    public static final String BOOL_CHECK_UPDATES_AT_STARTUP_KEY = "updates.checkAtStartup";
    private static final boolean BOOL_CHECK_UPDATES_AT_STARTUP_DEFAULT = true;

    public static final String DOUBLE_OVERLAP_PERCENT_KEY = "overlap";
    private static final double DOUBLE_OVERLAP_PERCENT_DEFAULT = 20.0;

    public static final String BOOL_USE_DUTY_CYCLE_AXIS_KEY = "axis.use.duty.cycle";
    private static final boolean BOOL_USE_DUTY_CYCLE_DEFAULT = false;

    public static final String BOOL_SHOW_FILE_BOUNDARIES_KEY = "show.file.boundaries";
    private static final boolean BOOL_SHOW_FILE_BOUNDARIES_DEFAULT = true;

    public static final String COLOR_FILE_BOUNDARIES_KEY = "file.boundaries.color";
    /**
     * Full green at half opacity, from Color.color(red, green, blue, opacity).
     */
    private static final Color COLOR_FILE_BOUNDARIES_DEFAULT =
            Color.color(0.0, 1.0, 0.0, 0.5);

    /**
     * This must stay above the static block, because static initializers run in textual order; if
     * it were moved below, the block would find it null. A missing bundle makes getBundle throw,
     * so class initialization fails.
     */
    private static final ResourceBundle resourceBundle =
            ResourceBundle.getBundle("raven-core", Locale.getDefault());

    public static final String INT_FILE_BOUNDARIES_KEY = "file.boundaries.number";
    private static final int INT_FILE_BOUNDARIES_KEY_DEFAULT = 100;

    /**
     * No default constant here: the default of 5 and bounds of 3 to 15 are passed inline at
     * registration below.
     */
    public static final String RECENT_ITEMS_SIZE_KEY = "recent.items.size";

    static {
        // Every definition below is passed to this one shared manager, each in a single create
        // call.
        final PreferenceManager preferenceManager = Application.getPreferenceManager();

        preferenceManager.createBooleanPreference(
                BOOL_CHECK_UPDATES_AT_STARTUP_KEY,
                resourceBundle.getString("check.for.updates.when.raven.starts"),
                PreferenceCategory.OPTIONS,
                resourceBundle.getString("check.for.updates.description"),
                BOOL_CHECK_UPDATES_AT_STARTUP_DEFAULT
        );

        // The 0.0 and 100.0 bounds are inclusive in BoundedDoublePreference.checkBounds, so the
        // default of 20.0 lies inside them. The translated label gets " (%)" appended, so a label
        // X is shown as "X (%)".
        preferenceManager.createBoundedDoublePreference(
                DOUBLE_OVERLAP_PERCENT_KEY,
                resourceBundle.getString("overlap") + " (%)",
                PreferenceCategory.VIEWS,
                resourceBundle.getString("overlap.preference.description"),
                DOUBLE_OVERLAP_PERCENT_DEFAULT,
                0.0,
                100.0
        );

        preferenceManager.createBooleanPreference(
                BOOL_USE_DUTY_CYCLE_AXIS_KEY,
                resourceBundle.getString("use.duty.cycle.axis"),
                PreferenceCategory.AXIS,
                resourceBundle.getString("use.duty.cycle.description"),
                BOOL_USE_DUTY_CYCLE_DEFAULT
        );

        preferenceManager.createBooleanPreference(
                BOOL_SHOW_FILE_BOUNDARIES_KEY,
                resourceBundle.getString("show.file.boundaries"),
                PreferenceCategory.AXIS,
                resourceBundle.getString("show.file.boundaries.description"),
                BOOL_SHOW_FILE_BOUNDARIES_DEFAULT
        );

        preferenceManager.createColorPreference(
                COLOR_FILE_BOUNDARIES_KEY,
                resourceBundle.getString("file.boundaries.color"),
                PreferenceCategory.AXIS,
                resourceBundle.getString("file.boundaries.color.description"),
                COLOR_FILE_BOUNDARIES_DEFAULT
        );

        // Plain integer preference with no range check, unlike the bounded one below.
        preferenceManager.createIntegerPreference(
                INT_FILE_BOUNDARIES_KEY,
                resourceBundle.getString("file.boundaries.number"),
                PreferenceCategory.AXIS,
                resourceBundle.getString("file.boundaries.number.description"),
                INT_FILE_BOUNDARIES_KEY_DEFAULT
        );

        // Arguments are default 5, lower bound 3 and upper bound 15; checkBounds accepts 3 and 15
        // but rejects 2 or 16.
        preferenceManager.createBoundedIntegerPreference(
                RECENT_ITEMS_SIZE_KEY,
                resourceBundle.getString("recent.items.size"),
                PreferenceCategory.OPTIONS,
                resourceBundle.getString("recent.items.size.description"),
                5,
                3,
                15
        );
    }
}
