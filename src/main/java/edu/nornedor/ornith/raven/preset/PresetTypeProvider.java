package edu.nornedor.ornith.raven.preset;

import java.util.List;

/**
 * Plugin service (PluginLoader.Plugin.PRESET_TYPE) that provides preset types to the {@link PresetManager}.
 */
public interface PresetTypeProvider {

    /**
     * Returns the preset types this plugin adds to the PresetManager.
     */
    List<PresetType> getTypes();
}
