/*
 * Numeric column whose display format is kept in a private per-column string preference and edited
 * through a number format dialog. Edits from a RavenDoubleTableCell must pass the builder's
 * validator and then become undoable edits on the property that the builder's callback supplies.
 * The format starts as a three-decimal pattern and is replaced by the dialog model's format once
 * the deferred JavaFX task runs. Whenever that preference changes, the format is rebuilt from the
 * preference text and the table is refreshed so the cells render again.
 */
package edu.nornedor.raven.core.controls;

import edu.nornedor.ornith.raven.prefs.PreferenceChangeEvent;
import edu.nornedor.ornith.raven.prefs.PreferenceChangeListener;
import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.ui.NumberFormatDataModel;
import edu.nornedor.raven.core.ui.NumberFormatDialog;
import edu.nornedor.raven.core.undo.UndoableEdit;
import edu.nornedor.raven.core.undo.UndoableEditGroup;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

public class RavenDoubleColumn extends RavenUnitTableColumn<Double> implements FormatProvider,
        PreferenceChangeListener {
    private final String prefKey;
    /**
     * Used until the dialog's format is applied; for example, 1234.5 renders as 1,234.500.
     */
    private NumberFormat format = new DecimalFormat("#,##0.000");
    /**
     * Stays null until the Platform.runLater task in the constructor has run on the JavaFX
     * application thread.
     */
    private NumberFormatDialog numberFormatDialog;
    StringPreference formatPreference;

    private RavenDoubleColumn(Builder builder) {
        super(builder);

        setCellValueFactory(cellValue -> {
            EventTableEntry entry = cellValue.getValue();
            return builder.propertyCallback.call(entry).asObject();
        });

        setCellFactory(column -> {
            RavenDoubleTableCell cell = new RavenDoubleTableCell(this);
            // Returning false makes the cell cancel the edit, so a rejected value leaves the
            // property untouched and adds nothing to the undo history.
            cell.setOnCommitProcess(item -> {
                EventTableEntry entry = cell.getTableRow().getItem();
                if (builder.validator.test(item, entry)) {
                    DoubleProperty property = builder.propertyCallback.call(entry);
                    UndoableEditGroup group = new UndoableEditGroup(this, new
                            UndoableEdit(property, property.getValue(), item));
                    Application.getUndoManager().executeEditGroup(group);

                    return true;
                }
                return false;
            });
            cell.addEventHandler(MouseEvent.MOUSE_CLICKED, builder.cellClickedHandler);

            return cell;
        });

        // There is one key per column ID, so columns that share an ID also share a format; an ID
        // of x gives the key col.format.x.
        prefKey = "col.format." + builder.columnID;
        formatPreference =
                (StringPreference) Application.getPreferenceManager().getPreference(prefKey);
        // Reuses a preference already registered under this key, and otherwise creates one whose
        // value is an empty string.
        if (formatPreference == null) {
            formatPreference = Application.getPreferenceManager()
                    .createPrivateStringPreference(prefKey, "");
        }
        formatPreference.addPreferenceChangeListener(this);
        // The dialog is built later on the JavaFX application thread, and its model's format then
        // replaces the default pattern.
        Platform.runLater(() -> {
            numberFormatDialog = new NumberFormatDialog(builder.resources, formatPreference);
            setFormatter(numberFormatDialog.getController().getModel().getFormat());
        });

        setOnEditCommit(builder.onEditCommit);
    }

    /**
     * Events for other keys are ignored. For this key, the new value is parsed into a format model
     * and applied to the dialog, and the resulting format is read back before refresh redraws the
     * cells.
     */
    @Override
    public void changed(PreferenceChangeEvent event) {
        if (event.getKey().equals(prefKey)) {
            numberFormatDialog.getController().applyModel(NumberFormatDataModel.fromString(
                    event.getValue().toString()));
            format = numberFormatDialog.getController().getModel().getFormat();
            refresh();
        }
    }


    @Override
    public NumberFormat getFormatter() {
        return format;
    }

    public void setFormatter(NumberFormat format) {
        this.format = format;
    }

    public NumberFormatDialog getNumberFormatDialog() {
        return numberFormatDialog;
    }

    public StringPreference getFormatPreference() {
        return formatPreference;
    }

    public static class Builder extends RavenUnitTableColumn.Builder<Double, Builder> {

        private final Callback<EventTableEntry, DoubleProperty> propertyCallback;

        public Builder(String name, Callback<EventTableEntry, DoubleProperty> propertyCallback,
                       ResourceBundle resources) {
            super(name, resources);
            this.propertyCallback = propertyCallback;
        }

        @Override
        public RavenDoubleColumn build() {
            return new RavenDoubleColumn(this);
        }

        @Override
        protected Builder self() {
            return this;
        }
    }
}
