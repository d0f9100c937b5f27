package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.toolbars.DockableToolbar;

import java.util.ArrayList;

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
 * This class is intended to act as a base class for building actions that can
 * be added to menus, buttons and toolbars. An example use of it would be:
 * <pre>{@code
 * var openAction = new RavenAction("Open File", null);
 * openAction.setOnAction(event -> openFile());
 * openAction.setAccelerator(KeyCombination.keyCombination("Shortcut+O"));
 * mnuFile.getItems().add(openAction.getMenuItem());
 * toolbarPane.getChildren().add(openAction.getToolbarItem());
 * }</pre>
 */
public class RavenAction {
    private static final Logger LOG = LoggerFactory.getLogger(RavenAction.class);
    private       boolean                    showButtonText = false;
    private final BooleanProperty            disable        = new SimpleBooleanProperty(false);
    private final StringProperty             text           = new SimpleStringProperty("");
    private final StringProperty             description    = new SimpleStringProperty("");
    /**
     * These three properties are created lazily; their getters return null without creating them.
     */
    private       ObjectProperty<EventHandler<ActionEvent>> onAction;
    private       ObjectProperty<Node>                      graphic;
    private       ObjectProperty<KeyCombination>            accelerator;

    /**
     * Constructor. Sets title, description, and graphics.
     *
     * @param text        description to be used as title and tooltip.
     * @param description an optional longer description for tooltip.
     * @param graphic     a graphic to be used as the icon for the action.
     */
    public RavenAction(final String text, final String description, final Node graphic) {
        // A graphic that cannot be set is only logged, so the action is still built without an
        // icon.
        if (graphic != null) {
            try {
                graphicProperty().set(graphic);
            } catch (Exception e) {
                LOG.error("Could not set graphic for RavenAction {}, {}", text, e.getMessage());
            }
        }
        this.text.setValue(text);
        // Without a description the tooltip uses the text minus underscores, which mark mnemonics
        // in the bound items; "_Open File" becomes "Open File".
        this.description.setValue(description != null ? description : text.replaceAll("_", ""));
    }

    /**
     * Constructor using the text value as the description.
     *
     * @param title   description to be used as title and tooltip.
     * @param graphic a graphic to be used as the icon for the action.
     */
    public RavenAction(final String title, final Node graphic) {
        this(title, null, graphic);
    }

    public final Boolean getDisable() {
        return disable.getValue();
    }

    public final void setDisable(final boolean value) {
        this.disable.set(value);
    }

    public final BooleanProperty disableProperty() {
        return disable;
    }

    public final String getTitle() {
        return text.getValue();
    }

    public final void setText(final String value) {
        this.text.set(value);
    }

    public final StringProperty textProperty() {
        return text;
    }

    public final String getDescription() {
        return description.getValue();
    }

    public final void setDescription(final String value) {
        this.description.set(value);
    }

    public final StringProperty descriptionProperty() {
        return description;
    }

    public final void setOnAction(final EventHandler<ActionEvent> value) {
        onActionProperty().set(value);
    }

    public final EventHandler<ActionEvent> getOnAction() {
        return onAction == null ? null : onAction.get();
    }

    public final ObjectProperty<EventHandler<ActionEvent>> onActionProperty() {
        if (onAction == null) {
            // Gives the handler property this action as bean and "onAction" as name; invalidation
            // needs no extra work.
            onAction = new ObjectPropertyBase<EventHandler<ActionEvent>>() {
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

    public final void setAccelerator(final KeyCombination value) {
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

    /*
     * Override to control availability at runtime.
     */
    public boolean isAvailable() {
        return true;
    }

    /**
     * Each call builds a new MenuItem bound to this action, so every menu copy follows text,
     * handler, disable state and accelerator. Bound properties cannot be set on the item itself,
     * and the graphic is not carried over.
     */
    public MenuItem getMenuItem() {
        final MenuItem item = new MenuItem();
        item.setMnemonicParsing(true);
        item.textProperty().bind(text);
        item.onActionProperty().bind(onActionProperty());
        item.disableProperty().bind(disableProperty());
        item.acceleratorProperty().bind(acceleratorProperty());
        return item;
    }

    /**
     * Each call builds a new button bound to this action. Text is shown only if
     * setShowToolbarButtonText was called before this call; the tooltip always follows the
     * description.
     */
    public Control getToolbarItem() {
        final ButtonBase item = new Button();
        item.getStyleClass().add("raven-button");
        item.setMnemonicParsing(true);
        if (showButtonText) {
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

        return item;
    }

    public final void setGraphic(final Node value) {
        graphicProperty().set(value);
    }

    public final Node getGraphic() {
        return graphic == null ? null : graphic.get();
    }

    public final ObjectProperty<Node> graphicProperty() {
        if (graphic == null) {
            graphic = new SimpleObjectProperty<>(this, "graphic");
        }
        return graphic;
    }

    /**
     * Given a list of {@link RavenAction}s, apply them to the given menu. If the element is null
     * a separator menu item is used. If the element is a {@link Menu} then the menu is added
     * as is. If the RavenAction is not available then the entry is skipped.
     *
     * @param actions list of {@link RavenAction}s
     * @param menu    the menu on which to apply the actions.
     */
    public static void populateMenu(final ArrayList<? extends RavenAction> actions, final Menu menu) {
        for (final Object rA : actions) {
            if (rA instanceof Menu) {
                menu.getItems().add((Menu) rA);
            } else if (rA instanceof RavenAction rAction) {
                if (rAction.isAvailable()) {
                    menu.getItems().add(rAction.getMenuItem());
                }
            } else {
                menu.getItems().add(new SeparatorMenuItem());
            }
        }
    }

    /**
     * Given a list of {@link RavenAction}s, apply them to the given context menu. If the element is null
     * a separator menu item is used. If the element is a {@link Menu} then the menu is added
     * as is. If the RavenAction is not available then the entry is skipped.
     *
     * @param actions list of {@link RavenAction}s
     * @param menu    the menu on which to apply the actions.
     */
    public static void populateMenu(final ArrayList<? extends RavenAction> actions, final ContextMenu menu) {
        for (Object rA : actions) {
            if (rA instanceof Menu) {
                menu.getItems().add((Menu) rA);
            } else if (rA instanceof RavenAction rAction) {
                if (rAction.isAvailable()) {
                    menu.getItems().add(rAction.getMenuItem());
                }
            } else {
                menu.getItems().add(new SeparatorMenuItem());
            }
        }
    }

    /**
     * Apply a list of {@link RavenAction}s to the given toolbar. If the element is null a separator
     * is used. If the RavenAction is not available then the entry is skipped.
     *
     * @param actions list of {@link RavenAction}s
     * @param toolbar the toolbar on which to apply the actions.
     */
    public static void populateToolbar(final ArrayList<RavenAction> actions, final DockableToolbar toolbar) {
        // A null entry becomes a vertical separator; an unavailable action is skipped.
        for (var rA : actions) {
            if (rA != null) {
                if (rA.isAvailable()) {
                    toolbar.addControl(rA.getToolbarItem());
                }
            } else {
                toolbar.addControl(getToolbarSeparator());
            }
        }
    }

    /**
     * Call this to add the action text to the toolbar button.
     */
    public void setShowToolbarButtonText() {
        showButtonText = true;
    }

    public boolean getShowToolbarButtonText() {
        return showButtonText;
    }

    public static Separator getToolbarSeparator() {
        final var sep = new Separator(Orientation.VERTICAL);
        // Insets are top, right, bottom, left: 0, 2, 0, 5 pixels.
        sep.setPadding(new Insets(0, 2, 0, 5));
        return sep;
    }
}
