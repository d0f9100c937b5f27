package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.toolbars.DockableToolbar;

import java.util.ArrayList;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ObjectPropertyBase;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCombination;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RavenAction operates analogously to an Action.
 * A RavenAction is intended to support components that want to reuse GUI actions in
 * multiple locations, for example, as {@code MenuItem} and {@code Button}.
 * <p>
 * A RavenAction can be populated into a {@code Control}'s {@code Menu} or {@code ContextMenu}, and
 * to a {@code DockableToolbar}.
 * </p>
 */
public class RavenAction {

    private static final Logger sLog = LoggerFactory.getLogger(RavenAction.class);
    /** Whether to display text on toolbar button. */
    private boolean showButtonText = false;

    private final BooleanProperty disable = new SimpleBooleanProperty(false);
    private final StringProperty text = new SimpleStringProperty("");
    /** This description is used as tooltip. */
    private final StringProperty description = new SimpleStringProperty("");
    /**
     * These three properties are created lazily on first access; until then their getters return
     * null instead of creating them.
     */
    private ObjectProperty<EventHandler<ActionEvent>> onAction;
    private ObjectProperty<KeyCombination> accelerator;
    private ObjectProperty<Node> graphic;

    /**
     * A RavenAction represents an executable action that can easily be added to menus and
     * toolbars. For toolbar items, the {@code Action}'s description will be used as a tooltip.
     * If {@code description} is null, the {@code name} parameter without underscores will be used.
     *
     * @param name        A non-empty String, visible whenever this Action is pushed onto a
     *                    menu or a button.
     * @param description The description is used as the tooltip for toolbar buttons. May be null.
     * @param graphic     The icon for this action. May be null.
     */
    public RavenAction(String name, String description, Node graphic) {

        // A null graphic leaves the graphic property uncreated. If setting it throws, the error is
        // logged and the action is built without a graphic.
        if (graphic != null)
            try {
                graphicProperty().set(graphic);
            } catch (Exception e) {
                sLog.error("Could not set graphic for RavenAction {}, {}", name, e.getMessage());
            }
        text.setValue(name);
        // With no description, the tooltip is the name minus underscores, which are mnemonic
        // markers in menus and buttons. For example, "_Open File" gives the tooltip "Open File".
        this.description.setValue(Objects.requireNonNullElseGet(description, () ->
                name.replaceAll("_", "")));
    }

    public RavenAction(String name, Node graphic) {
        this(name, null, graphic);
    }

    public final Boolean getDisable() {
        return disable.getValue();
    }

    public final void setDisable(boolean value) {
        disable.set(value);
    }

    public final BooleanProperty disableProperty() {
        return disable;
    }

    public final String getTitle() {
        return text.getValue();
    }

    public final void setText(String value) {
        text.set(value);
    }

    public final StringProperty textProperty() {
        return text;
    }

    public final String getDescription() {
        return description.getValue();
    }

    public final void setDescription(String value) {
        description.set(value);
    }

    public final StringProperty descriptionProperty() {
        return description;
    }

    public final void setOnAction(EventHandler<ActionEvent> value) {
        onActionProperty().set(value);
    }

    public final EventHandler<ActionEvent> getOnAction() {
        return onAction == null ? null : onAction.get();
    }

    public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() {
        if (onAction == null) {
            // Changes need no side effect here; bean and name only identify the property as
            // "onAction" of this action.
            onAction = new ObjectPropertyBase<>() {
                @Override
                protected void invalidated() {
                }

                @Override
                public Object getBean() {
                    return RavenAction.this;
                }

                @Override
                public String getName() {
                    return "onAction";
                }
            };
        }
        return onAction;
    }

    public final void setAccelerator(KeyCombination value) {
        acceleratorProperty().set(value);
    }

    public final KeyCombination getAccelerator() {
        return accelerator == null ? null : accelerator.get();
    }

    public final ObjectProperty<KeyCombination> acceleratorProperty() {
        if (accelerator == null) {
            accelerator = new SimpleObjectProperty<>(this, "accelerator");
        }
        return accelerator;
    }

    /**
     * Subclasses can override to determine if the menu shows the action option
     * or separator.
     *
     * @return Whether or not to show the action option or separator
     */
    public boolean isAvailable() {
        // Checked each time a menu or toolbar is populated; returning false omits the item
        // entirely, not just disables it.
        return true;
    }

