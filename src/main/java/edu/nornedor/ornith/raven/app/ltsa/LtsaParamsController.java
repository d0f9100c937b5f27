package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.preset.Preset;
import edu.nornedor.ornith.raven.preset.PresetClient;
import edu.nornedor.ornith.raven.preset.PresetValueProvider;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.utils.TextFieldFilterUtils;
import edu.nornedor.raven.core.view.LtsaParams;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***************************************************
 * This class builds the UI for input parameter which includes
 * time resolution (column size)
 * frequency resolution (row size)
 * frequency axis type (hybrid millidecades or linear)
 *
 */
public class LtsaParamsController {

  private static final Logger sLog = LoggerFactory.getLogger( LtsaParamsController.class );

  private final ResourceBundle resourceBundle;
  private TextField tfTimeResolution;
  private TextField tfFreqResolution;
  private RadioButton radHyb_milliDec;
  private RadioButton radLinear ;

  private PresetClient<LtsaParamsPreset> inputParamsClient;
  private BorderPane borderPane;
  private LtsaParams ltsaParams =  new LtsaParams();

  public LtsaParamsController() {
    resourceBundle = Application.getLanguageManager().getResourceBundle("LTSA");
    createInputWidgets();
    createInputParamsPresetClient();
    borderPane = buildInputPane( );
  }

  /**
   * Listeners are attached before the defaults are set, so setting the defaults also pushes them
   * into ltsaParams through those listeners.
   */
  private void createInputWidgets(){

    tfTimeResolution = new TextField();
    tfFreqResolution = new TextField();
    TextFieldFilterUtils.addPositiveIntegerFilter(tfTimeResolution);
    TextFieldFilterUtils.addPositiveIntegerFilter(tfFreqResolution);

    // time column size edit
    timeResolutionHandlers();

    // Frequency Row size edit
    freqResolutionHandlers();

    radHyb_milliDec = new RadioButton( resourceBundle.getString("hybrid.millidecades") );
    radLinear = new RadioButton( resourceBundle.getString("linear") );
    ToggleGroup toggleGroup = new ToggleGroup();
    radHyb_milliDec.setToggleGroup( toggleGroup );
    radLinear.setToggleGroup( toggleGroup );

    // handle radio button selection
    radHyb_milliDec.selectedProperty().addListener( (observable, oldValue, newValue) -> ltsaParams.setHybridMilliDecades( newValue ) );
    // Both buttons share one toggle group, so a switch fires both listeners. Each listener writes
    // the same flag value, so the order does not matter.
    radLinear.selectedProperty().addListener( (observable, oldValue, newValue) -> ltsaParams.setHybridMilliDecades( !newValue ) );

    // set default values
    tfTimeResolution.textProperty().setValue( String.valueOf( ltsaParams.getTimeResolution() ) );
    tfFreqResolution.textProperty().setValue( String.valueOf( ltsaParams.getFrequencyResolution() ) );
    radHyb_milliDec.selectedProperty().set(ltsaParams.isHybridMilliDecades());
    radLinear.selectedProperty().set(!ltsaParams.isHybridMilliDecades());

    // set defaults
    radLinear.selectedProperty().set(true);
    radHyb_milliDec.setDisable( true );

  }

  private void timeResolutionHandlers() {
    // Handle Enter key pressed in the textfield
    tfTimeResolution.setOnAction( event -> processTimeResolutionChange() );

    // Handle focus lost
    tfTimeResolution.focusedProperty().addListener( (observable, oldValue, newValue) -> {
      // Runs only when focus is lost. Enter also calls processTimeResolutionChange, so one edit
      // can be applied twice with the same value.
      if(!newValue){
        System.out.println("Time Resolution Text edit lost focus/finished: " + tfTimeResolution.getText());
        processTimeResolutionChange();
      }
    } );
  }

  private void processTimeResolutionChange(){
    String text = tfTimeResolution.getText();
    // Empty text is not stored. The field is reset to the last accepted value instead.
    if ((text != null) && !text.isEmpty()) {
      ltsaParams.setTimeResolution(Integer.parseInt(text));
    } else {
      tfTimeResolution.textProperty().setValue(String.valueOf(ltsaParams.getTimeResolution()));
    }
  }

  private void freqResolutionHandlers(){
    // Handle Enter key pressed in the textfield
    tfFreqResolution.setOnAction( event ->  {
      System.out.println("FreqResolution textfield Enter key pressed");
      processFreqResolutionChange();
    });

    // Handle focus lost
    tfFreqResolution.focusedProperty().addListener( (observable, oldValue, newValue) -> {
      if(!newValue){
        System.out.println("Frequency Text edit lost focus/finished: " + tfFreqResolution.getText());
        processFreqResolutionChange();
      }
    } );
  }

