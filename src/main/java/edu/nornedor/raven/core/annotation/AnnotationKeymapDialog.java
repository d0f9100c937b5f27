package edu.nornedor.raven.core.annotation;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import edu.nornedor.ornith.raven.preset.PresetClient;
import edu.nornedor.ornith.raven.preset.PresetManager;
import edu.nornedor.ornith.raven.preset.PresetType;
import edu.nornedor.ornith.raven.preset.PresetTypeAdapter;
import edu.nornedor.ornith.raven.preset.PresetValueProvider;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.ui.RavenDialog;
import edu.nornedor.raven.core.ui.RavenIcons;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a custom dialog used for creating and managing annotation keymaps.
 * The dialog allows users to create keymaps that map a key to a specific column and value.
 */
public class AnnotationKeymapDialog extends RavenDialog<ButtonType> {

    //-----------------------------------------------------------------
    // Instance Attributes
    //-----------------------------------------------------------------
    private static AnnotationKeymapDialog instance = null;
    private Button btnAdd;
    /**
     * The list of entries that drives the UI. The listener below adds and removes one row box per
     * entry. The key handler also reads this list directly.
     */
    private final ObservableList<AnnotationKeymapData> currentData = FXCollections.observableArrayList();
    private ChoiceBox<String> presetBox;
    private final Gson gson = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(PresetType.class, new PresetTypeAdapter())
            .create();
    /**
     * Maps each entry to its row, so a removed entry's box can be found and detached.
     */
    private final Map<AnnotationKeymapData, KeyMapBox> boxDataMap = new HashMap<>();

    /**
     * The maximum number of keymap entries that can be created.
     */
    private static final int MAX_NUM_KEYMAPS = 200;
    private VBox listBox;
    /**
     * Shared by every row's column combo box, so one update reaches all rows.
     */
    private final ObservableList<String> columnNames = FXCollections.observableArrayList();

    private PresetClient<AnnotationKeymapPreset> client;

    private final transient ResourceBundle resourceBundle = Application
            .getLanguageManager().getResourceBundle("raven-core");

    private static final Logger LOG = LoggerFactory.getLogger(AnnotationKeymapDialog.class);

    //-----------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------

    /**
     * Returns the single shared instance of the AnnotationKeymapDialog,
     * creating it on first use.
     */
    public static AnnotationKeymapDialog getInstance() {
        // Created lazily on the first call and reused afterwards, so edits persist between
        // openings.
        if (instance == null) {
            instance = new AnnotationKeymapDialog();
            instance.setResizable(true);
        }
        return instance;
    }


