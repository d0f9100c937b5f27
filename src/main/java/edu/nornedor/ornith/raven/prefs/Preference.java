package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Program;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;

/**
 * Represents an application preference. Preferences are indexed by a human-readable string label (the preference key) and
 * may contain various values (stored as type {@code T}) affecting program behavior. Individual {@code Preference}
 * subclasses may perform additional constraint-checking on the values they may assume, if applicable, and should expose
 * the {@link #getValue()} and {@link #setValue(Object)} methods as appropriate.
 * 
 * @param <T> The type of the preference's value.
 */
public abstract class Preference<T> implements PropertySheet.Item, Comparable<PropertySheet.Item> {
    
    /**
     * A human-readable identifier for the preference, used to retrieve its value programmatically.
     */
    private final String key;
    
    /**
     * The {@link PreferenceCategory} to which this {@code Preference} belongs.
     */
    private final PreferenceCategory category;
    
    /**
     * An identifying label for the preference which appears in a special user-facing property sheet.
     */
    private final String name;
    
    /**
     * A human-readable description of the preference's meaning and intended function.
     */
    private final String description;
    
    /**
     * The default value of this preference, which may be used to reset preferences to factory settings.
     */
    private final T defaultValue;
    
    /**
     * An array of {@link Program}s for which this preference is irrelevant and may be excluded from the user-facing
     * property sheet.
     */
    private final transient Program[] exclusions;
    
    /**
     * The observable value of this preference; always empty here.
     */
    protected final transient Optional<ObservableValue<? extends Object>> observableValue = Optional.empty();
    
    /**
     * A list of {@link PreferenceChangeListener}s which will be notified of changes to the preference's value.
     */
    private final transient List<PreferenceChangeListener> listeners = new ArrayList<>();
    
    /**
     * Constructs a new {@code Preference} instance with the specified attributes.
     * 
     * @param key         A human-readable identifier for the preference, used to retrieve its value programmatically.
     * @param name        An identifying label for the preference which appears in a special user-facing property sheet.
     * @param category    The {@link PreferenceCategory} to which this {@code Preference} belongs.
     * @param description A human-readable description of the preference's meaning and intended function.
     * @param defaultVal  The default value of the preference, which may be used to reset to factory settings.
     * @param exclusions  An array of {@link Program}s for which this preference is irrelevant and may be excluded from
     *                    the user-facing property sheet.
     */
    protected Preference(final String key, final String name, final PreferenceCategory category,
                         final String description, final T defaultVal, final Program[] exclusions) {
        // Arguments are stored as given; the exclusions array is not copied.
        this.key = key;
        this.name = name;
        this.description = description;
        this.category = category;
        this.defaultValue = defaultVal;
        this.exclusions = exclusions;
    }
    
    /**
     * Its simple name appears in toString.
     */
    @Override
    public abstract Class<?> getType();
    
    /**
     * For {@code Item} implementation; returns the name of the {@link PreferenceCategory} to which this preference
     * belongs.
     */
    @Override
    public String getCategory() {
        // PreferenceManager.getPreferences hides private preferences by comparing this string with
        // PRIVATE's, so category strings must stay distinct.
        return category.toString();
    }
    
    /**
     * Indicates whether this {@link Preference} is to be excluded from the user-facing property sheet when the
     * application is operating in the specified {@code Program} mode. 
     * 
     * @param program The current {@code Program} mode of the application.
     * @return        True if this {@code Preference} should be excluded from the property sheet; false otherwise.
     */
    public boolean isExcluded(final Program program) {
        // null and empty both mean the preference is shown in every program mode.
        if (exclusions == null || exclusions.length == 0) {
            return false;
        }
        
        for (final Program p : exclusions) {
            if (p.equals(program)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * For {@code Item} implementation; returns the name of this preference.
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * Returns the internal array itself, so writing into it changes which modes exclude this
     * preference.
     */
    public Program[] getExclusions() {
        return exclusions;
    }
    
    /**
     * For {@code Item} implementation; returns the description of this preference. A string representing the
     * preference's default value will be appended in a separate line.
     */
    @Override
    public String getDescription() {
        // For example, description "Gain" with default 3 gives "Gain\n  Default: 3", and a null
        // default prints "null".
        return description + "\n" + "  Default: " + defaultValue;
    }
    
    /**
     * Returns the preference's description as input during its creation.
     * 
     * @return The plain description of the preference.
     */
    public String getPlainDescription() {
        return description;
    }
    
    /**
     * Returns the default value of this preference.
     * 
     * @return The default value.
     */
    public T getDefault() {
        return defaultValue;
    }

    /**
     * For {@code Item} implementation; returns {@link #observableValue}.
     */
    @Override
    public Optional<ObservableValue<? extends Object>> getObservableValue() {
        return observableValue;
    }
    
    /**
     * Returns the human-readable key for this preference, used to retrieve its value programmatically.
     * 
     * @return The preference key.
     */
    public String getKey() {
        return key;
    }
    
    @Override
    public String toString() {
        // Calls getType, getValue and hashCode, so a subclass must have those usable before
        // toString is called.
        return "[" + getName() + " type: <" + getType().getSimpleName() + "> key: " + getKey() + " value: "
               + getValue() + " default: " + getDefault() + "] "
               + Integer.toHexString(hashCode());
    }
    
    /**
     * Listeners run on the calling thread, in the order they were added. val is passed on as given
     * and is not read back from this preference.
     */
    protected void fireChangeEvent(final Object val) {
        final PreferenceChangeEvent pce = new PreferenceChangeEvent(key, val);
        for (final PreferenceChangeListener pcl : listeners) {
            pcl.changed(pce);
        }
    }
    
    /**
     * Duplicates are not filtered, so a listener added twice is notified twice.
     */
    public void addPreferenceChangeListener(final PreferenceChangeListener pcl) {
        listeners.add(pcl);
    }
    
    /**
     * Used to tell whether a dialog clone differs from its original. storePreferences writes and
     * notifies, and Cancel in the dialog restores, only entries that are not equal.
     */
    @Override
    public abstract boolean equals(Object o);

    /**
     * Must stay consistent with equals; its value also ends toString.
     */
    @Override
    public abstract int hashCode();

    /**
     * For {@code Item} and {@link Comparable} implementation; sorts preferences alphabetically by name, ignoring case.
     */
    @Override
    public int compareTo(final PropertySheet.Item o) {
        // Compares display names, not keys, so two names that differ only in case compare as 0.
        return this.getName().compareToIgnoreCase(o.getName());
    }
    
    /**
     * Returns a copy of this Preference object. The preference dialog's {@link PropertySheet} creates a corresponding
     * editor for each cloned preference stored in its backing list.
     * 
     * @return A copy of this preference.
     */
    public abstract Preference<T> getClone();

}
