package edu.nornedor.ornith.raven.prefs;

import com.google.inject.Inject;

import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.ornith.raven.product.Program;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.prefs.BackingStoreException;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;

import org.controlsfx.control.PropertySheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages program preferences and their respective defaults/overrides. Such preferences may or may not eventually
 * be exposed to the user in a UI element. It is suggested that all objects that require preferences register them
 * centrally with a PreferenceManager, which interfaces with the underlying Java Preferences API and ensures the
 * preferences are properly stored and retrieved. Preferences displayed in the UI can of course be customized by the
 * user and saved automatically, whereas hidden preferences can be pre-tweaked programmatically and accessed by
 * developers.
 * 
 * 
 * <p>Preferences are indexed by a human-readable string label (the preference key) and may contain various values
 * (stored as type {@code T}) affecting program behavior. All preferences created through this interface support
 * a default value, which is the factory-set bottom line for the preference value in case it is not overrided and
 * the preference reverts to its default status in the UI.
 */
public class PreferenceManager {
    
    /**
     * For interfacing with the Java Preferences API.
     */
    private static java.util.prefs.Preferences prefs;
    
    /**
     * Stores {@link Preference}s by their String keys, for rapid retrieval during execution.
     */
    private static HashMap<String, Preference<?>> preferenceMap = new HashMap<>();
    
    /**
     * Stores {@code Preference}s by by numeric index, for display in the UI.
     */
    private static ObservableList<Preference<?>> preferenceList = FXCollections.observableArrayList();
    
    private static final Logger sLog = LoggerFactory.getLogger(PreferenceManager.class);
    
    /**
     * The program mode of the current application. Used to exclude inapplicable {@link Preference}s from the
     * UI in specified modes.
     */
    private static Program program;
    
    /**
     * Stores the current {@code Program} mode of the application and opens the Java preferences node for the
     * product.
     * 
     * @param identity The identity of the running application, providing the product's property name and program
     *                 mode.
     */
    @Inject
    private PreferenceManager(final ApplicationIdentity identity) {
        sLog.info("------->> Injecting " + getClass().getName());
        // The node is this package's user node plus a child named by the product's property name,
        // so each product keeps its own values. All fields are static: a second instance shares
        // the same map and list and replaces prefs and program for every caller.
        prefs = java.util.prefs.Preferences.userNodeForPackage(PreferenceManager.class)
                .node(identity.getProduct().getPropertyName());
        // getPreferences hides preferences excluded for this mode.
        program = identity.getProduct().getProgram();
    }

    /**
     * Adds the specified {@link Preference} to this PreferenceManager's internal list and map.
     * 
     * @param key    A unique, human-readable identifier for the preference, used to retrieve its value
     *                     programmatically.
     * @param pref   The new Preference object.
     */
    private void registerPreference(final String key, final Preference<?> pref) {
        // No check for an existing key. Registering a key twice leaves both objects in the list,
        // shown by getPreferences, while the map keeps only the later one.
        preferenceList.add(pref);
        preferenceMap.put(key, pref);
    }
    
    /**
     * Creates a new integer-typed preference with the specified attributes. The preference is automatically added to
     * the PreferenceManager, and its value is retrieved from the Java Preferences API or assigned the default if not
     * present.
     * 
     * @param key          A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param name         An identifying label for the preference which appears in a special user-facing property
     *                     sheet.
     * @param category     The {@link PreferenceCategory} to which this preference belongs.
     * @param description  A human-readable description of the preference's meaning and intended function.
     * @param defaultValue The default value of the preference, which may be used to reset preferences to factory
     *                     settings.
     * @param exclusions   An array of {@link Program}s for which this preference is irrelevant and may be excluded
     *                     from the user-facing property sheet.
     * 
     * @return The newly-constructed {@link IntegerPreference}.
     */
    public IntegerPreference createIntegerPreference(final String key, final String name,
            final PreferenceCategory category, final String description, final Integer defaultValue,
            final Program... exclusions) {
        sLog.debug("Creating Integer Preference: " + key);
        final IntegerPreference pref = new IntegerPreference(key, name, category, description, defaultValue, exclusions);
        // The store holds strings; a missing key gives null, and the default is used.
        String result = prefs.get(key, null);
        
        if (result != null) {
            try {
                // A stored value that does not parse as an int, such as "3.5" or "abc", falls back
                // to the default. The stored string stays in the store until the value is next
                // written.
                pref.setValue(Integer.valueOf(result.toString()));
            } catch (final NumberFormatException e) {
                pref.setValue(defaultValue);
            }
        } else {
            pref.setValue(defaultValue);
        }

        // Registered only after a value is set, so no listed preference is without a value.
        registerPreference(key, pref);
        return pref;
    }
    
