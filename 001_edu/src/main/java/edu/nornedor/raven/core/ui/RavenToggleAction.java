package edu.nornedor.raven.core.ui;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Control;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;

/**
 * Toggle variant of RavenAction. The menu form is a CheckMenuItem and the toolbar form a
 * ToggleButton, both bound two ways to selected, so every item built from one action shows the
 * same state.
 */
public class RavenToggleAction extends RavenAction {

    /**
     * Null means the toolbar buttons toggle independently.
     */
    private ToggleGroup toggleGroup = null;

    private BooleanProperty selected = new SimpleBooleanProperty(false);

    /**
     * A RavenAction represents an executable action that can easily be added to menus and
     * toolbars. For toolbar items, the {@code Action}'s description will be used as a tooltip.
     *
     * @param name    A non-empty String, visible whenever this Action is pushed onto a
     *                menu or a button.
     * @param graphic The icon for this action.  May be null.
     */
    public RavenToggleAction(String name, Node graphic) {
        // With a null description the tooltip is the name with underscores removed.
        super(name, null, graphic);
    }

    /**
     * A RavenAction represents an executable action that can easily be added to menus and
     * toolbars. For toolbar items, the {@code Action}'s description will be used as a tooltip.
     * If {@code description} is null, the {@code name} parameter will be used.
     *
     * @param name        A non-empty String, visible whenever this Action is pushed onto a
     *                    menu or a button.
     * @param description The description is used as the tooltip for toolbar buttons.  May be null.
     * @param graphic     The icon for this action.  May be null.
     */
    public RavenToggleAction(String name, String description, Node graphic) {
        super(name, description, graphic);
    }

    /**
     * Only toolbar buttons created after this call join the group; menu items never join it.
     */
    public void setToggleGroup(ToggleGroup toggleGroup) {
        this.toggleGroup = toggleGroup;
    }

    public final Boolean getSelected() {
        return selected != null ? selected.getValue() : null;
    }

    public final void setSelected(boolean value) {
        if (selected != null) {
            selected.set(value);
        }
    }

    public final BooleanProperty selectedProperty() {
        return selected;
    }

    @Override
    public MenuItem getMenuItem() {
        // Checking the menu item sets selected, which in turn updates every other menu item and
        // button of this action.
        MenuItem item = new CheckMenuItem();

        ((CheckMenuItem) item).selectedProperty().bindBidirectional(selected);
        item.setMnemonicParsing(true);
        item.textProperty().bind(textProperty());
        item.onActionProperty().bind(onActionProperty());
        item.disableProperty().bind(disableProperty());
        item.acceleratorProperty().bind(acceleratorProperty());
        return item;
    }

    @Override
    public Control getToolbarItem() {
        ButtonBase button = new ToggleButton();
        // Padding is 1 px here, against 3 px for plain action buttons.
        button.setPadding(new Insets(1));
        button.getStyleClass().add("raven-toggle-button");

        // Allow only one toggle button in the group to be selected.
        if (toggleGroup != null) {
            // The casts hold because the button is always created as a ToggleButton.
            toggleGroup.getToggles().add((ToggleButton) button);
        }
        button.setFocusTraversable(false);
        ((ToggleButton) button).selectedProperty().bindBidirectional(selected);
        button.setMnemonicParsing(true);
        // As with plain actions, the text flag is read only at creation time.
        if (super.getShowToolbarButtonText())
            button.textProperty().bind(textProperty());
        else
            button.setText(null);
        button.onActionProperty().bind(onActionProperty());
        button.disableProperty().bind(disableProperty());
        button.graphicProperty().bind(graphicProperty());
        Tooltip tip = new Tooltip();
        tip.textProperty().bind(descriptionProperty());
        button.setTooltip(tip);

        return button;
    }
}
