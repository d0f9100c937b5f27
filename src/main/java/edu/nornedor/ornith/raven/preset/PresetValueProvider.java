package edu.nornedor.ornith.raven.preset;

/**
 * Provides the current values of a view as a preset, for a {@link PresetClient} to save or export.
 *
 * @param <T> the preset class.
 */
public interface PresetValueProvider<T extends Preset> {

    /**
     * Builds a new preset from the view's current values each call.
     */
    T getValuesAsPreset();
}
