/*
 * Builds a labelled choice box that lists the saved presets of one type, then a separator, then
 * four action entries: save, delete, export and import. Picking an action entry first puts back
 * the previous selection and then opens a dialog. The file work is passed to the PresetManager
 * singleton, and the current values come from the PresetValueProvider as a preset. The preset list
 * is reloaded from PresetManager each time the box opens, so presets written by import show up on
 * the next opening. The action labels are read from the raven-core bundle once, when the class
 * loads.
 */
package edu.nornedor.ornith.raven.preset;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.ornith.raven.util.StyleUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.stage.FileChooser;

/**
 * Provides a UI component for selecting, saving, deleting, importing and
 * exporting presets.
 */
public class PresetClient<T extends Preset> {

    /**
     * Prefix of every resource key looked up here, giving keys such as "raven.preset.save".
     */
    static final String RAVEN = "raven";
    /**
     * Each action label is localized text plus "...", set once in the static block; the listener
     * tells actions from preset names by comparing text, so a preset named exactly like a label is
     * handled as that action.
     */
    public static final String SAVE_PRESET;
    public static final String DELETE_PRESET;

    public static final String EXPORT_PRESET;

    public static final String IMPORT_PRESET;

    /**
     * The order here is the order of the actions below the separator; savePreset uses this array's
     * length to find where the preset names end.
     */
    private String[] extraItems={SAVE_PRESET, DELETE_PRESET, EXPORT_PRESET, IMPORT_PRESET};

    /**
     * Items are preset names, one Separator and the action labels; the Separator is not a String
     * and goes in through the raw list.
     */
    private final ChoiceBox<String> presetBox;
    private final GridPane presetPanel;
    private final PresetType type;
    /**
     * Snapshot of the presets read from disk, replaced each time the box opens and searched by
     * getPresetForName and the delete dialog.
     */
    private ArrayList<T> presetList;

    /**
     * Shared by all instances and filled in the static block, before any action label is used.
     */
    private static ResourceBundle resourceBundle=null;
    private PresetValueProvider<T> presetProvider;

    static {

        // Runs when the class loads, so the Application language manager must already be available
        // then.
        resourceBundle=Application.getLanguageManager().getResourceBundle("raven-core");

        SAVE_PRESET=resourceBundle.getString(RAVEN+".preset.save")+"...";
        DELETE_PRESET=resourceBundle.getString(RAVEN+".preset.delete")+"...";
        EXPORT_PRESET=resourceBundle.getString(RAVEN+".preset.export")+"...";
        IMPORT_PRESET=resourceBundle.getString(RAVEN+".preset.import")+"...";
    }

    /**
     * Loads the presets of the given type, fills the box and puts the label in column 0 and the
     * box in column 1 of the panel; presetProvider supplies the values written on save and export.
     */
    public PresetClient(PresetType type, PresetValueProvider<T> presetProvider ){

        this.type=type;

        presetBox=new ChoiceBox<>();

        this.presetProvider=presetProvider;

        presetBox.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());

        // Unchecked cast; the elements are whatever class the type's getImplementingClass
        // deserializes to.
        presetList=(ArrayList<T>) PresetManager.getInstance().getPresets(type);

        //The preset module uses the raven-core resource bundle
        ResourceBundle resourceBundle=Application.getLanguageManager().getResourceBundle("raven-core");

        initPresetBox(presetList);

        // Reloads on every opening so the names match the disk, for example after an import, which
        // writes a file but leaves the box alone.
        presetBox.setOnShowing(e->{

            presetList=(ArrayList<T>) PresetManager.getInstance().getPresets(type);
            initPresetBox(presetList);

        });

        //the PresetBoxChangeListener class implements ChangeListener<String>
        presetBox.getSelectionModel().selectedItemProperty().addListener(new PresetBoxChangeListener(this.type));

        presetPanel=new GridPane();