    /**
     * Creates a new {@link IntegerPreference} that is hidden from the UI and stored in the internal {@link
     * PreferenceCategory#PRIVATE} category.
     * 
     * @param key          A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param defaultValue The default integer value of the preference, used if no stored value is present.
     * 
     * @return The newly-constructed {@link IntegerPreference}.
     */
    public IntegerPreference createPrivateIntegerPreference(final String key, final Integer defaultValue) {
        sLog.debug("Creating Private Integer Preference: " + key);
        // The key doubles as name and description; the PRIVATE category keeps this out of
        // getPreferences and so out of the dialog.
        return createIntegerPreference(key, key, PreferenceCategory.PRIVATE, key, defaultValue);
    }
    
    /**
     * Creates a new {@link StringPreference} that is hidden from the UI and stored in the internal {@link
     * PreferenceCategory#PRIVATE} category.
     * 
     * @param key          A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param defaultValue The default value of the preference, used if no stored value is present.
     * 
     * @return The newly-constructed {@link StringPreference}.
     */
    public StringPreference createPrivateStringPreference(final String key, final String defaultValue) {
        sLog.debug("Creating Private String Preference: " + key);
        return createStringPreference(key, key, PreferenceCategory.PRIVATE, key, defaultValue);
    }
    
    /**
     * Creates a new bounded integer-typed preference with the specified attributes. The preference is automatically
     * added to the PreferenceManager, and its value is retrieved from the Java Preferences API or assigned the default
     * if not present.
     * 
     * @param key           A human-readable identifier for the preference, used to retrieve its value
     *                      programmatically.
     * @param name          An identifying label for the preference which appears in a special user-facing property
     *                      sheet.
     * @param category      The {@link PreferenceCategory} to which this preference belongs.
     * @param description   A human-readable description of the preference's meaning and intended function.
     * @param defaultValue  The default value of the preference, which may be used to reset preferences to factory
     *                      settings.
     * @param lowerBound    The lower bound of the preference's legal values.
     * @param upperBound    The upper bound of the preference's legal values.
     * @param exclusions    An array of {@link Program}s for which this preference is irrelevant and may be excluded
     *                      from the user-facing property sheet.
     * 
     * @return The newly-constructed {@link BoundedIntegerPreference}.
     */
    public BoundedIntegerPreference createBoundedIntegerPreference(final String key, final String name,
            final PreferenceCategory category, final String description, final Integer defaultValue,
            final Integer lowerBound, final Integer upperBound, final Program... exclusions) {
        sLog.debug("Creating Bounded Integer Preference: " + key);
        // This method itself does not compare the stored value with the bounds; checkBounds is
        // only called from validatePreferences.
        final BoundedIntegerPreference pref = new BoundedIntegerPreference(key, name, category, description, defaultValue,
                                                                           lowerBound, upperBound, exclusions);
        String result = prefs.get(key, null);
        
        if (result != null) {
            try {
                pref.setValue(Integer.valueOf(result.toString()));
            } catch (final NumberFormatException e) {
                pref.setValue(defaultValue);
            }
        } else {
            pref.setValue(defaultValue);
        }

        registerPreference(key, pref);
        return (BoundedIntegerPreference) pref;
    }
    
    /**
     * Creates a new float-typed preference with the specified attributes. The preference is automatically added to
     * the PreferenceManager, and its value is retrieved from the Java Preferences API or assigned the default if not
     * present.
     * 
     * @param key           A human-readable identifier for the preference, used to retrieve its value
     *                      programmatically.
     * @param name          An identifying label for the preference which appears in a special user-facing property
     *                      sheet.
     * @param category      The {@link PreferenceCategory} to which this preference belongs.
     * @param description   A human-readable description of the preference's meaning and intended function.
     * @param defaultValue  The default value of the preference, which may be used to reset preferences to factory
     *                      settings.
     * @param exclusions    An array of {@link Program}s for which this preference is irrelevant and may be excluded
     *                      from the user-facing property sheet.
     * 
     * @return The newly-registered {@link FloatPreference}.
     */
    public FloatPreference createFloatPreference(final String key, final String name, final PreferenceCategory category,
            final String description, final Float defaultValue, final Program... exclusions) {
        sLog.debug("Creating Float Preference: " + key);
        final FloatPreference pref = new FloatPreference(key, name, category, description, defaultValue, exclusions);
        String result = prefs.get(key, null);
        
        if (result != null) {
            try {
                // Float.valueOf also accepts forms such as "1e3", "NaN" and "Infinity", so those
                // are kept rather than replaced with the default.
                pref.setValue(Float.valueOf(result.toString()));
            } catch (final NumberFormatException e) {
                pref.setValue(defaultValue);
            }
        } else {
            pref.setValue(defaultValue);
        }

        registerPreference(key, pref);
        return pref;
    }
    
