/*
 * Hosts the review gallery's configuration and review tool tabs in a TabPane and routes calls
 * between ReviewWindow and those tabs. Tab selection changes and focus gains call
 * onToolPanelSelected on the selected tab, while event table changes reach only the selected tab.
 * Selected-event updates are forwarded to the review tab, and table selection refreshes the config
 * tab's overlay checkboxes. Key presses on the pane go to the window's review key handler.
 */
package edu.nornedor.raven.core.review;

import edu.nornedor.raven.core.annotation.ToolPanelInterface;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.table.EventTableController;
import edu.nornedor.raven.core.view.RavenToolboxInterface;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyEvent;

import lombok.Getter;

public class ReviewGalleryToolboxPanel implements RavenToolboxInterface {
    @Getter
    private final TabPane toolboxPane;
    @Getter
    private final EventTabPaneController eventTabPaneController;
    private final ReviewToolPanel reviewToolPanel;
    private final ReviewConfigToolPanel reviewConfigToolPanel;
    private final ReviewWindow reviewWindow;

    public ReviewGalleryToolboxPanel(ReviewWindow reviewWindow, EventTabPaneController eventTabPaneController) {
        this.reviewWindow = reviewWindow;
        this.eventTabPaneController = eventTabPaneController;
        reviewToolPanel = new ReviewToolPanel(reviewWindow, this);
        // The config panel gets this instance while its fields are still being set; it only stores
        // the reference.
        reviewConfigToolPanel = new ReviewConfigToolPanel(reviewWindow, this);
        toolboxPane = new TabPane();
        // Tab order here fixes which tab is first and is used by the initial notifyToolPanel call
        // below.
        toolboxPane.getTabs().addAll(reviewConfigToolPanel, reviewToolPanel);

        toolboxPane.getSelectionModel().selectedItemProperty().addListener((
            ObservableValue<? extends Tab> observable, Tab oldTab, Tab newTab) -> {
                notifyToolPanel(newTab);
        });

        toolboxPane.setOnKeyPressed((KeyEvent event) -> reviewWindow.handleReviewKeyPressed(event));
        // The selection listener fires only on changes, so the tab selected at construction is
        // notified once here.
        notifyToolPanel(toolboxPane.getSelectionModel().getSelectedItem());

        eventTabPaneController.tableChangedProperty().addListener((ObservableValue<? extends Number> observable,
                                                                   Number oldValue, Number newValue) -> {
            // Check if the active Tab implements ToolPanelInterface, and if it does, inform it that the EventTable has
            // changed.  If that tool panel is not active, no need for it to update itself.
            Tab currentTab = toolboxPane.getSelectionModel().getSelectedItem();
            // Tabs that do not implement ToolPanelInterface are skipped, and an unselected tool
            // panel is not told about the table change.
            if (currentTab instanceof ToolPanelInterface)
                ((ToolPanelInterface) currentTab).onEventTableChange(eventTabPaneController.getCurrentTable());
        });

    }

    public void setSelectedEvent(SignalChartWindow chartWindow, EventDefinition def) {
        reviewToolPanel.setSelectedEvent(chartWindow, def);
    }

    public void setSelectedEventList(List<EventDefinition> selectedEventList) {
        reviewToolPanel.setSelectedEventList(selectedEventList);
    }

    /**
     * Unlike the table-change listener, this refreshes the config tab's checkboxes whichever tab
     * is selected.
     */
    public void setSelectedEventsTable(EventTableController eventTableController) {
        reviewConfigToolPanel.refreshAnnotationOverlayCheckboxList();
    }

    @Override
    public void gainFocus() {
        notifyToolPanel(toolboxPane.getSelectionModel().getSelectedItem());
    }

    @Override
    public void lostFocus() {
    }

    private void notifyToolPanel(Tab currentTab) {
        // A null or non-tool tab is ignored, so this is safe to call before any tab is selected.
        if (currentTab instanceof ToolPanelInterface tpi)
            tpi.onToolPanelSelected();
    }
}
