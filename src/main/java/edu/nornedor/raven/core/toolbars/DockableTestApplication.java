/*
 * Builds a demo window in which two dockable toolbars, Save and Open, sit in the shared
 * ToolbarDock, and the same RavenAction objects also fill the Save and Open menus. start collects
 * each group of actions into a menu list and a toolbar list. It hands those lists to
 * RavenAction.populateToolbar and populateMenu, adds both toolbars to the dock, and then fills a
 * Toolbars menu from the dock. Two of the handlers flip one shared toggle field, so clicks on
 * different actions affect each other.
 */
package edu.nornedor.raven.core.toolbars;

import edu.nornedor.raven.core.ui.RavenAction;
import edu.nornedor.raven.core.utils.TestInjector;

import java.util.ArrayList;
import java.util.Random;

import javafx.application.Application;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.materialdesign2.MaterialDesignA;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.kordamp.ikonli.materialdesign2.MaterialDesignF;
import org.kordamp.ikonli.materialdesign2.MaterialDesignT;

public class DockableTestApplication extends Application {

    /**
     * Shared by the Save Selection and Open Sound handlers, and each click on either flips it.
     * Starting from false, Save Selection sets it true and disables Rotate. Open Sound then sets
     * it false and shows Open Folder. A second Save Selection sets it true again, so Rotate stays
     * disabled.
     */
    private boolean toggle = false;
    Random random = new Random();
    int count = 0;