    /**
     * Returns this action as a MenuItem.
     *
     * @return The MenuItem representation of the action.
     */
    public MenuItem getMenuItem() {
        // Each call builds a new MenuItem bound one way to this action. Later changes to text,
        // handler, disable state or accelerator reach every item already created. The bound
        // properties cannot be set on the item itself.
        MenuItem item = new MenuItem();

        item.setMnemonicParsing(true);
        item.textProperty().bind(text);
        // Calling onActionProperty() and acceleratorProperty() here creates the lazy properties if
        // they do not exist yet.
        item.onActionProperty().bind(onActionProperty());
        item.disableProperty().bind(disable);
        item.acceleratorProperty().bind(acceleratorProperty());
        return item;
    }

    /**
     * Returns this action as a toolbar Control.
     *
     * @return The Control representation of the action.
     */
    public Control getToolbarItem() {

        // A new button per call, so one action can appear on several toolbars at once, all sharing
        // the bound state.
        ButtonBase button = new Button();
        button.setPadding(new Insets(3));
        button.getStyleClass().add("raven-button");

        button.setMnemonicParsing(true);
        // The text flag is read only when the button is built; setShowToolbarButtonText() must
        // come before this call to affect it.
        if (showButtonText)
            button.textProperty().bind(text);
        else
            button.setText(null);
        button.onActionProperty().bind(onActionProperty());
        button.disableProperty().bind(disable);
        button.graphicProperty().bind(graphicProperty());
        Tooltip tip = new Tooltip();
        tip.textProperty().bind(description);
        button.setTooltip(tip);

        return button;
    }

    /**
     * Sets the node that is used as the graphic in UI controls like Button and
     * MenuItem.
     *
     * @param value The node to be used as graphic
     */
    public final void setGraphic(Node value) {
        graphicProperty().set(value);
    }

    /**
     * Returns the graphic of the action, which may be null.
     *
     * @return The graphic of the action, or null if not yet set
     */
    public final Node getGraphic() {
        return graphic == null ? null : graphic.get();
    }

    /**
     * Defines the node to use as the graphic in the Action.
     *
     * @return The graphic property of the Action
     */
    public final ObjectProperty<Node> graphicProperty() {
        if (graphic == null) {
            graphic = new SimpleObjectProperty<>(this, "graphic");
        }
        return graphic;
    }

    /**
     * Entries are added in list order. A null entry becomes a separator whether or not its
     * neighbours are shown, so hidden actions can leave adjacent or trailing separators.
     */
    static public void populateMenu(ArrayList<? extends RavenAction> actions, Menu menu) {
        for (Object action : actions) {
            if (action instanceof Menu) {
                menu.getItems().add((Menu) action);
            } else if (action instanceof RavenAction actioni) {
                if (actioni.isAvailable())
                    menu.getItems().add(actioni.getMenuItem());
            } else {  // A null indicates a separator.
                menu.getItems().add(new SeparatorMenuItem());
            }

        }
    }

    /**
     * Same rules as the Menu overload, applied to a ContextMenu.
     */
    static public void populateMenu(ArrayList<? extends RavenAction> actions, ContextMenu menu) {
        for (Object action : actions) {
            if (action instanceof Menu) {
                menu.getItems().add((Menu) action);
            } else if (action instanceof RavenAction actioni) {
                if (actioni.isAvailable())
                    menu.getItems().add(actioni.getMenuItem());
            } else {  // A null indicates a separator.
                menu.getItems().add(new SeparatorMenuItem());
            }

        }
    }

    /**
     * A null entry becomes a vertical separator; an action whose isAvailable() is false is
     * skipped.
     */
    static public void populateToolbar(ArrayList<RavenAction> actions,
                                       DockableToolbar toolbar) {
        for (var action : actions) {
            if (action != null) {
                if (action.isAvailable())
                    toolbar.addControl(action.getToolbarItem());
            } else {
                toolbar.addControl(RavenAction.getToolbarSeparator());
            }
        }
    }

    /**
     * By default, only toolbar button icons are shown.
     */
    public void setShowToolbarButtonText() {
        showButtonText = true;
    }

    /**
     * Returns a boolean indicating whether the button shows text.
     */
    public boolean getShowToolbarButtonText() {
        return showButtonText;
    }

    /**
     * Returns a vertical separator for a toolbar.
     */
    public static Separator getToolbarSeparator() {
        Separator separator = new Separator(Orientation.VERTICAL);
        // Insets run top, right, bottom, left: 5 px before the separator and 2 px after it.
        separator.setPadding(new Insets(0, 2, 0, 5));
        return separator;
    }
}
