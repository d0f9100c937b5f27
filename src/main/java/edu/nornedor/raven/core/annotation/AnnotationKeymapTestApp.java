/*
 * A standalone JavaFX harness for AnnotationKeymapDialog. init prepares the product environment
 * (injector, data directory, locale, "raven-core" bundle) before start builds the window. A button
 * opens the singleton dialog. A list view mirrors the dialog's current keymap list and is rebuilt
 * whenever that list changes.
 */
package edu.nornedor.raven.core.annotation;

import edu.nornedor.raven.core.utils.TestInjector;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AnnotationKeymapTestApp extends Application {

    private AnnotationKeymapDialog dialog;

    @Override
    public void init() throws IOException {
        // Runs first, before the product Application lookups below.
        TestInjector.inject(); // run the test injector
        // With implicit exit on, the JavaFX runtime shuts down once the last window closes.
        Platform.setImplicitExit(true);
        notifyPreloader(new Preloader.ProgressNotification(0.3));

        Path ravenDataDir = edu.nornedor.ornith.raven.product.Application.getResourceManager().getRavenDataDir();
        System.out.println("Data Directory Path : " + ravenDataDir.toAbsolutePath());
        // Makes the product's active locale the JVM default, so later formatting and bundle
        // lookups use it.
        Locale.setDefault(edu.nornedor.ornith.raven.product.Application.getLanguageManager().getActiveLocale());
        // The returned bundle is discarded; the call only loads it before the UI starts.
        edu.nornedor.ornith.raven.product.Application.getLanguageManager().getResourceBundle("raven-core");
    }

    @Override
    public void start(Stage stage) {
        // Singleton, so every button click reopens the same dialog instance.
        dialog = AnnotationKeymapDialog.getInstance();
        Button button = new Button("Show Annotation Keymap Dialog");
        button.setOnAction(event -> {
            // show the custom dialog when the button is clicked
            dialog.showAndWait().ifPresent(result -> {
                System.out.println("Result: " + result);
            });
        });

        // create a new ListView to display the keymaps
        ListView listView = new ListView<>();
        // populate the ListView with the keymaps
        getKeymapsToListView(listView);

        VBox box = new VBox(10, button, listView);

        StackPane pane = new StackPane(box);

        Scene scene = new Scene(pane, 500, 300);
        stage.setTitle("Test App to show Annotation Keymap Dialog");
        stage.setScene(scene);
        stage.show();

        // Closing the main window also closes the dialog and exits through the product Application
        // with status 0.
        stage.setOnCloseRequest(e -> {
            dialog.close();
            edu.nornedor.ornith.raven.product.Application.exit(0);
        });
    }

    // populate the ListView with the keymaps
    private void getKeymapsToListView (ListView<String> listView) {
        // The list is observable; the listener below watches this same list, so edits made in the
        // dialog reach the view.
        ObservableList<AnnotationKeymapData> maps = dialog.getCurrentData();

        String s = "Initial Keymaps";
        listView.getItems().clear();
        listView.getItems().add(s);
        for (AnnotationKeymapData data : maps) {
            String value = data.toString();
            listView.getItems().add(value);
        }

        // Registered once, because start calls this method once.
        maps.addListener(new ListChangeListener<AnnotationKeymapData>() {
            @Override
            public void onChanged(Change<? extends AnnotationKeymapData> change) {
                // Advances to the first change without inspecting it. Every change rebuilds the
                // whole view from maps, e.g. removing one of two keymaps leaves the header plus
                // one row.
                change.next();
                String s = "Updated, Current Keymaps";
                listView.getItems().clear();
                listView.getItems().add(s);
                for (AnnotationKeymapData data : maps) {
                    String value = data.toString();
                    listView.getItems().add(value);
                }
            }
        });
    }

    public static void main(String[] args) {
        // launch() with no arguments uses this class, calling init and then start.
        launch();
    }
}
