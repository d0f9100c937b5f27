package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Program;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;

/**
 * Abstract superclass for the Preference classes.
 *
 * @param <T> type of the preference value
 */
public abstract class Preference<T> implements PropertySheet.Item, Comparable<PropertySheet.Item> {

        /**
         * The key is the identity other code uses to tell preferences apart; subclasses include it
         * in equals and hashCode.
         */
        private final String key;
        private final PreferenceCategory category;
        private final String name;
        private final String description;
        private final T defaultValue;
        /**
         * Held by reference. getExclusions hands out this same array, and every getClone passes it
         * on, so clones share it with the original.
         */
        private final transient Program[] exclusions;
        /**
         * Final and initialised empty, so getObservableValue always reports no observable value.
         */
        protected final transient Optional<ObservableValue<? extends Object>> observableValue = Optional.empty();
        /**
         * Listeners are kept in registration order and duplicates are allowed, so a listener added
         * twice is notified twice.
         */
        private final transient List<PreferenceChangeListener> listeners = new ArrayList<>();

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
        protected Preference(String key, String name, PreferenceCategory category,
                             String description, T defaultValue,
                             Program[] exclusions) {

                this.key = key;
                this.name = name;
                this.description = description;
                this.category = category;
                this.defaultValue = defaultValue;
                this.exclusions = exclusions;
        }

        /** Return the Preference's type as a Class instance. */
        @Override
        public abstract Class<?> getType();

        @Override
        public String getCategory() {
                // Returns the localized label, not the enum constant. getClone implementations
                // turn it back into a category with PreferenceCategory.valueForName, so the label
                // must map back uniquely.
                return category.toString();
        }

        /** Return boolean as to whether this Preference is excluded from a given Program. */
        public boolean isExcluded(Program program) {

                // Null and an empty array both mean the preference applies to every Program.
                if (this.exclusions == null || this.exclusions.length == 0) {
                        return false;
                } else {
                        // Each entry is matched with equals, and the first match wins. A null
                        // entry in the array would throw here.
                        for (Program p : this.exclusions) {
                                if (p.equals(program)) {
                                        return true;
                                }
                        }
                        return false;
                }
        }

        @Override
        public String getName() {
                return name;
        }

        /** Getter for excluded Programs. */
        public Program[] getExclusions() {
                return this.exclusions;
        }

        @Override
        public String getDescription() {
                // Appends the default to the user text. For example, "Window overlap" with default
                // 20.0 gives "Window overlap\n  Default: 20.0". Because subclasses compare
                // getDescription in equals, the default value takes part in equality through this
                // text.
                return description + "\n  Default: " + defaultValue;
        }

        /** Return description without any added value information. */
        public String getPlainDescription() {
                // Used by getClone so the copy does not get the "Default:" suffix appended a
                // second time.
                return description;
        }

        /** Return default value for this Preference. */
        public T getDefault() {
                return defaultValue;
        }

        @Override
        public Optional<ObservableValue<? extends Object>> getObservableValue() {
                return observableValue;
        }

        /** Return String key for this Preference. */
        public String getKey() {
                return key;
        }

        @Override
        public String toString() {
                // The hex suffix comes from the value-based hashCode, so equal preferences print
                // the same suffix.
                return "[" + this.getName() + " type: <" + this.getType().getSimpleName() +
                        "> key: " + this.getKey() + " value: " + this.getValue() + " default: " + this.getDefault() + "] " +
                        Integer.toHexString(this.hashCode());
        }

        /**
         * Fire to listeners when this Preference undergoes a change.
         *
         * @param source Preference which actually changed
         */
        @SuppressWarnings("rawtypes")
        protected void fireChangeEvent(Preference source) {

                // The event carries the given source, which need not be this preference.
                PreferenceChangeEvent event = new PreferenceChangeEvent(source);
                // Listeners run in order on the calling thread. An exception from one stops the
                // rest. Adding a listener from inside a callback makes the ArrayList iteration
                // fail.
                for (PreferenceChangeListener listener : listeners) {
                        listener.changed(event);
                }
        }

        /** Add the specified PreferenceChangeListener to this Preference. */
        public void addPreferenceChangeListener(PreferenceChangeListener listener) {
                listeners.add(listener);
        }

        @Override
        public abstract boolean equals(Object obj);

        @Override
        public abstract int hashCode();

        /** Compare this with the provided PropertySheet Item. */
        @Override
        public int compareTo(PropertySheet.Item o) {
                // Orders by display name, ignoring case. "Overlap" and "overlap" compare as 0 even
                // when the preferences are not equal.
                return this.getName().compareToIgnoreCase(o.getName());
        }

        /**
         * Return an untied copy of this preference which maintains all of the Preference's original
         * properties (including default, current value, etc), and which can be placed in a user
         * preferences list.
         *
         * @return returned Preference object
         */
        public abstract Preference<T> getClone();
}
