package edu.nornedor.raven.core.table;

import edu.nornedor.ornith.raven.preset.Preset;

import java.util.ArrayList;

/**
 * A preset holding the IDs of the displayed table columns, in display order.
 */
public class TableColumnsPreset extends Preset {

    /**
     * Column IDs in display order. The field is null until setDisplayedColumns is first called.
     */
    private ArrayList<String> displayedColumns;

    public TableColumnsPreset() {
        super(new TableColumnsPresetType(), "Table Columns Preset");
    }

    public ArrayList<String> getDisplayedColumns() {
        return displayedColumns;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up here.
     */
    public void setDisplayedColumns(ArrayList<String> displayedColumns) {
        this.displayedColumns = displayedColumns;
    }
}
