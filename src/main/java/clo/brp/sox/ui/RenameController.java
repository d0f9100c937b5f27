/*
 * Drives the rename options panel. On FXML load it binds each control's value one way into a
 * RenamePanelDataModel and fills the time-offset list. It also wires listeners so that any
 * relevant change rebuilds a preview of the new name for a sample input file. Callers push saved
 * settings in with applyModel, which sets the controls and therefore the bound model, and read the
 * live model with getModel. They supply the sample file and sample rates through updateExampleFile
 * and updateExampleLabel(double). The preview label plays a short scale pulse whenever its text
 * changes.
 */
package clo.brp.sox.ui;

import clo.brp.sox.data.RenamePanelDataModel;

import edu.nornedor.raven.core.comp.DataModelProvider;
import edu.nornedor.raven.core.ui.TextFields;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Controller for managing the Rename panel.
 *
 */

public class RenameController implements DataModelProvider<RenamePanelDataModel> {

    //
    //  The corresponding FXML template's "fx:id" values
    //
    @FXML private RadioButton btnUserDefinedFormat; 
    @FXML private ToggleGroup formatGroup;
    @FXML private TextField txtPrefix;
    @FXML private TextField txtSuffix;
    @FXML private RadioButton btnBrpFormat;
    @FXML private TextField txtProjectId;
    @FXML private TextField txtDeploymentId;
    @FXML private TextField txtDeploymentSite;
    @FXML private TextField txtRecorderId;
    @FXML private CheckBox chkCreateFolders;
    @FXML private CheckBox chkAdjustTime;
    @FXML private ComboBox<ZoneOffset> comboTimeZone; 
    @FXML private CheckBox chkRename;
    @FXML private GridPane gridBrpProjectFormat;
    @FXML private GridPane gridUserDefinedFormat;
    @FXML private Label lblInputFile;
    @FXML private Label lblExample;
    @FXML private RadioButton btnTimeFormat1;
    @FXML private RadioButton btnTimeFormat2;
    @FXML private VBox boxAllOptions;


    /**
     * The controller owns this single model instance. Most of its properties are bound to controls
     * in initialize, and setting a bound JavaFX property directly throws, so callers change those
     * values through applyModel instead.
     */
    private final RenamePanelDataModel model = new RenamePanelDataModel();

    /**
     * Sample input whose base name feeds the preview. When it is null, or the file no longer
     * exists, the preview is empty.
     */
    private Path exampleFile;
    /**
     * Last positive rate passed to updateExampleFile. The preview uses it when no sample-rate
     * conversion is requested.
     */
    private double exampleFileSampleRate = 0.;
    /**
     * Last positive rate passed to updateExampleLabel(double). The preview uses it when conversion
     * is on.
     */
    private double optionsPanelSampleRate = 0.;
    /**
     * Set from outside this class. It decides which of the two stored rates is written into the
     * model before the preview name is built.
     */
    private final BooleanProperty convertSampleRate = new SimpleBooleanProperty();
    /**
     * One timeline is reused for the preview pulse, so a new text change can stop and restart it.
     */
    private final Timeline tl = new Timeline();
    public final Boolean isConvertSampleRate() { return convertSampleRate.getValue();}
    public final BooleanProperty convertSampleRateProperty() { return convertSampleRate; }
    
