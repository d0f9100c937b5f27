package edu.nornedor.raven.core.table;

import edu.nornedor.ornith.raven.preset.PresetType;

/**
 * The preset type of the table column presets ({@link TableColumnsPreset}).
 */
public class TableColumnsPresetType extends PresetType {

    /**
     * Pairs the type name with the preset class that this type describes.
     */
    public TableColumnsPresetType() {
        super("Table Columns", TableColumnsPreset.class);
    }
}
