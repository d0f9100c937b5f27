/*
 * Connects the FXML-injected options controls to a single OptionsPanelDataModel. initialize fills
 * the combo boxes, sets defaults and tooltips, ties each text field's enabled state to its
 * checkbox, and binds every model property one-way to a control, so the model mirrors the panel.
 * applyModel goes the other way: it writes stored values into the controls, and the bindings then
 * carry them back into the model. Outside code steers the panel through outputExtensionProperty,
 * which enables the FLAC level box, and through the two disable methods.
 */
package clo.brp.sox.ui;

import clo.brp.sox.Extension;
import clo.brp.sox.data.OptionsPanelDataModel;

import edu.nornedor.raven.core.comp.DataModelProvider;
import edu.nornedor.raven.core.ui.TextFields;

import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;

public class OptionsController implements DataModelProvider<OptionsPanelDataModel> {
	
	/**
	 * Display strings offered by comboQuality; the selected string itself is what lands in the
	 * model's quality property, and applyModel selects by the same string.
	 */
	public static class QualityOpt {
		public static final String VHIGH = "Very High";
		public static final String HIGH  = "High"; //$NON-NLS-1$
	}

    @FXML
    private BorderPane optionPane;

    @FXML
    private ComboBox<Integer> comboThreads;

    @FXML
    private ComboBox<String> comboQuality;

    @FXML
    private CheckBox chkWavpcm;
    
    @FXML
    private CheckBox chkSplitChannels;

    @FXML
    private CheckBox chkPreserveFolders;

    @FXML
    private ComboBox<Integer> comboFlac;

    @FXML
    private CheckBox chkSampleRate;

    @FXML
    private TextField txtSampleRate;

    @FXML
    private CheckBox chkBits;
    
    @FXML
    private CheckBox chkSkipFiles;

    @FXML
    private TextField txtSkipSize;
    
    @FXML
    private CheckBox chkGain;

    @FXML
    private TextField txtGain;

    @FXML
    private ComboBox<Integer> comboBits;

    /**
     * One model per controller, returned as-is by getModel; after initialize its properties are
     * bound, so other code should change the controls or call applyModel rather than set the
     * model, because JavaFX rejects a set on a bound property.
     */
    private final OptionsPanelDataModel model = new OptionsPanelDataModel();
    
    /**
     * Thread counts offered in comboThreads, computed once when the class loads from the processor
     * count: 4 processors gives [1, 2, 3, 4], and a count of 1 or less gives just [1].
     */
    private static final ArrayList<Integer> threadList;
    static {
    	threadList = new ArrayList<>();
    	int threads = Runtime.getRuntime().availableProcessors();
    	if (threads > 1) {
    		for (int i = 0; i <= threads - 1; i++) {
    			threadList.add(i + 1);
    		}
    	} else {
    		threadList.add(1);
    	}
    }
    
    /**
     * Set by outside code to the chosen output format; initialize uses it only to enable
     * comboFlac, and a null value counts as not FLAC, so the box stays disabled.
     */
    private final ObjectProperty<Extension> outputExtension = new SimpleObjectProperty<>();
    public final ObjectProperty<Extension> outputExtensionProperty() {
    	return outputExtension;
    }

