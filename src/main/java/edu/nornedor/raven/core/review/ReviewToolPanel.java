/*
 * Builds a non-closable tab with a title, a selection label and one row per annotation key-map
 * entry; each row's button passes that row to the review window, which applies the annotation. The
 * rows follow the key-map dialog's shared list: they are rebuilt whenever that list changes and
 * each time the tab is selected. The label text is set only through the two selection methods.
 */
package edu.nornedor.raven.core.review;

import edu.nornedor.raven.core.annotation.AnnotationKeymapData;
import edu.nornedor.raven.core.annotation.AnnotationKeymapDialog;
import edu.nornedor.raven.core.annotation.ToolPanelInterface;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.table.EventTableController;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The annotation tab of the Review Gallery toolbox: the selected events and one button per annotation
 * key-map entry that annotates them.
 */
public class ReviewToolPanel extends Tab implements ToolPanelInterface {
    private final ReviewWindow reviewWindow;
    private final Label selectionLabel = new Label("No selection");
    /**
     * Holds the key-map rows, which every rebuild clears and refills.
     */
    private final VBox keymapBox = new VBox(5);

    public ReviewToolPanel(ReviewWindow reviewWindow, ReviewGalleryToolboxPanel reviewGalleryToolboxPanel) {
        this.reviewWindow = reviewWindow;
        setGraphic(FontIcon.of(BootstrapIcons.KEYBOARD, 15));
        setClosable(false);
        Label title = new Label("Annotate Selections");
        title.setUnderline(true);
        VBox box = new VBox(10, title, selectionLabel, keymapBox);
        box.setPadding(new Insets(10));
        setContent(box);
        // The cast selects the InvalidationListener overload of addListener, because a bare lambda
        // would also match the ListChangeListener overload; any change to the list then rebuilds
        // all rows.
        AnnotationKeymapDialog.getInstance().getCurrentData().addListener(
                (javafx.beans.InvalidationListener) o -> rebuildKeymapRows()); // the dialog's list listener reads its change later
        rebuildKeymapRows();
    }

    /**
     * Drops the old rows and creates new ones in list order, so an edited or removed entry never
     * keeps its old button.
     */
    private void rebuildKeymapRows() {
        keymapBox.getChildren().clear();
        for (AnnotationKeymapData data : AnnotationKeymapDialog.getInstance().getCurrentData()) {
            keymapBox.getChildren().add(new AnnotationValueFieldRow(data, reviewWindow));
        }
    }

    public void setSelectedEvent(SignalChartWindow chartWindow, EventDefinition def) {
        // A null event shows "No selection"; otherwise the label shows the event's id number.
        selectionLabel.setText(def == null ? "No selection" : "Selection " + def.getIdNum());
    }

    public void setSelectedEventList(List<EventDefinition> selectedEventList) {
        // Only a list of more than one event or an empty list changes the label; a one-element
        // list keeps the text that setSelectedEvent wrote.
        if (selectedEventList.size() > 1) selectionLabel.setText(selectedEventList.size() + " selections");
        else if (selectedEventList.isEmpty()) selectionLabel.setText("No selection");
    }

    @Override
    public void onToolPanelSelected() {
        // Rebuilding here makes the rows match the current key-map data each time the tab is
        // shown.
        rebuildKeymapRows();
    }

    @Override
    public void onEventTableChange(EventTableController eventTableController) {
    }
}