    @FXML
    void initialize() {
        assert btnUserDefinedFormat != null : "fx:id=\"btnUserDefinedFormat\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert formatGroup != null : "fx:id=\"renameGroup\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert txtPrefix != null : "fx:id=\"txtPrefix\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert txtSuffix != null : "fx:id=\"txtSuffix\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert btnBrpFormat != null : "fx:id=\"btnBrpFormat\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert txtProjectId != null : "fx:id=\"txtProjectId\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert txtDeploymentId != null : "fx:id=\"txtDeploymentId\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert txtDeploymentSite != null : "fx:id=\"txtDepSite\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert txtRecorderId != null : "fx:id=\"txtRecorderId\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert chkCreateFolders != null : "fx:id=\"chkCreateFolders\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert chkAdjustTime != null : "fx:id=\"chkAdjustTime\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert comboTimeZone != null : "fx:id=\"comboTimeZone\" was not injected: check your FXML file 'RenamePanel.fxml'.";
        assert chkRename != null : "fx:id=\"chkRename\" was not injected: check your FXML file 'RenamePanel.fxml'.";

        // Unchecking rename disables the whole options box. Each format grid and the offset combo
        // are also disabled unless their own radio button or checkbox is selected.
        boxAllOptions.disableProperty().bind(chkRename.selectedProperty().not());
        
        gridBrpProjectFormat.disableProperty().bind(btnBrpFormat.selectedProperty().not());
        gridUserDefinedFormat.disableProperty().bind(btnUserDefinedFormat.selectedProperty().not());
        comboTimeZone.disableProperty().bind(chkAdjustTime.selectedProperty().not());
        
        
        //constrain text fields to relevant patterns
        TextFields.addAlphaNumericDashUnderscoreOnlyFilter(txtDeploymentId);
        TextFields.addAlphaNumericDashUnderscoreOnlyFilter(txtDeploymentSite);
        TextFields.addAlphaNumericDashUnderscoreOnlyFilter(txtProjectId);
        TextFields.addAlphaNumericDashUnderscoreOnlyFilter(txtRecorderId);
        TextFields.addValidFilenameFilter(txtPrefix);
        TextFields.addValidFilenameFilter(txtSuffix);

        // bind model properties to ui components.         
        // file naming and folder creation
        model.renameProperty().bind(chkRename.selectedProperty());
        
        // These bindings run one way: the model follows the controls and never the reverse, which
        // is why applyModel writes to the controls rather than to the model.
        model.timeFormat1Property().bind(btnTimeFormat1.selectedProperty());
        model.timeFormat2Property().bind(btnTimeFormat2.selectedProperty());
        // choose file format renaming
        model.userDefinedFormatProperty().bind(btnUserDefinedFormat.selectedProperty());
        model.prefixProperty().bind(txtPrefix.textProperty());
        model.suffixProperty().bind(txtSuffix.textProperty());
        model.brpFormatProperty().bind(btnBrpFormat.selectedProperty());
        model.createFoldersProperty().bind(chkCreateFolders.selectedProperty());
        model.projectIdProperty().bind(txtProjectId.textProperty());
        model.deploymentIdProperty().bind(txtDeploymentId.textProperty());
        model.deploymentSiteProperty().bind(txtDeploymentSite.textProperty());
        model.recorderIdProperty().bind(txtRecorderId.textProperty());
        model.adjustTimeProperty().bind(chkAdjustTime.selectedProperty());
        // The model's time zone is the selected ZoneOffset value itself, not a region id.
        model.timeZoneProperty().bind(comboTimeZone.getSelectionModel().selectedItemProperty());
                
        
        chkRename.setTooltip(new Tooltip("Enable file renaming options. This will\n"
                + "disable the \"Split Channels\" option."));

        chkAdjustTime.setTooltip(new Tooltip("Set the time stamp in the filename to\n"
                + "UTC, and modify the time/date offset."));
        comboTimeZone.setTooltip(new Tooltip("Offset that the file was originally named with"));
        btnBrpFormat.setTooltip(new Tooltip("Rename files using CCB internal project format"));
        chkCreateFolders.setTooltip(new Tooltip("Create top level project folder, site folder, month\n"
                + "and day folders. Files will be written into\n"
                + "the appropriate day folder.\n"
                + "This will disable the \"Preserve Folder\" option."));
        btnUserDefinedFormat.setTooltip(new Tooltip("Allow general prefix and suffix options"));
        btnTimeFormat1.setTooltip(new Tooltip("File names contain date/time stamp in YYYYMMDD_HHMMSS format"));
        btnTimeFormat2.setTooltip(new Tooltip("File names contain date/time stamp in YYMMDDHHMMSS format"));
        
        
        // collect the distinct current offsets of all known zones, largest first
        LocalDateTime time = LocalDateTime.now(ZoneId.of("Z"));
        // The descending view reverses ZoneOffset's natural order, which puts larger offsets
        // first. The list therefore runs from the most negative offset to the most positive, e.g.
        // -05:00 before +01:00. The set also collapses the many zones that share one offset into a
        // single entry.
        SortedSet<ZoneOffset> offSets = new TreeSet<ZoneOffset>().descendingSet();
        // Each zone's offset is taken at the current UTC instant, so a zone on daylight saving
        // contributes its summer offset only while that offset is in force.
        for (String id : ZoneId.getAvailableZoneIds()) {
           // Ids containing this text are skipped before ZoneId.of is called on them.
           if(id.contains("ical4j")) { continue; }
           ZoneId zid = ZoneId.of(id);
           offSets.add(time.atZone(zid).getOffset());
         }
        
         comboTimeZone.getItems().clear();
         comboTimeZone.getItems().addAll(offSets);
         // Preselects the current offset of the system default zone.
         comboTimeZone.getSelectionModel().select(ZonedDateTime.now().getOffset());
         
         // these may adjust the example label
         chkRename.selectedProperty().addListener((o,ov,nv) -> {
             updateExampleLabel(); });
         chkCreateFolders.selectedProperty().addListener((o,ov,nv) -> {
             updateExampleLabel(); });
         txtDeploymentId.textProperty().addListener((o,ov,nv) -> { 
             updateExampleLabel(); });
         txtDeploymentSite.textProperty().addListener((o,ov,nv) -> { 
             updateExampleLabel(); });
         txtProjectId.textProperty().addListener((o,ov,nv) -> { 
             updateExampleLabel(); });
         txtPrefix.textProperty().addListener((o,ov,nv) -> { 
             updateExampleLabel(); });
         txtSuffix.textProperty().addListener((o,ov,nv) -> { 
             updateExampleLabel(); });
         txtRecorderId.textProperty().addListener((o,ov,nv) -> { 
             updateExampleLabel(); });
         chkAdjustTime.selectedProperty().addListener((o,ov,nv) -> { 
             updateExampleLabel(); });
         comboTimeZone.getSelectionModel().selectedItemProperty().addListener((o,ov,nv) -> { 
             updateExampleLabel(); });    
         btnTimeFormat1.selectedProperty().addListener((o,ov,nv) -> { 
             updateExampleLabel();
         });   
         
         // Besides refreshing the preview, selecting the project format checks and locks the
         // time-adjust box. Deselecting it only unlocks the box and leaves it checked.
         btnBrpFormat.selectedProperty().addListener((o,ov,nv) -> { 
             updateExampleLabel(); 
             // force time adjustment and lock it while the project format is chosen
             if (nv) {
                chkAdjustTime.setSelected(true);
                chkAdjustTime.setDisable(true);
             }
             else {
                 chkAdjustTime.setDisable(false);
             }
         });
         
         // Stopping and rewinding first means a quick series of edits restarts the pulse instead
         // of stacking it. The label grows to 105% wide and 115% tall over 120 ms, then
         // auto-reverse with two cycles shrinks it back over another 120 ms.
         lblExample.textProperty().addListener((o,ov,nv) -> {
             tl.stop();
             tl.jumpTo(Duration.ZERO);
             tl.setRate(1.0);
             tl.setCycleCount(2);
             final KeyValue kvx = new KeyValue(lblExample.scaleXProperty(), 1.05);
             final KeyValue kvy = new KeyValue(lblExample.scaleYProperty(), 1.15);
             final KeyFrame kf = new KeyFrame(Duration.millis(120), kvx, kvy);
             tl.getKeyFrames().add(kf);
             tl.setAutoReverse(true);
             tl.playFromStart();
             // Restores an exact unit scale once both cycles have ended.
             tl.setOnFinished(e -> {
                 lblExample.setScaleX(1.);
                 lblExample.setScaleY(1.);    
             });
         });
         
    }
    
    
    // call this to manage user panel 
    @Override
    public void applyModel(RenamePanelDataModel m) {
        // Each write updates the bound model field and fires the preview listeners. The
        // time-adjust box is set after the project format, so its saved value is what remains even
        // though the format listener checks it first.
        chkRename.selectedProperty().set(m.isRename());
        btnBrpFormat.setSelected(m.isBrpFormat());
        chkCreateFolders.setSelected(m.isCreateFolders());
        txtProjectId.setText(m.getProjectId());
        txtDeploymentId.setText(m.getDeploymentId());
        txtDeploymentSite.setText(m.getDeploymentSite());
        txtRecorderId.setText(m.getRecorderId());
        chkAdjustTime.setSelected(m.isAdjustTime());
        comboTimeZone.getSelectionModel().select(m.getTimeZone());
        btnUserDefinedFormat.setSelected(m.isUserDefinedFormat());
        txtPrefix.setText(m.getPrefix());
        txtSuffix.setText(m.getSuffix());
        btnTimeFormat1.setSelected(m.isTimeFormat1());
        btnTimeFormat2.setSelected(m.isTimeFormat2()); 
        // If the saved model selects neither time format, format 1 becomes the default.
        if (!btnTimeFormat1.isSelected() && !btnTimeFormat2.isSelected() ) { btnTimeFormat1.setSelected(true);}
    }
    

    
    /**
     * called when something changes that affects the example file name
     */
    private void updateExampleLabel() { updateExampleLabel(-1.);};
    
