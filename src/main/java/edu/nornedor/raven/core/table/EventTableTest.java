/*
 * Runs a JavaFX window that hosts the event tab pane, loaded from FXML with a stub selection
 * handler, for trying out adding, saving and loading event tables. Three buttons drive it: one
 * adds ten random events to the current table, one saves the current table to a file chosen in a
 * dialog, and one reads a table file into a new tab. Shortcut+A and Shortcut+D fire the add and
 * save buttons. All table work goes through the tab pane controller and its current table.
 */
package edu.nornedor.raven.core.table;

import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.json.RavenGson;
import edu.nornedor.raven.core.utils.TestInjector;
import edu.nornedor.raven.core.view.SelectionDisplayHandler;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test the basis features of an EventTabPane with EventTableController nodes.
 */
public class EventTableTest extends Application {

    private static final Logger LOG = LoggerFactory.getLogger(EventTableTest.class);

    private static final String RAVEN_TABLE_EXT = "*.raventable";
    /**
     * Shared by the save and load dialogs, so both list only files ending in .raventable.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER = new FileChooser.ExtensionFilter("Raven Event Table", RAVEN_TABLE_EXT);
    private Stage stage;

    /**
     * Stub selection handler with a fixed sample rate.
     */
    private final SelectionDisplayHandler mySelHandler = new SelectionDisplayHandler() {

        private SignalSource signal;
        private final ObservableList<EventDefinition> currentSelectionList = null;

        @Override
        public int getNyquist() {
            // Half of the fixed 48000 sample rate below.
            return 24000;
        }

        @Override
        public double getSampleRate() {
            return 48000;
        }

        @Override
        public void activateChartPane() {
        }

        @Override
        public void setSelectionsVisible(boolean visible) {
        }

        @Override
        public void updateVisibleRange() {
        }

        @Override
        public long getTotalSignalSpan() {
           // Reports a total signal span of zero.
           return 0;
        }

        @Override
        public void setSignalSource(SignalSource signal) {
            this.signal = signal;
        }

        @Override
        public SignalSource getSignalSource() {
            return signal;
        }

    };
    
    /**
     * Show an event tab pane with buttons to add random events and to save
     * and load event tables.
     *
     * @param stage The stage at which to display this GUI.
     */
    @Override
    public void start(Stage stage) throws Exception {
        TestInjector.inject();
        this.stage = stage;

        this.stage.setTitle("Signal Source Save/Load Test");
        this.stage.setMinHeight(500.0);
        this.stage.setMinWidth(800.0);
        this.stage.getIcons().add(edu.nornedor.ornith.raven.product.Application.getIcon());

        BorderPane root = new BorderPane();

        ResourceBundle bnd = ResourceBundle.getBundle("raven-core", Locale.getDefault());
        URL fxmlFile = EventTabPaneController.class.getResource("EventTabPane.fxml");
        ComponentProvider pane
                = new ComponentProvider<>(fxmlFile, bnd);
        // The controller must receive the stub handler through postInit before its tables are used
        // by the buttons.
        EventTabPaneController etpController = (EventTabPaneController) pane.getController();
        etpController.postInit(mySelHandler);

        root.setCenter(pane.getRoot());

        HBox menu = new HBox();
        menu.setSpacing(10);
        menu.setPadding(new Insets(3));

        Button addSelection = new Button("Add events");
        Button dumpTable = new Button("Dump Table");
        Button loadTable = new Button("Load Table");

        // Every generated event shares this reference instant, and the counter persists across
        // clicks, so the first click gives IDs 1–10 and the second gives 11–20.
        final Instant now = Instant.now();
        final AtomicInteger nextID = new AtomicInteger(1);
        addSelection.setOnAction(event -> {
            Random rnd = new Random();
            for (int i = 0; i < 10; i += 1) {
                // For index i the begin time is (i+1-r) s and the end time is (i+1+r') s, with r
                // and r' in [0,1). For i = 0 that puts the begin in (0,1] s and the end in [1,2)
                // s, so the begin never passes the end; frequencies fall in [10,100) and
                // [10000,20000).
                EventDefinition ed = new EventDefinition(now, (long)((i+1-rnd.nextFloat())*1e9),
                        (long)((i+1+rnd.nextFloat())*1e9), rnd.nextInt(10, 100), rnd.nextInt(10000, 20000),
                        nextID.getAndIncrement(), new ArrayList<>());
                etpController.getCurrentTable().addSelection(ed);
            }
        });

        dumpTable.setOnAction(event -> {
            if (etpController.getCurrentTable().getLastSaveLocation() == null) {
            }
            FileChooser fileChooser = new FileChooser();
            fileChooser.setInitialFileName("events");
            fileChooser.getExtensionFilters().add(EXT_FILTER);
            File newFile = fileChooser.showSaveDialog(stage);
            // A null file means the dialog was cancelled.
            if (newFile == null) {
                return; // Allow File Chooser GUI to be dismissed
            }
            try (FileWriter fw = new FileWriter(newFile)) {
                // The controller writes the current table to the chosen file.
                etpController.saveCurrentTable(newFile);
            } catch (IOException ex) {
                LOG.error("Error writing table. {}", ex.getMessage());
            }
        });

        loadTable.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(EXT_FILTER);
            File selectedFile = fileChooser.showOpenDialog(stage);
            if (selectedFile == null) {
                return; // Allow File Chooser GUI to be dismissed
            } else {
                try (FileReader fr = new FileReader(selectedFile)) {
                    // Parses the JSON as EventTableData and turns its eventList into an array of
                    // entries.
                    EventTableEntry[] table = RavenGson.getGson().fromJson(fr,
                            EventTableData.class).eventList.toArray(new EventTableEntry[0]);
                    System.out.println("read table with " + table.length + " items");
                    // The new tab becomes the current table, so the entries go there and not into
                    // a table that is already open.
                    etpController.createNewTab(); // Each load operation creates new tab
                    EventTableController etc = etpController.getCurrentTable();
                    // Annotation columns are created only from the keys of the first entry, and
                    // only when the table is non-empty.
                    if (table.length > 0) {
                        for(String key : table[0].getAnnotations().keySet())
                            etc.addAnnotation(key);
                    }
                    etc.getEvents().addAll(table);
                } catch (IOException ex) {
                    // A read failure is rethrown unchecked, whereas a save failure is only logged.
                    throw new RuntimeException(ex);
                }
            }
        });

        menu.getChildren().addAll(addSelection, dumpTable, loadTable);
        root.setTop(menu);

        Scene scene = new Scene(root);
        scene.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
        // SHORTCUT maps to the platform's command or control key; the load button has no
        // accelerator.
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.A, KeyCombination.SHORTCUT_DOWN),
                addSelection::fire);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.D, KeyCombination.SHORTCUT_DOWN),
                dumpTable::fire);

        this.stage.setScene(scene);
        this.stage.show();
    }

    /**
     * Run the main GUI in which the user may test out various save/load
     * features.
     *
     * @param args The command-line arguments.
     */
    public static void main(String[] args) {
        // Starts the JavaFX runtime, which creates this application and calls start with the
        // primary stage.
        launch();
    }
}