  private void processFreqResolutionChange(){
    String text = tfFreqResolution.getText();
    // Same rule as time resolution: empty text restores the current value.
    if ((text != null) && !text.isEmpty()) {
      ltsaParams.setFrequencyResolution(Integer.parseInt(text));
    } else {
      tfFreqResolution.textProperty().setValue(String.valueOf(ltsaParams.getFrequencyResolution()));
    }
  }

  /**
   * Presets of the LTSA input parameters can be saved and accessed through these methods.
   *
   */
  private void createInputParamsPresetClient(){
    // The provider reads ltsaParams at save time, so a saved preset reflects the edits made so
    // far.
    inputParamsClient = new PresetClient<>( new LtsaParamsPresetType(),
        new LTSAInputParamsPresetProvider() );
    // Update the Parameters Obj when a parameter set has been selected from drop down
    inputParamsClient.getPresetBox().getSelectionModel().selectedItemProperty().addListener(
        (observable, oldValue, newValue) -> {
          System.out.println( "Preset client selection changed: " + newValue  );
          // Only a name that resolves to a preset is applied. Otherwise the current values stay.
          LtsaParamsPreset preset = inputParamsClient.getPresetForName( newValue );
          if( preset != null){
            applyInputParamsPreset(preset);
          }
        } );
  }


  /**
   *
   * @return Build a  {@link BorderPane} to hold {@link #ltsaParams} params selection
   * components
   */
  private BorderPane buildInputPane( ) {
    BorderPane pane = new BorderPane();
    pane.setPadding(new Insets(0, 0, 0, 0));
    pane.setMinWidth( 400 );

    GridPane gpParamsContainer = new GridPane();
    gpParamsContainer.setHgap(10);
    gpParamsContainer.setVgap(10);
    gpParamsContainer.setPadding(new Insets(20, 150, 10, 10));

    // add the different controls
    gpParamsContainer.add(new Label( resourceBundle.getString("time.resolution.s") ), 0, 0);
    gpParamsContainer.add(tfTimeResolution, 1, 0);

    gpParamsContainer.add(new Label( resourceBundle.getString("frequency.resolution.hz") ), 0, 1);
    gpParamsContainer.add(tfFreqResolution, 1, 1);

    gpParamsContainer.add(new Label(resourceBundle.getString("axis" )), 0, 2);
    // Add radio buttons of axis selection
    gpParamsContainer.add(radHyb_milliDec, 0, 3);
    gpParamsContainer.add(radLinear, 1, 3);

    pane.setTop( inputParamsClient.getPresetPanel());
    pane.setCenter( gpParamsContainer );

    return pane;
  }


  /**
   * Obtains new values from a previously saved Preset and updates all the UI elements
   *
   * @param preset previously saved Preset
   */
  private void applyInputParamsPreset( LtsaParamsPreset preset) {
    // The field is swapped for the preset's object. Anyone holding the earlier reference from
    // getLtsaParams will not see later edits, because the listeners write through this field.
    this.ltsaParams = preset.getLtsaParams();
    // Setting the widgets fires their listeners, which write the same values back into the new
    // object.
    updateInputWidgets( this.ltsaParams );
  }

  /**
   * Obtains the ltsaParams params and updates the UI components
   *
   * @param ltsaParams ltsaParams for updating UI.
   */
  public void updateInputWidgets( LtsaParams ltsaParams ) {
    // The argument only drives the widgets. The listeners still write to this.ltsaParams, so
    // passing a different object does not make it the live one.
    tfTimeResolution.textProperty().setValue(String.valueOf(ltsaParams.getTimeResolution()));
    tfFreqResolution.textProperty().setValue(String.valueOf(ltsaParams.getFrequencyResolution()));
    radHyb_milliDec.selectedProperty().set(ltsaParams.isHybridMilliDecades());
    radLinear.selectedProperty().set(!ltsaParams.isHybridMilliDecades());
  }

  /**
   * Provides dialog's {@link LtsaParams} object to user class
   *
   * @return {@link LtsaParams} object
   */

  public LtsaParams getLtsaParams( ) {
    // Returns the live object that the widgets keep editing, not a snapshot.
    return ltsaParams;
  }

  public BorderPane getBorderPane( ) {
    return borderPane;
  }

  /**
   *
   * Class which generates a Preset from the Parameters
   *
   */
  class LTSAInputParamsPresetProvider implements PresetValueProvider {

    @Override
    public Preset getValuesAsPreset( ) {
      LtsaParamsPreset presetObj = new LtsaParamsPreset();
      // Uses whatever object ltsaParams refers to at the moment of saving, including any preset
      // applied earlier.
      presetObj.setLtsaParams(ltsaParams);
      return presetObj;
    }
  }

}