        presetPanel.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());

        presetPanel.setPadding(new Insets(4));

        setPresetPanelBackground(Color.rgb(0x99,0x99,0xcc), presetPanel);


        // The colon and two spaces keep the label text apart from the box.
        Label label=new Label(resourceBundle.getString(RAVEN+".preset.presets") +  ":  ");

        presetPanel.add(label, 0, 0);
        presetPanel.add(presetBox, 1, 0);

    }

    /**
     * Rebuilds the items as names, then the separator, then extraItems; with 3 presets that gives
     * 8 items: names at 0–2, the separator at 3 and actions at 4–7. Clearing can clear the
     * selection, which the listener ignores through its null check.
     */
    private void initPresetBox(ArrayList<T> presetList){

        presetBox.getItems().clear();

        for(Preset p : presetList){

            presetBox.getItems().add(p.getName());

        }

        //the separator is not a String, so it is added through the raw item list
        ((ObservableList) presetBox.getItems()).add(new Separator());

        for(int i=0;i<extraItems.length;i++){

            presetBox.getItems().add(extraItems[i]);

        }

    }

    /**
     * Reads the item text at index and selects that value.
     */
    private void selectPreset(int index){

        String string=presetBox.getItems().get(index);

        presetBox.getSelectionModel().select(string);

    }

    public ChoiceBox<String> getPresetBox(){

        return presetBox;

    }

    public GridPane getPresetPanel(){

        return presetPanel;

    }

    /**
     * Diagonal gradient from top-left to bottom-right in proportional coordinates: transparent at
     * the start, full colour at 30 %, and transparent again from 90 % on.
     */
    private void setPresetPanelBackground(Color color, GridPane pane){

        Stop[] stops={new Stop(0.0, Color.TRANSPARENT), new Stop(0.3, color),
                new Stop(0.9, Color.TRANSPARENT)};

        LinearGradient lg=new LinearGradient(0.0, 0.0, 1.0, 1.0, true, CycleMethod.NO_CYCLE, stops);

        Background background=new Background(new BackgroundFill[]{new BackgroundFill(lg,
            CornerRadii.EMPTY, Insets.EMPTY)});

        pane.setBackground(background);

    }

    /**
     * Asks for a name of at most 80 characters and stores the provider's current values under it;
     * an existing name is overwritten only after OK, and a new name is also inserted into the box
     * and selected.
     */
    private void savePreset(){

        // The localized "save" text is the editor's starting value.
        TextInputDialog textInputDialog=new TextInputDialog(resourceBundle.getString(RAVEN+".preset.save"));

        textInputDialog.setHeaderText(resourceBundle.getString(RAVEN+".preset.saveAs"));

        textInputDialog.setContentText(resourceBundle.getString(RAVEN+".preset.newName")+":");

        //limits the preset name to 80 characters
        UnaryOperator<TextFormatter.Change> formatter=(change) -> {
            // Returning null rejects the edit, so typing or pasting past 80 characters leaves the
            // text as it was; changes that only move the caret or selection pass.
            if (change.isContentChange()){
                if(change.getControlNewText().length() > 80){
                    return null;
                }//end if

            }
            return change;
        };

        textInputDialog.getEditor().setTextFormatter(new TextFormatter(formatter));

        Optional<String> optional=textInputDialog.showAndWait();

        optional.ifPresent((name)->{

            // The check runs against all items, action labels included, so a name equal to a label
            // takes the overwrite path.
            if(presetBox.getItems().contains(name)) {

                Alert alert=RavenAlert.confirmation(MessageFormat.format(resourceBundle.getString(RAVEN+".preset.existsOverwrite"), name),resourceBundle.getString(RAVEN+".preset.exists"));

                alert.setHeaderText(MessageFormat.format(resourceBundle.getString(RAVEN+".preset.already.exists"), name));

                Optional optionalBT=alert.showAndWait();

                System.out.println(optionalBT);

                // Cancel, or closing the alert without a button, leaves the file untouched.
                if(optionalBT.isPresent() && optionalBT.get().equals(ButtonType.OK)){

                    try{
                        // The box is not changed here because the name is already listed.
                        T preset=(T)presetProvider.getValuesAsPreset();

                        preset.setName(name);

                        PresetManager.getInstance().storePreset(preset);

                    }catch(IOException ex){

                        ex.printStackTrace();

                    }

                }//end if OK Button



            }else{
                try{
                    T preset=(T)presetProvider.getValuesAsPreset();

                    preset.setName(name);

                    PresetManager.getInstance().storePreset(preset);

                    // Inserts just before the separator: with 3 presets the size is 8, and 8 - 4 -
                    // 1 = 3 is the separator's index, so the name becomes item 3 and the separator
                    // moves to 4.
                    presetBox.getItems().add(presetBox.getItems().size()-extraItems.length-1, name);

                    presetBox.getSelectionModel().select(name);

                }catch(IOException ex){
                    ex.printStackTrace();
                }

            }

        });

    }

    /**
     * Linear search of the last loaded snapshot; returns the first preset with an equal name, or
     * null when none matches.
     */
    public T getPresetForName(String name){

        T preset=null;

        for(T p : presetList){

            if(p.getName().equals(name)){

                preset=p;

                break;

            }

        }

        return preset;

    }

    /**
     * Handles each new selection; every action branch reselects oldValue first, which runs this
     * listener again with a preset name or null that matches no branch, so an action never stays
     * selected.
     */
    private class PresetBoxChangeListener implements ChangeListener<String>{

        private final PresetType type;

        protected PresetBoxChangeListener(PresetType type){

            this.type=type;

        }

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

            if(newValue == null){ //if the selection model is cleared by removing selected items

                return;

            }else if(newValue.equals(SAVE_PRESET)){

                // Plain preset names match none of these branches, so selecting one does nothing
                // more in this listener.
                presetBox.getSelectionModel().select(oldValue);

                savePreset();

            }else if(newValue.equals(EXPORT_PRESET)){

                presetBox.getSelectionModel().select(oldValue);

                FileChooser fileChooser=new FileChooser();

                fileChooser.setTitle(MessageFormat.format(resourceBundle.getString(RAVEN+".preset.exportDestination"), type.toString()));

                fileChooser.getExtensionFilters().add(PresetManager.presetExtensionFilter);

                // Default file name; exportPreset adds the extension when the chosen name lacks
                // it.
                fileChooser.setInitialFileName("NewPreset"+PresetManager.PRESET_EXTENSTION);

                File file=fileChooser.showSaveDialog(null);

                if(file == null){


                }else{

                    try{

                        T preset=(T)presetProvider.getValuesAsPreset();

                        // The preset takes the whole file name, extension included.
                        preset.setName(file.getName());

                        PresetManager.getInstance().exportPreset(preset, file);

                    }catch(IOException ex){

                        ex.printStackTrace();

                    }

                }

            }else if(newValue.equals(IMPORT_PRESET)) {

                presetBox.getSelectionModel().select(oldValue);

                FileChooser fileChooser = new FileChooser();

                fileChooser.setTitle(MessageFormat.format(resourceBundle.getString(RAVEN+".preset.importFile"), type.toString()));

                fileChooser.getExtensionFilters().add(PresetManager.presetExtensionFilter);

                File file = fileChooser.showOpenDialog(null);

                if (file == null) {
                    //do nothing
                } else {

                    try {

                        // Writes a copy into the type's preset folder; the box lists it on its
                        // next opening through the setOnShowing reload.
                        PresetManager.getInstance().importPreset(file, type);

                    } catch (IOException ex) {

                        ex.printStackTrace();

                    }

                }

            }else if(newValue.equals(DELETE_PRESET)){

                presetBox.getSelectionModel().select(oldValue);

                // Offers the names from the snapshot taken when the box was last opened.
                ChoiceDialog choiceDialog=new ChoiceDialog();

                for(T preset : presetList){

                    choiceDialog.getItems().add(preset.getName());

                }

                choiceDialog.setHeaderText(resourceBundle.getString(RAVEN+".preset.delete"));
                choiceDialog.setContentText(resourceBundle.getString(RAVEN+".preset.deleteSelect")+":");

                Optional<String> deleteName=choiceDialog.showAndWait();

                deleteName.ifPresent( (name) -> {

                    // If the chosen name sits at the selected index, the selection moves to the
                    // previous item first, for example from item 2 to item 1, so the name being
                    // removed is not left selected.
                    if(presetBox.getItems().indexOf(name) == presetBox.getSelectionModel().getSelectedIndex()){ //this basically checks if we are deleting the currently selected preset

                        presetBox.getSelectionModel().selectPrevious();
                        // Reselects, by value, the item now at the selected index.
                        selectPreset(presetBox.getSelectionModel().getSelectedIndex());

                    }

                    try{

                        // The file is deleted first, and the box item is removed only if that did
                        // not throw; presetList keeps the entry until the next reload.
                        PresetManager.getInstance().deletePreset(getPresetForName(name));

                        presetBox.getItems().remove(name);

                    }catch(Exception e){

                        e.printStackTrace();

                    }

                });

            }

        }

    }

}