    /**
     * Creates a new double-typed preference with the specified attributes. The preference is automatically added to
     * the PreferenceManager, and its value is retrieved from the Java Preferences API or assigned the default if not
     * present. This method builds a {@link DoublePreference}, not a BoundedDoublePreference; see {@link 
     * #createBoundedDoublePreference(String, String, PreferenceCategory, String, Double, Double, Double, Program...)} 
     * for a bounded one.
     * 
     * @param key          A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param name         An identifying label for the preference which appears in a special user-facing property
     *                     sheet.
     * @param category     The {@link PreferenceCategory} to which this preference belongs.
     * @param description  A human-readable description of the preference's meaning and intended function.
     * @param defaultValue The default value of the preference, which may be used to reset preferences to factory
     *                     settings.
     * @param exclusions   An array of {@link Program}s for which this preference is irrelevant and may be excluded from
     *                     the user-facing property sheet.
     * 
     * @return The newly-registered {@link DoublePreference}.
     */
    public DoublePreference createDoublePreference(final String key, final String name, final PreferenceCategory category,
            final String description, final Double defaultValue, final Program... exclusions) {
        sLog.debug("Creating Double Preference: " + key);
        final DoublePreference pref = new DoublePreference(key, name, category, description, defaultValue, exclusions);
        String result = prefs.get(key, null);
        
        if (result != null) {
            try {
                // As with floats, "NaN" and "Infinity" parse and are kept.
                pref.setValue(Double.valueOf(result.toString()));
            } catch (final NumberFormatException e) {
                pref.setValue(defaultValue);
            }
        } else {
            pref.setValue(defaultValue);
        }

        registerPreference(key, pref);
        return pref;
    }
    
    /**
     * Creates a new {@link DoublePreference} that is hidden from the UI and stored in the internal {@link
     * PreferenceCategory#PRIVATE} category.
     * 
     * @param key          A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param defaultValue The default double value of the preference, used if no stored value is present.
     * 
     * @return The newly-constructed {@link DoublePreference}.
     */
    public DoublePreference createPrivateDoublePreference(final String key, final Double defaultValue) {
        sLog.debug("Creating Private Double Preference " + key);
        return createDoublePreference(key, key, PreferenceCategory.PRIVATE, key, defaultValue);
    }
    
    /**
     * Creates a new bounded double-typed preference with the specified attributes. The preference is automatically
     * added to the PreferenceManager, and its value is retrieved from the Java Preferences API or assigned the default
     * if not present. The returned preference is a {@link BoundedDoublePreference}.
     * 
     * @param key           A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param name          An identifying label for the preference which appears in a special user-facing property
     *                      sheet.
     * @param category      The {@link PreferenceCategory} to which this preference belongs.
     * @param description   A human-readable description of the preference's meaning and intended function.
     * @param defaultValue  The default value of the preference, which may be used to reset preferences to factory
     *                      settings.
     * @param lowerBound    The lower bound of the preference's legal values.
     * @param upperBound    The upper bound of the preference's legal values.
     * @param exclusions    An array of {@link Program}s for which this preference is irrelevant and may be excluded
     *                      from the list and property sheet.
     * 
     * @return The newly-registered {@link BoundedDoublePreference}.
     */
    public DoublePreference createBoundedDoublePreference(final String key, final String name,
            final PreferenceCategory category, final String description, final Double defaultValue,
            final double lowerBound, final double upperBound, final Program... exclusions) {
        sLog.debug("Creating Double Preference: " + key);
        // Declared as DoublePreference though the object is a BoundedDoublePreference; callers
        // that need the bounds must cast.
        final DoublePreference pref = new BoundedDoublePreference(key, name, category, description, defaultValue,
                                                                   lowerBound, upperBound, exclusions);
        String result = prefs.get(key, null);
        
        if (result != null) {
            try {
                pref.setValue(Double.valueOf(result.toString()));
            } catch (final NumberFormatException e) {
                pref.setValue(defaultValue);
            }
        } else {
            pref.setValue(defaultValue);
        }

        registerPreference(key, pref);
        return pref;
    }
    