    @Override
    public void start(Stage stage) throws Exception {
        // Called first, before ToolbarDock or any DockableToolbar is touched.
        TestInjector.inject();
        BorderPane root = new BorderPane();
        BorderPane center = new BorderPane();
        // The dock is one shared instance, placed as the center of an inner BorderPane that fills
        // the root's center; this leaves the root's top free for the menu bar.
        ToolbarDock dock = ToolbarDock.getInstance();

        root.setCenter(center);
        center.setCenter(dock);

        ArrayList<RavenAction> saveMenuActions;
        ArrayList<RavenAction> saveToolbarActions;

        saveMenuActions = new ArrayList<>();
        saveToolbarActions = new ArrayList<>();

        RavenAction rotateAction = new RavenAction("_Rotate Toolbars",
                FontIcon.of(MaterialDesign.MDI_ROTATE_90, 25));
        rotateAction.setAccelerator(new KeyCodeCombination(KeyCode.ENTER));
        // Flips the dock between HORIZONTAL and VERTICAL on each trigger, including the Enter
        // accelerator set above.
        rotateAction.setOnAction(event -> {
            if (dock.getOrientation().equals(Orientation.HORIZONTAL))
                dock.setOrientation(Orientation.VERTICAL);
            else
                dock.setOrientation(Orientation.HORIZONTAL);
        });

        RavenAction saveAsAction = new RavenAction("Save _As",
                FontIcon.of(MaterialDesignC.CONTENT_SAVE_COG_OUTLINE, 25));
        saveAsAction.setOnAction(e -> {
            System.out.println(saveAsAction.getTitle() + " action");
        });

        RavenAction saveAsListAction = new RavenAction("Save As _List File",
                FontIcon.of(MaterialDesignC.CONTENT_SAVE_EDIT_OUTLINE, 25)) {
            // Overridden to report false, so the demo includes one action that is never available.
            @Override
            public boolean isAvailable() {
                return false;
            }
        };
        saveAsListAction.setOnAction(e -> {
            System.out.println(saveAsListAction.getTitle() + " action");
        });

        RavenAction saveSelectionAction = new RavenAction("Save Selec_tion",
                FontIcon.of(MaterialDesignC.CONTENT_SAVE_ALERT_OUTLINE, 25));
        saveSelectionAction.setOnAction(e -> {
            toggle = !toggle;
            // Disables Rotate whenever the toggle is true after the flip, so Rotate's state also
            // depends on how often Open Sound was clicked.
            rotateAction.setDisable(toggle);
            System.out.println(saveSelectionAction.getTitle() + " action");
        });

        // The same four action objects go into both the menu list and the toolbar list, in the
        // same order.
        saveMenuActions.add(rotateAction);
        saveMenuActions.add(saveAsAction);
        saveMenuActions.add(saveAsListAction);
        saveMenuActions.add(saveSelectionAction);

        saveToolbarActions.add(rotateAction);
        saveToolbarActions.add(saveAsAction);
        saveToolbarActions.add(saveAsListAction);
        saveToolbarActions.add(saveSelectionAction);

        FontIcon fileIcon = FontIcon.of(MaterialDesignF.FILE_PLUS_OUTLINE, 25);
        FontIcon videoIcon = FontIcon.of(MaterialDesignF.FILE_VIDEO, 25);
        FontIcon folderIcon = FontIcon.of(MaterialDesignF.FOLDER_OPEN, 25);
        FontIcon tableIcon = FontIcon.of(MaterialDesignT.TABLE, 25);
        FontIcon tableLargeIcon = FontIcon.of(MaterialDesignT.TABLE_LARGE, 25);
        FontIcon workspaceIcon = FontIcon.of(MaterialDesignA.APPLICATION_COG, 25);

        RavenAction openSoundAction = new RavenAction("_Open Sound Files...", fileIcon);
        // Each click flips the shared toggle and swaps the caption and icon: true gives "Open
        // Sound" with the file icon, and false gives "Open Folder" with the folder icon.
        openSoundAction.setOnAction(event -> {
            toggle = !toggle;
            if (toggle) {
                openSoundAction.setGraphic(fileIcon);
                openSoundAction.setText("Open Sound");
            } else {
                openSoundAction.setGraphic(folderIcon);
                openSoundAction.setText("Open Folder");
            }
        });
        // Open Video and Open Folder reuse the Open Sound title and differ only in their icons.
        RavenAction openVideoAction = new RavenAction("_Open Sound Files...", videoIcon);
        RavenAction openFolderAction = new RavenAction("_Open Sound Files...", folderIcon);
        RavenAction openTableAction = new RavenAction("Open S_election Table...", tableIcon);
        RavenAction openSoundTableAction = new RavenAction("Open Sound S_election Table...", tableLargeIcon);
        RavenAction openWorkspaceAction = new RavenAction("Open _Workspace...", workspaceIcon);

        ArrayList<RavenAction> openMenuActions = new ArrayList<>();
        ArrayList<RavenAction> openToolbarActions = new ArrayList<>();

        openMenuActions.add(openSoundAction);
        openMenuActions.add(openVideoAction);
        openMenuActions.add(openFolderAction);
        openMenuActions.add(openTableAction);
        openMenuActions.add(openSoundTableAction);
        openMenuActions.add(openWorkspaceAction);

        openToolbarActions.add(openSoundAction);
        openToolbarActions.add(openVideoAction);
        openToolbarActions.add(openFolderAction);
        openToolbarActions.add(openTableAction);
        openToolbarActions.add(openSoundTableAction);
        openToolbarActions.add(openWorkspaceAction);

        DockableToolbar saveToolbar = new DockableToolbar("Save");
        Menu saveMenu = new Menu("Save");

        RavenAction.populateToolbar(saveToolbarActions, saveToolbar);
        RavenAction.populateMenu(saveMenuActions, saveMenu);

        DockableToolbar openToolbar = new DockableToolbar("Open");
        Menu openMenu = new Menu("Open");

        RavenAction.populateToolbar(openToolbarActions, openToolbar);
        RavenAction.populateMenu(openMenuActions, openMenu);

        dock.setOrientation(Orientation.HORIZONTAL);

        dock.add(saveToolbar, true);
        dock.add(openToolbar, true);

        MenuBar menuBar = new MenuBar();
        // Keeps the menu bar inside the window, even though main sets the screen-menu-bar system
        // property.
        menuBar.useSystemMenuBarProperty().set(false);

        Menu toolbarsMenu = new Menu("Toolbars");
        // addAll copies the dock's menu items at this moment, after both toolbars were added, so
        // items the dock produces later do not appear in this menu.
        toolbarsMenu.getItems().addAll(dock.getMenuItems());

        menuBar.getMenus().add(saveMenu);
        menuBar.getMenus().add(openMenu);
        menuBar.getMenus().add(toolbarsMenu);

        root.setTop(menuBar);

        stage.setScene(new Scene(root, 800, 500));
        stage.show();
    }

    public static void main(String[] args) {
        // Set before launch, so the property is in place before the JavaFX toolkit starts.
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        launch();
    }
}