    public void updateExampleFile(Path example, double sr) {
        // example of a file that will get renamed. it is used to update the example
        // label.
        this.exampleFile = example;
        if (exampleFile != null) {
            String ef = exampleFile.getFileName().toString();
            ef = ef.substring(0, ef.lastIndexOf("."));
            lblInputFile.setText(ef);
        }
        else {
            lblInputFile.setText("<none>");
        }
        // A non-positive rate keeps the last known example rate. The model gets that rate here,
        // and updateExampleLabel may replace it with the options-panel rate if conversion is on.
        if (sr > 0.) {exampleFileSampleRate = sr;}
        getModel().sampleRateProperty().set(exampleFileSampleRate);
        updateExampleLabel(-1.);   
    }
    
    /**
     * called when something changes that affects the example file name
     * When converting channels, the actual sample rate is needed for the example label.
     * When not converting the sample rate is the rate of the example.
     */
    public void updateExampleLabel(double sr) {
        // Chooses the rate the renamed file will carry: the options panel's rate when converting,
        // otherwise the example file's rate. getFilename below reads this model value.
        if (isConvertSampleRate()) { 
            // use the sample rate from the options panel if given (positive)
            // otherwise keep the previously given options panel sample rate
            if (sr > 0) { optionsPanelSampleRate = sr; }
            getModel().sampleRateProperty().set(optionsPanelSampleRate);
        }
        else { 
            getModel().sampleRateProperty().set(exampleFileSampleRate);
        }
        // A preview is built only for a sample file that still exists on disk; otherwise the label
        // is cleared.
        if (exampleFile != null && exampleFile.toFile().exists()) {
            String ef = exampleFile.getFileName().toString();
            // Strips the last extension before asking the model for the new name, e.g. rec_01.wav
            // passes rec_01.
            ef = ef.substring(0, ef.lastIndexOf('.'));
            try {
                // getFilename builds the name from the model's current fields. Any exception it
                // throws is shown as a date/time message instead of propagating into the calling
                // listener.
                lblExample.setText(model.getFilename(ef));
            } catch (Exception e) {
                lblExample.setText("Could not parse date and time");
            }
        }
        else {
            lblExample.setText("");
        }
    }

    
    @Override
    public RenamePanelDataModel getModel() {
        return model;
    }