    /**
     * Creates a new boolean-typed preference with the specified attributes. The preference is automatically added to
     * the PreferenceManager, and its value is retrieved from the Java Preferences API or assigned the default if not
     * present. 
     * 
     * @param key          A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param name         An identifying label for the preference which appears in a special user-facing property
     *                     sheet.
     * @param category     The {@link PreferenceCategory} to which this preference belongs.
     * @param description  A human-readable description of the preference's meaning and intended function.
     * @param defaultValue The default value of the preference, which may be used to reset preferences to factory
     *                     settings.
     * @param exclusions   An array of {@link Program}s for which this preference is irrelevant and may be excluded from
     *                     the user-facing property sheet.
     * 
     * @return The newly-registered {@link BooleanPreference}.
     */
    public BooleanPreference createBooleanPreference(final String key, final String name,
            final PreferenceCategory category, final String description, final Boolean defaultValue,
            final Program... exclusions) {
        sLog.debug("Creating Boolean Preference: " + key);
        final BooleanPreference pref = new BooleanPreference(key, name, category, description, defaultValue, exclusions);
        String result = prefs.get(key, null);
        
        if (result != null) {
            // Boolean.valueOf gives true only for "true" in any case. Any other stored text gives
            // false, not the default.
            pref.setValue(Boolean.valueOf(result));
        } else {
            pref.setValue(defaultValue);
        }

        registerPreference(key, pref);
        return pref;
    }
    
    /**
     * Creates a new {@link BooleanPreference} that is hidden from the UI and stored in the internal {@link 
     * PreferenceCategory#PRIVATE} category.
     * 
     * @param key          A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param defaultValue The default value of the preference, used if no stored value is present.
     * 
     * @return The newly-constructed {@link BooleanPreference}.
     */
    public BooleanPreference createPrivateBooleanPreference(final String key, final Boolean defaultValue) {
        sLog.debug("Creating Private Boolean Preference: " + key);
        return createBooleanPreference(key, key, PreferenceCategory.PRIVATE, key, defaultValue);
    }
    
    /**
     * Creates a new dropdown preference with its values and default exposed explicitly in the UI. The preference is
     * automatically added to the PreferenceManager, and its value (which is always a String) is retrieved from the Java
     * Preferences API or assigned the default if not present.
     * 
     * @param key           A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param name          An identifying label for the preference which appears in a special user-facing property
     *                      sheet.
     * @param category      The {@link PreferenceCategory} to which this preference belongs.
     * @param description   A human-readable description of the preference's meaning and intended function.
     * @param choices       A list of choice strings to be offered in the editor.
     * @param defaultValue  The default value of the preference, which may be used to reset to factory settings.
     * @param exclusions    An array of programs for which this preference is irrelevant and may be excluded from lists
     *                      and property sheets.
     * 
     * @return The newly-constructed {@link ChoicePreference}.
     */
    public ChoicePreference createChoicePreference(final String key, final String name,
            final PreferenceCategory category, final String description, final List<String> choices,
            final String defaultValue, final Program... exclusions) {
        sLog.debug("Creating Choice Preference: " + key);
        final ChoicePreference pref =
                new ChoicePreference(key, name, category, description, choices, defaultValue, exclusions);
        String result = prefs.get(key, null);
        
        if (result != null) {
            // This method does not check the stored string against choices, so a value no longer
            // offered is still loaded.
            pref.setValue(new String(result));
        } else {
            pref.setValue(defaultValue);
        }

        registerPreference(key, pref);
        return pref;
    }
    
