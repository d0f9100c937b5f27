/*
 * Builds a menu button that switches between the AnnotationAppViewMode values and reports each
 * switch. The constructor fills the button with one item per mode, labelled from the annotate
 * resource bundle, and starts in ANNOTATE. Choosing an item updates the stored mode, the button
 * text and the icon, then calls the onAction handler, so a handler has to be set before the user
 * picks a mode.
 */
package edu.nornedor.ornith.raven.app.annotate;

import edu.nornedor.raven.core.ui.RavenIcons;

import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import lombok.Getter;
import lombok.Setter;

/**
 * A button for changing the active app mode -- currently Annotate or Review.
 */
public class AnnotateAppModeSelector {
    @Getter
    private AnnotationAppViewMode appMode;
    @Setter
    EventHandler<ActionEvent> onAction;

    private final ContextMenu appModeMenu;
    private final MenuButton modeSwitchButton;

    public AnnotateAppModeSelector() {
        final var resourceBundle = ResourceBundle.getBundle("annotate", Locale.getDefault());

        appModeMenu = new ContextMenu();
        appMode = AnnotationAppViewMode.ANNOTATE;
        // The starting text and the purple graphic match ANNOTATE's label key and icon.
        modeSwitchButton = new MenuButton(resourceBundle.getString(appMode.labelKey));
        modeSwitchButton.setGraphic(getModeIcon(RavenIcons.getPurple()));
        modeSwitchButton.setContextMenu(appModeMenu);

        // Items follow enum declaration order; picking the mode that is already active still
        // updates the button and fires onAction.
        for (AnnotationAppViewMode view : AnnotationAppViewMode.values()) {
            final var menuItem = new MenuItem(resourceBundle.getString(view.labelKey));
            menuItem.setGraphic(getModeIcon(view.icon));
            menuItem.setOnAction(e -> setAppMode(view));
            modeSwitchButton.getItems().add(menuItem);
        }
    }

    /**
     * Create a BorderPane containing the mode switch button.
     */
    public BorderPane createModeSwitchBox() {
        final var pane = new BorderPane();
        pane.setPadding(new Insets(2.0));
        pane.setTop(modeSwitchButton);
        return pane;
    }

    /**
     * A new ImageView is built on each call because a JavaFX node can sit in only one parent; the
     * 20 by 20 fit keeps all mode icons the same size.
     */
    private ImageView getModeIcon(Image image) {
        final var icon = new ImageView(image);
        icon.setFitHeight(20);
        icon.setFitWidth(20);
        return icon;
    }

    private void setAppMode(AnnotationAppViewMode mode) {
        appMode = mode;

        final var resourceBundle = ResourceBundle.getBundle("annotate", Locale.getDefault());
        modeSwitchButton.setText(resourceBundle.getString(appMode.labelKey));
        modeSwitchButton.setGraphic(getModeIcon(appMode.icon));

        onAction.handle(new ActionEvent());
    }
}