    /***
     * Given a float sample rate, Return sample rate in "000H" or "000K" format
     * Do some rounding if necessary. 
     * Examples: 
     *   2400000.0 -> 2400K
     *   24000.0 -> 024K
     *   480 -> 480H
     *   12.0 -> 012H
     * @param sr sample rate in Hz
     * @return the formatted sample rate
     */
    public static String getSampleRateString(double sr) {
        String fn;
        // Rates of 1000 Hz or more get a K suffix. Whole thousands print as at least three
        // zero-padded digits, so 24000 gives 024K and 2400000 gives 2400K.
        if (sr >= 1000.) {
            if ((int)sr%1000 == 0) {
                fn = String.format("%03dK",(int) (sr/1000.));
            }
            else {
                // print name something like "44p1K"
                fn = String.format(Locale.ROOT, "%3.1fK", sr/1000.);
                // Other rates print with one decimal place, and the point becomes p. For example,
                // 44100 gives 44.1K and then 44p1K, and 11025 rounds to 11p0K. Locale.ROOT keeps
                // the separator a dot, so the replace finds it.
                fn = fn.replace(".", "p");
            }
        } else {
            // print name something like "480H"
            if ((int) sr == sr) {
                // Whole rates below 1000 are padded to three digits: 12.0 gives 012H and 480 gives
                // 480H.
                fn = String.format("%03dH", (int) sr);
            }
            else {
                // Fractional rates below 1000 are not padded, so 12.5 gives 12.5H and then 12p5H.
                fn = String.format(Locale.ROOT, "%.1fH", sr);
                fn = fn.replace(".", "p");
            }
        }
        return fn;
    }

}