    /**
     * Creates a new string-valued preference with the specified attributes. The preference is automatically added to
     * the PreferenceManager, and its value is retrieved from Java Preferences or assigned the default if not present.
     * 
     * @param key           A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param name          An identifying label for the preference which appears in a special user-facing property
     *                      sheet.
     * @param category      The {@link PreferenceCategory} to which this preference belongs.
     * @param description   A human-readable description of the preference's meaning and intended function.
     * @param defaultVal    The default value of the preference, which may be used to reset to factory settings.
     * @param exclusions    An array of {@link Program}s for which this preference is irrelevant and may be excluded from
     *                      lists and property sheets.
     * 
     * @return The newly-constructed {@link StringPreference}.
     */
    public StringPreference createStringPreference(final String key, final String name,
            final PreferenceCategory category, final String description, final String defaultVal,
            final Program... exclusions) {
        sLog.debug("Creating String Preference: " + key);
        final StringPreference pref = new StringPreference(key, name, category, description, defaultVal, exclusions);
        String result = prefs.get(key, null);
        
        if (result != null) {
            pref.setValue(new String(result));
        } else {
            pref.setValue(defaultVal);
        }

        registerPreference(key, pref);
        return pref;
    }
    
    /**
     * Creates a new {@link ColorPreference} with the specified attributes. The preference is automatically added
     * to the PreferenceManager, and its value is retrieved from Java Preferences or assigned the default if not present
     * or not parseable.
     * 
     * @param key          A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param name         An identifying label for the preference which appears in a special user-facing property
     *                     sheet.
     * @param category     The {@link PreferenceCategory} to which this preference belongs.
     * @param description  A human-readable description of the preference's meaning and intended function.
     * @param defaultValue The default value of the preference, which may be used to reset to factory settings.
     * @param exclusions   An array of {@link Program}s for which this preference is irrelevant and may be excluded from
     *                     lists and property sheets.
     * 
     * @return The newly-constructed {@code ColorPreference}.
     */
    public ColorPreference createColorPreference(final String key, final String name, final PreferenceCategory category,
            final String description, final Color defaultValue, final Program... exclusions) {
        sLog.debug("Creating Color Preference: " + key);
        final ColorPreference pref =
                new ColorPreference(key, name, category, description, defaultValue, exclusions);
        String result = prefs.get(key, null);
        
        if (result != null) {
            try {
                // Color.web reads forms such as "#ff8800", "red", or the "0xff8800ff" that
                // Color.toString writes on store. Anything else throws and falls back to the
                // default.
                pref.setValue(Color.web(result));
            } catch (Exception e) {
                pref.setValue(defaultValue);
            }
        } else {
            pref.setValue(defaultValue);
        }

        registerPreference(key, pref);
        return pref;
    }
    
    /**
     * Filters and returns all {@link Preference}s stored by this repository. Some preferences are private and/or only
     * applicable to certain program modes and are excluded from the list accordingly.
     * 
     * @return A list of all preferences applicable to the current program mode.
     */
    public final ObservableList<Preference<?>> getPreferences() {
        // Builds a new list on each call, so adding to or removing from it does not touch the
        // registered list, though the Preference objects are shared. Private preferences are
        // detected by comparing category strings.
        return preferenceList.stream()
                             .filter(pref -> !pref.getCategory().equals(PreferenceCategory.PRIVATE.toString()))
                             .filter(pref -> !pref.isExcluded(program))
                             .collect(Collectors.toCollection(FXCollections::observableArrayList));
    }
    
    /**
     * Retrieves a single {@link Preference} by its string key, if present.
     * 
     * @param preferenceName The preference's human-readable key.
     * 
     * @return The {@link Preference}, or null if not present in this PreferenceManager instance.
     */
    public final Preference<?> getPreference(final String preferenceName) {
        return preferenceMap.get(preferenceName);
    }
    
    /**
     * Checks all bounded preferences to see if they have valid in-bounds values. This method is employed by the
     * PreferenceDialog class to check the user's changes before committing them.
     *
     * @param prefs The items to check.
     *
     * @return An Optional containing the first {@code BoundedPreference} encountered that is not in bounds; if no such preference exists it returns an empty Optional.
     */
    public Optional<BoundedPreference<?>> validatePreferences(final ObservableList<PropertySheet.Item> prefs) {
        Optional<BoundedPreference<?>> offender = Optional.empty();
        
        // Items that are not BoundedPreference are not checked, and list order decides which
        // offender is reported.
        for (PropertySheet.Item preference : prefs) {
            if (preference instanceof BoundedPreference) {
                if (!((BoundedPreference<?>) preference).checkBounds()) {
                    offender = Optional.of((BoundedPreference<?>) preference);
                    break;
                }
            }
        }
        
        return offender;
    }
    
