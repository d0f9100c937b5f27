/*
 * Turns an action into a toggle whose menu and toolbar items share one selected property. Each
 * item is bound to it both ways, so checking any item, or calling setSelected, updates every item
 * built from the action. A toggle group takes effect only when it is set before getToolbarItem,
 * and it holds toolbar buttons only, never menu items.
 */
package edu.nornedor.raven.core.ui;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;

/**
 * A specialization of RavenAction to operate as a toggle.
 */
public class RavenToggleAction extends RavenAction{

    /**
     * While this is null, toolbar buttons are built without a group and toggle independently.
     */
    private       ToggleGroup toggleGroup = null;
    /**
     * This property is the single source of truth that every CheckMenuItem and ToggleButton
     * created by this action binds to.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);


    public RavenToggleAction(final String title, final Node graphic) {
        super(title, null, graphic);
    }
    public RavenToggleAction(final String text, final String description, final Node graphic) {
        super(text, description, graphic);
    }

    public void setToggleGroup(final ToggleGroup toggleGroup) {
        this.toggleGroup = toggleGroup;
    }

    public final Boolean getSelected() {
        return selected.getValue();
    }

    public final void setSelected(final boolean value) {
        if (selected != null) {
            selected.set(value);
        }
    }

    public final BooleanProperty selectedProperty() {
        return selected;
    }

    @Override
    public MenuItem getMenuItem() {
        final CheckMenuItem item = new CheckMenuItem();
        item.setMnemonicParsing(true);
        item.textProperty().bind(textProperty());
        item.onActionProperty().bind(onActionProperty());
        item.disableProperty().bind(disableProperty());
        item.acceleratorProperty().bind(acceleratorProperty());
        // The two-way binding lets clicking the menu item change the action's state, and a state
        // change made elsewhere re-checks this item.
        item.selectedProperty().bindBidirectional(selected);

        return item;
    }

    @Override
    public Control getToolbarItem() {
        final ToggleButton item = new ToggleButton();
        item.getStyleClass().add("raven-toggle-button");
        if (toggleGroup != null) {
            // Registering the button in the group makes selecting it deselect the other buttons in
            // that group.
            toggleGroup.getToggles().add(item);
        }
        item.setFocusTraversable(false);
        item.selectedProperty().bindBidirectional(selected);
        item.setMnemonicParsing(true);
        // The flag is read from the base class, so setShowToolbarButtonText also controls whether
        // toggle buttons show their text.
        if (super.getShowToolbarButtonText()) {
            item.textProperty().bind(textProperty());
        } else {
            item.setText(null);
        }
        item.onActionProperty().bind(onActionProperty());
        item.disableProperty().bind(disableProperty());
        item.graphicProperty().bind(graphicProperty());

        final Tooltip tt = new Tooltip();
        tt.textProperty().bind(descriptionProperty());
        item.setTooltip(tt);

        item.selectedProperty().bindBidirectional(selected);

        return item;
    }
}
