/*
 * Wraps a string combo box and a label in one row and lets the item list be replaced while keeping
 * a selection that is still among the new items.
 */
package edu.nornedor.raven.core.ui;

import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import lombok.Getter;

/**
 * A labelled combo box of strings.
 */
public class RavenComboBox {
    private final ComboBox<String> comboBox = new ComboBox<>();
    @Getter private final HBox contentPane;

    public RavenComboBox(String label, List<String> items) {
        contentPane = new HBox(10, new Label(label), comboBox);
        contentPane.setAlignment(Pos.CENTER_LEFT);
        setList(items);
    }

    /** Replaces the items, keeping the selected one if it is still there. */
    public void setList(List<String> items) {
        // The value is read before setAll, because replacing the items can clear the selection.
        String selected = comboBox.getValue();
        comboBox.getItems().setAll(items);
        // With "B" selected, new items A, B, C keep B selected; with A, C the selection is not
        // restored.
        if (selected != null && items.contains(selected)) comboBox.setValue(selected);
    }

    public ReadOnlyObjectProperty<String> selectedItemProperty() {
        return comboBox.getSelectionModel().selectedItemProperty();
    }
}