    /**
     * Copies the preferences stored in the provided list back into the preference manager's backing preference
     * collection. This list is meant to be supplied by the property sheet's owning dialog. In other words, it promotes
     * changes made in the preference dialog so that they may now be accessed elsewhere in the code. The new values are
     * written immediately to the Java Preferences repository as well.
     * 
     * @param items The list of preferences whose values are to be promoted to the backing collection.
     */
    public void storePreferences(final ObservableList<PropertySheet.Item> items) {
        // Save each changed preference
        sLog.info("Storing preferences");
        
        for (PropertySheet.Item preference : items) {
            // Every item must be a Preference, or the cast throws ClassCastException.
            final Preference<?> castPref = (Preference<?>) preference;
            final Preference<?> originalPref = preferenceMap.get(castPref.getKey());
            
            // Unknown keys and values equal to the original are skipped, so neither listeners nor
            // the store see unchanged values.
            if (originalPref != null && !originalPref.equals(castPref)) {
                // The value is copied before listeners fire, so a listener that reads the
                // preference sees the new value.
                originalPref.setValue(castPref.getValue());
                originalPref.fireChangeEvent(castPref.getValue());
                // Stored as toString, the same text the create methods parse on the next start,
                // e.g. Integer 42 as "42". A null value throws NullPointerException here.
                prefs.put(originalPref.getKey(), originalPref.getValue().toString());
                sLog.info("\"" + originalPref.getName() + "\" is now " + originalPref.getValue().toString());
            }
        }
    }
    
    /**
     * Returns a {@link String} containing all registered preferences sorted by key, along with their respective values.
     * If a preference value has changed from default, it is indicated with an asterisk. This method is for debugging
     * and diagnostics purposes.
     * 
     * @return The human-readable string of preferences.
     */
    public String getSortedPreferencesString() {
        final StringBuffer buf = new StringBuffer();
        // Walks the map, so private and program-excluded preferences are included. TreeSet order
        // is case-sensitive: "Zoom" sorts before "alpha".
        final SortedSet<String> sortedPrefs = new TreeSet<>(preferenceMap.keySet());
        buf.append("[ Preference List (* denotes change from default) ]" + "\n");
        
        for (final String key : sortedPrefs) {
            final Preference<?> objPref = preferenceMap.get(key);
            if (!objPref.getValue().equals(objPref.getDefault())) {
                buf.append("* ");
            } else {
                buf.append("  ");
            }
            buf.append(objPref.getKey()+"="+objPref.getValue().toString()+"\n");
        }
        
        return buf.toString();
    }
    
    /**
     * Fires a value change event for the given {@link Preference} to notify any listeners, then writes its current
     * value to the Java Preferences store.
     * 
     * @param preference The preference to be stored.
     */
    public void storePreference(final Preference<?> preference) {
        // Fires even when the value has not changed, and notifies listeners before writing to the
        // store.
        preference.fireChangeEvent(preference.getValue());
        prefs.put(preference.getKey(), preference.getValue().toString());
    }
    
    /**
     * Removes the given preference from both the PreferenceManager and the Java Preferences store.
     * 
     * @param preference The preference to be deleted.
     */
    public void deletePreference(final Preference<?> preference) {
        // List.remove drops the first element that equals reports as equal to this preference, not
        // necessarily this same object.
        preferenceMap.remove(preference.getKey());
        prefs.remove(preference.getKey());
        preferenceList.remove(preference);
    }
    
    /**
     * Sets every registered preference to its default, fires a value change event to update associated listeners,
     * and clears the Java Preferences store.
     */
    public void resetPreferences() {
        sLog.info("Resetting all preferences to defaults");
        
        // Walks the full list, private and program-excluded preferences included.
        for (Preference<?> pref : preferenceList) {
            try {
                // Each preference is handled on its own, so a failure is logged and the rest are
                // still reset.
                pref.setValue(pref.getDefault());
                pref.fireChangeEvent(pref.getDefault());
            } catch (Exception e) {
                sLog.error("Error while resetting prference \"" + pref.getDescription() + "\" to default: " 
                                   + pref.getDefault(), e);
            }
        }
        
        // Get rid of all stored preferences so factory defaults will be used next time the program loads
        try {
            // The in-memory values are already reset even if this clear fails; the old stored
            // values then return on the next start.
            prefs.clear();
        } catch (BackingStoreException e) {
            sLog.error("Could not clear preferences.", e);
            e.printStackTrace();
        }
    }
    
}
