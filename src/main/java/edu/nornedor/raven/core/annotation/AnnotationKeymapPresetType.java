package edu.nornedor.raven.core.annotation;

import edu.nornedor.ornith.raven.preset.PresetType;

/**
 * The preset type of the annotation key-map presets ({@link AnnotationKeymapPreset}).
 */
public class AnnotationKeymapPresetType extends PresetType {

    /**
     * Pairs the display name of this preset type with the preset class it stands for.
     */
    public AnnotationKeymapPresetType() {
        super("Annotation Keymap", AnnotationKeymapPreset.class);
    }
}