    @FXML
    void initialize() {
        // These checks run only when assertions are enabled with -ea; otherwise a missing
        // injection shows up later as a NullPointerException.
        assert optionPane        != null : "fx:id=\"optionPane\" was not injected: check your FXML file 'Untitled'.";
        assert comboThreads      != null : "fx:id=\"comboThreads\" was not injected: check your FXML file 'Untitled'.";
        assert chkWavpcm         != null : "fx:id=\"chkWavpcm\" was not injected: check your FXML file 'Untitled'.";
        assert chkSplitChannels  != null : "fx:id=\"chkSplit\" was not injected: check your FXML file 'Untitled'.";
        assert chkPreserveFolders!= null : "fx:id=\"chkPreserve\" was not injected: check your FXML file 'Untitled'.";
        assert comboFlac         != null : "fx:id=\"comboFlac\" was not injected: check your FXML file 'Untitled'.";
        assert chkSampleRate     != null : "fx:id=\"chkSampleRate\" was not injected: check your FXML file 'Untitled'.";
        assert txtSampleRate     != null : "fx:id=\"txtSampleRate\" was not injected: check your FXML file 'Untitled'.";
        assert chkBits           != null : "fx:id=\"chkBits\" was not injected: check your FXML file 'Untitled'.";
        assert comboBits         != null : "fx:id=\"comboBits\" was not injected: check your FXML file 'Untitled'.";
        assert chkGain           != null : "fx:id=\"chkGain\" was not injected: check your FXML file 'Untitled'.";
        assert txtGain           != null : "fx:id=\"txtGain\" was not injected: check your FXML file 'Untitled'.";
        
       
        
        // Binding, not setDisable, keeps each field greyed out exactly while its checkbox is
        // clear; because the property is bound, calling setDisable on these fields afterwards
        // would throw.
        txtSampleRate.disableProperty().bind(chkSampleRate.selectedProperty().not());
        TextFields.addIntegerFilters(txtSampleRate);
        txtSkipSize.disableProperty().bind(chkSkipFiles.selectedProperty().not());
        TextFields.addIntegerFilters(txtSkipSize); //megabytes
        txtGain.disableProperty().bind(chkGain.selectedProperty().not());
        TextFields.addDoublePosNegFilters(txtGain);
        
        comboQuality.getItems().addAll(
        		QualityOpt.VHIGH,
        		QualityOpt.HIGH);
        comboQuality.getSelectionModel().select(0);
        
        comboBits.getItems().addAll(8,16,24,32);
        // Index 2 makes 24 the default bit depth.
        comboBits.getSelectionModel().clearAndSelect(2);
        comboBits.disableProperty().bind(chkBits.selectedProperty().not());
        
        comboFlac.getItems().addAll(0,1,2,3,4,5,6,7,8);
        // Index 2 picks level 2, the value the tooltip recommends.
        comboFlac.getSelectionModel().clearAndSelect(2);
        comboFlac.disableProperty().bind(outputExtension.isNotEqualTo(Extension.FLAC));
        
        // With 8 processors the list has 8 entries, round(6.4) is 6 and index 6 selects 7 threads;
        // with one processor round(0.8) is 1, capped to index 0.
        comboThreads.getItems().addAll(threadList);
        // keep the default index inside the list on machines with few processors
        int middle = Math.min(Math.round(threadList.size()*.8f), threadList.size() - 1);
        comboThreads.getSelectionModel().clearAndSelect(middle);
        
        comboFlac.setTooltip(new Tooltip("Higher number = smaller file. 2 is recommended, difference is minimal after that."));
        comboThreads.setTooltip(new Tooltip("Number of CPU threads to use for conversion."));
        chkWavpcm.setTooltip(new Tooltip("Check this if you will use Raven to read the WAV files."));
        chkSplitChannels.setTooltip(new Tooltip("Split multichannel files into single channel files."));
        chkPreserveFolders.setTooltip(new Tooltip("Re-create input folder structure for output files.\n"
        								+ "Deselecting this will write all files to the output folder."));
        chkSampleRate.setTooltip(new Tooltip("Change the sample rate of the output files.\nMay be any integer value in Hz."));
        chkBits.setTooltip(new Tooltip("Modify the bit rate of the output files."));
        chkSkipFiles.setTooltip(new Tooltip("If a file is below the specified size, ignore it."));
        txtSkipSize.setTooltip(new Tooltip("File size to ignore, in MB."));
        chkGain.setTooltip(new Tooltip("Add gain to each file, positive or negative. \nDecimal values supported."));
        txtGain.setTooltip(new Tooltip("Gain to add in dB. 1.5, -3, -2.345, +2, etc."));
        
        // Each binding runs from control to model, so the model changes as the user edits; text
        // fields are bound by their text, so sample rate, skip size and gain reach the model as
        // the typed strings.
        model.threadsProperty().bind(comboThreads.getSelectionModel().selectedItemProperty());
        model.wavpcmProperty().bind(chkWavpcm.selectedProperty());
        model.splitChannelsProperty().bind(chkSplitChannels.selectedProperty());
        model.preserveFoldersProperty().bind(chkPreserveFolders.selectedProperty());
        model.flacCompressionProperty().bind(comboFlac.getSelectionModel().selectedItemProperty());
        model.changeSampleRateProperty().bind(chkSampleRate.selectedProperty());
        model.sampleRateProperty().bind(txtSampleRate.textProperty());
        model.changeBitsProperty().bind(chkBits.selectedProperty());
        model.bitsProperty().bind(comboBits.getSelectionModel().selectedItemProperty());
        model.skipFilesProperty().bind(chkSkipFiles.selectedProperty());
        model.skipSizeProperty().bind(txtSkipSize.textProperty());
        model.changeGainProperty().bind(chkGain.selectedProperty());
        model.gainValueProperty().bind(txtGain.textProperty());
        model.qualityProperty().bind(comboQuality.getSelectionModel().selectedItemProperty());
    }

	@Override
	public OptionsPanelDataModel getModel() {
		return model;
	}

	@Override
	public void applyModel(OptionsPanelDataModel source) {
		// Sets controls only; the bindings from initialize then copy each value back into the
		// model, so initialize must have run first.
		comboThreads.getSelectionModel().select(source.getThreads());
		chkWavpcm.setSelected(source.isWavpcm());
		chkSplitChannels.setSelected(source.isSplitChannels());
		chkPreserveFolders.setSelected(source.isPreserveFolders());
		comboFlac.getSelectionModel().select(source.getFlacCompression());
		chkSampleRate.setSelected(source.isChangeSampleRate());
		txtSampleRate.setText(source.getSampleRate());
		comboQuality.getSelectionModel().select(source.getQuality());
		chkBits.setSelected(source.isChangeBits());
		comboBits.getSelectionModel().select(source.getBits());
		chkSkipFiles.setSelected(source.isSkipFiles());
		txtSkipSize.setText(source.getSkipSize());
		chkGain.setSelected(source.isChangeGain());
		txtGain.setText(source.getGainValue());
	}
	
	/**
	 * Disabling also unchecks the box first, so the bound model value becomes false; re-enabling
	 * leaves it unchecked.
	 */
	public void disablePreserveFolder(boolean disable) {
		if (disable) chkPreserveFolders.setSelected(false);
		chkPreserveFolders.setDisable(disable);
	}
	
	public void disableSplitChannels(boolean disable) {
		if (disable) chkSplitChannels.setSelected(false);
		chkSplitChannels.setDisable(disable);
	}
}
