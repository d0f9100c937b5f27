/*
 * Defines a named preset that carries an editable list of AnnotationKeymapData. It also exposes
 * one shared string preference keyed "annotation.keymap.current" through a static getter.
 */
package edu.nornedor.raven.core.annotation;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.preset.Preset;
import edu.nornedor.ornith.raven.product.Application;

import java.util.ArrayList;

public class AnnotationKeymapPreset extends Preset {

    private static final transient String ANNOTATION_KEYMAP_VALUES = "annotation.keymap.current";

    /**
     * Created once when the class loads, with an empty-string default, and shared by every
     * instance.
     */
    private static final transient StringPreference currentKeymap = Application.getPreferenceManager()
            .createPrivateStringPreference(ANNOTATION_KEYMAP_VALUES, "");

    private ArrayList<AnnotationKeymapData> values = new ArrayList<>();

    public AnnotationKeymapPreset(String title) {
        super(new AnnotationKeymapPresetType(), title);
    }

    // Getters
    public static StringPreference getCurrentKeymap() {
        return currentKeymap;
    }

    /**
     * Returns the live list, so callers edit the preset's contents directly.
     */
    public ArrayList<AnnotationKeymapData> getValues() { return values; }
}