    /**
     * The AnnotationKeymapDialog constructor initializes the custom dialog
     * for creating and managing annotation keymaps.
     */
    private AnnotationKeymapDialog() {
        setTitle(resourceBundle.getString("annotation.keymap"));
        // Must run first: it creates presetBox, btnAdd and listBox, which the listeners below use.
        Pane pane = buildPane();

        // add event listener for currentKeymapData
        currentData.addListener(new ListChangeListener<AnnotationKeymapData>() {
            @Override
            public void onChanged(Change<? extends AnnotationKeymapData> change) {
                // Only the first part of the change is read. setAll, add and remove as used in
                // this class each produce a single part.
                change.next();
                // detach the current data box from the listBox if the data is removed
                Platform.runLater(() -> {
                    for (AnnotationKeymapData data : change.getRemoved()) {
                        // Every removed entry is expected to have a row in boxDataMap.
                        HBox box = boxDataMap.get(data).getBox();
                        boxDataMap.remove(data);
                        listBox.getChildren().remove(box);
                    }
                    // add new box to the listBox if a new data is added
                    for (AnnotationKeymapData data : change.getAddedSubList()) {
                        KeyMapBox box = new KeyMapBox(data);
                        boxDataMap.put(data, box);
                        listBox.getChildren().add(box.getBox());
                    }
                    // if there are too many annotations keymaps, then limits the addition of new annotation keymaps
                    if (change.getList().size() >= MAX_NUM_KEYMAPS) {
                        btnAdd.setDisable(true);
                    } else {
                        btnAdd.setDisable(false);
                    }
                });
            }
        });
        // populate currentData with the current preset
        populateCurrentData();
        // clear the selection from the preset box
        presetBox.getSelectionModel().clearSelection();
        // load the values of the selected preset into currentData
        presetBox.getSelectionModel().selectedItemProperty().addListener( new ChangeListener<String>() {
            // Every field edit and every remove clears the preset selection. That clearing is what
            // lets choosing the same preset again reload it.
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                AnnotationKeymapPreset presetForName = client.getPresetForName(newValue);
                // Only a preset that was found replaces the entries; otherwise the current list is
                // kept.
                if (presetForName != null) {
                    currentData.setAll(presetForName.getValues());
                }
            }
        });
        // set the dimensions
        getDialogPane().setPrefSize(800, 600);
        // set the initial focus
        btnAdd.requestFocus();
        // add the pane to the dialog's content
        getDialogPane().setContent(pane);
    }

    //-----------------------------------------------------------------
    // Helper Methods
    //-----------------------------------------------------------------

    private void populateCurrentData() {
        try{
            // The stored keymap is the JSON saved by OK as the last-used preset.
            AnnotationKeymapPreset preset = gson.fromJson(AnnotationKeymapPreset.getCurrentKeymap().getValue(),
                    AnnotationKeymapPreset.class);
            currentData.setAll(preset.getValues());
        } catch (Exception e){  // catch all exceptions
            // Any failure, including a missing or empty value, falls back to a single entry: key
            // "A", the localized "type" column and the "low" value.
            currentData.setAll(new AnnotationKeymapData("A", resourceBundle.getString("type"), resourceBundle.getString("low")));
        }
    }

    /**
     * Builds the pane that contains the UI elements of the dialog.
     *
     * @return The main Pane containing all the UI elements of the dialog.
     */
    public Pane buildPane() {
        // create the preset panel
        AnnotationKeymapPresetType type = new AnnotationKeymapPresetType();
        PresetManager.getInstance().registerPresetType(type);
        client = new PresetClient<>(type, new AnnotationKeymapPresetProvider());
        presetBox = client.getPresetBox();
        listBox = new VBox();

        BorderPane pane = new BorderPane();
        pane.setPrefSize(700, 400);
        pane.setStyle("-fx-font-family: Arial; -fx-font-size: 11pt");


        GridPane presetPanel = client.getPresetPanel();

        // create the top pane
        GridPane headerPane = new GridPane();
        headerPane.setPadding(new Insets(10));
        // The default style classes are cleared, so only "header-panel" styles the header.
        headerPane.getChildren().clear();
        headerPane.getStyleClass().clear();
        headerPane.setMaxWidth(Double.MAX_VALUE);
        headerPane.getStyleClass().add("header-panel");

        Label label = new Label(resourceBundle.getString("annotation.keymap.dialog.header.text"));
        label.setWrapText(true);
        label.setAlignment(Pos.CENTER_LEFT);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setMaxHeight(Double.MAX_VALUE);
        label.setStyle("-fx-font-size: 12pt; ");
        headerPane.add(label, 0, 0);



        StackPane graphicPane = new StackPane();
        graphicPane.getStyleClass().add("graphic-container");
        Image kKeyImage = RavenIcons.getKKey();
        ImageView imageView = new ImageView(kKeyImage);
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(80);

        graphicPane.getChildren().add(imageView);
        headerPane.add(graphicPane, 1, 0);

        ColumnConstraints growConstraints = new ColumnConstraints();
        growConstraints.setFillWidth(true);
        growConstraints.setHgrow(Priority.ALWAYS);

        ColumnConstraints fixedConstraints = new ColumnConstraints();
        fixedConstraints.setFillWidth(false);
        fixedConstraints.setHgrow(Priority.NEVER);

        // The text column takes all spare width; the image column keeps its own size.
        headerPane.getColumnConstraints().setAll(growConstraints, fixedConstraints);

        /// create the add button
        btnAdd = new Button(resourceBundle.getString("add.new"));
        btnAdd.setTooltip(new Tooltip(resourceBundle.getString("add.new.tooltips")));
        btnAdd.setOnAction(event -> {
            // A new entry starts blank. The key handler ignores it until a column is filled in.
            AnnotationKeymapData data = new AnnotationKeymapData("", "", "");
            currentData.add(data);
        });

        // hbox for the add button
        HBox buttonBox = new HBox();
        buttonBox.setSpacing(15);
        buttonBox.setPadding(new Insets(5));
        buttonBox.setAlignment(Pos.BASELINE_LEFT);
        buttonBox.getChildren().add(btnAdd);

        // add Preset Panel, header pane, and hbox to the vbox
        VBox topBox = new VBox();
        topBox.setSpacing(0);
        topBox.getChildren().addAll(presetPanel, headerPane, buttonBox);

        pane.setTop(topBox);

        // add ScrollPane and listBox to the center
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(listBox);

        pane.setCenter(scrollPane);

        // add the Cancel and Ok buttons to the bottom of the pane
        Button cancelButton = new Button(resourceBundle.getString("cancel"));
        // Cancel restores the entries from the stored preference, discarding unsaved edits.
        cancelButton.setOnAction(event -> {
            // close the dialog
            getDialogPane().getScene().getWindow().hide();
            // reset the current data
            populateCurrentData();
            // clear the selection from the preset box
            presetBox.getSelectionModel().clearSelection();
            LOG.info("Annotation Keymap Dialog Cancel button clicked");
            LOG.info("Current annotation keymap data: {}", currentData.toString());
        });

        Button okButton = new Button(resourceBundle.getString("ok"));
        // OK saves the entries as the localized "last used values" preset. They are stored as JSON
        // in the current-keymap preference, which is read back on Cancel and on construction.
        okButton.setOnAction(event -> {
            getDialogPane().getScene().getWindow().hide();
            // stores the information into the preference
            // saves the last used values as an annotation keymap preset
            AnnotationKeymapPreset preset = new AnnotationKeymapPreset(resourceBundle.getString("last.used.values"));
            preset.getValues().addAll(currentData);
            // sets the AnnotationKeyMapPreset current keymap to the last used values as an annotation keymap preset
            AnnotationKeymapPreset.getCurrentKeymap().setValue(gson.toJson(preset));
            Application.getPreferenceManager().storePreference(AnnotationKeymapPreset.getCurrentKeymap());
            LOG.info("Annotation Keymap Dialog OK button clicked");
            LOG.info("Current annotation keymap data: {}", currentData.toString());
        });

        // hbox for the button
        HBox bottomBox = new HBox();
        bottomBox.setSpacing(20);
        bottomBox.setPadding(new Insets(20));
        bottomBox.setAlignment(Pos.CENTER_RIGHT);
        bottomBox.getChildren().addAll(cancelButton, okButton);

        pane.setBottom(bottomBox);

        // add event filter to trigger the add button when ctrl/cmd + A is pressed
        pane.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // isShortcutDown is Ctrl on Windows and Linux, and Command on macOS.
                if (event.getCode() == KeyCode.A && event.isShortcutDown()) { // Command/Ctrl A
                    btnAdd.fire();
                    event.consume();
                }
            }
        });

        // Close button on the title bar
        getDialogPane().getScene().getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
            // Consuming the request stops the default close; the window is only hidden. Unlike
            // Cancel, edits stay in currentData, so the key handler uses them, but they are not
            // stored.
            event.consume();
            getDialogPane().getScene().getWindow().hide();
            LOG.info("Annotation Keymap Dialog closed, no change to current data");
            LOG.info("Current annotation keymap data: {}", currentData.toString());
        });
        return pane;
    }

    /**
     * Offers the given annotation column names in the column field of each keymap entry.
     */
    public void refreshColumnNameList(Set<String> names) {
        // Replaces the whole list, and every row's combo box shows the new names.
        columnNames.setAll(names);
    }

    //-----------------------------------------------------------------
    // Getter Methods
    //-----------------------------------------------------------------
    /**
     * Returns the current keymap data
     *
     * @return the current keymap data
     */
    public ObservableList<AnnotationKeymapData> getCurrentData() {
        // Returns the live list, not a copy. Edits apply to key presses before OK is pressed.
        return currentData;
    }

    //-----------------------------------------------------------------
    // Nested Classes
    //-----------------------------------------------------------------
    /**
     * This class represents a box that contains the UI elements of a keymap.
     */
    private class KeyMapBox {
        private final HBox hbox = new HBox();

        private final TextField txtKey = new TextField();

        /**
         * Constructor that creates a KeyMapBox with the given data.
         *
         * @param data The data associated with the KeyMapBox.
         */
        public KeyMapBox (AnnotationKeymapData data) {
            txtKey.setText(data.getKey());
            ComboBox<String> nameField = new ComboBox<>(columnNames);
            nameField.setEditable(true);
            // The field texts are set before their listeners are attached. So filling a row does
            // not clear the preset selection or write back to data.
            nameField.getEditor().setText(data.getColumn());
            TextField valueField = new TextField();
            valueField.setText(data.getValue());

            txtKey.setPromptText("A");
            nameField.setPromptText(resourceBundle.getString("name"));
            valueField.setPromptText(resourceBundle.getString("annotation"));

            Label pressingLabel = new Label(resourceBundle.getString("pressing"));
            pressingLabel.setPadding(new Insets(0, 0, 0, 30));

            // create a remove button
            Button removeButton = new Button(resourceBundle.getString("remove"));
            removeButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // remove data from currentData
                    presetBox.getSelectionModel().clearSelection();
                    // Removing the entry fires the list listener, which detaches this row.
                    currentData.remove(data);
                }
            });

            // set the preferred size of the text field
            txtKey.setPrefColumnCount(1);
            nameField.getEditor().setPrefColumnCount(8);
            valueField.setPrefColumnCount(8);

            // add listeners to set the data object when the textFields are edited

            // keep only the last typed character as the key
            txtKey.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    presetBox.getSelectionModel().clearSelection();
                    // Only the last typed character is kept as the key. For example, typing "b"
                    // after "a" gives "ab" and then "b". A key already used by another entry,
                    // compared case-insensitively, reverts the field. An emptied field leaves the
                    // entry's key unchanged.
                    if (!newValue.isEmpty() && currentData.stream().anyMatch(d -> d != data
                            && newValue.substring(newValue.length() - 1).equalsIgnoreCase(d.getKey()))) {
                        LOG.info("Key {} is already mapped", newValue);
                        // Setting the text fires this listener again with the old value.
                        txtKey.setText(oldValue);
                    } else if (!newValue.isEmpty()) {
                        // This setText fires the listener again with a single character, which
                        // keeps it as is.
                        txtKey.setText(newValue.substring(newValue.length() - 1));
                        data.setKey(txtKey.getText());
                    }
                }
            });

            nameField.getEditor().textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    presetBox.getSelectionModel().clearSelection();
                    // The column is written on every keystroke, so partly typed names are used
                    // until editing ends.
                    data.setColumn(newValue);
                }
            });

            valueField.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    presetBox.getSelectionModel().clearSelection();
                    data.setValue(newValue);
                }
            });

            // add the Hbox
            hbox.setSpacing(10);
            hbox.setAlignment(Pos.BASELINE_CENTER);
            hbox.setPadding(new Insets(5));
            hbox.getChildren().add(removeButton);
            hbox.getChildren().add(pressingLabel);
            hbox.getChildren().add(txtKey);

            Label columnLabel = new Label(resourceBundle.getString("will.annotate.column"));
            hbox.getChildren().add(columnLabel);
            hbox.getChildren().add(nameField);

            Label valueLabel = new Label(resourceBundle.getString("with.value"));
            hbox.getChildren().add(valueLabel);
            hbox.getChildren().add(valueField);
        }

        public HBox getBox () {
            return hbox;
        }
    }

    /**
     * This class is responsible for providing the current keymap values as a preset.
     * It implements the PresetValueProvider interface.
     */
    private class AnnotationKeymapPresetProvider implements PresetValueProvider<AnnotationKeymapPreset> {

        /**
         * Creates a new instance of AnnotationKeymapPreset and adds the values from the current data to it.
         * @return The new preset with all the preset current values.
         */
        @Override
        public AnnotationKeymapPreset getValuesAsPreset() {
            // The new preset holds the same entry objects as currentData, not copies.
            AnnotationKeymapPreset preset = new AnnotationKeymapPreset(resourceBundle.getString("new.preset"));
            preset.getValues().addAll(currentData);
            return preset;
        }
    }
}
