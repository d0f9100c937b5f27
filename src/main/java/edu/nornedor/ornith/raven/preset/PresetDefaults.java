/*
 * Lazily created singleton that maps each preset type to its default presets; getDefaults returns
 * the stored list, or null when the map has no entry, which PresetManager treats as no defaults to
 * write.
 */
package edu.nornedor.ornith.raven.preset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides access to default presets for preset types.
 */
public class PresetDefaults {

    private static PresetDefaults instance = null;

    Map<PresetType, ArrayList<? extends Preset>> defaultMap = new HashMap<>();

    public static PresetDefaults getInstance(){
        if(instance == null){
            instance = new PresetDefaults();
        }

        return instance;
    }

    private PresetDefaults(){

    }

    public ArrayList<? extends Preset> getDefaults(PresetType type){
        return defaultMap.get(type);
    }
}
