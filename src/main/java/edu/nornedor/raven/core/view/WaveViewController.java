/*
 * Drives a JavaFX window that shows one audio signal as a waveform chart and a spectrogram chart,
 * with playback, zoom, brightness, contrast, color map, image export and event table controls.
 * After the FXML loader calls initialize, a SignalChartWindow (swin) builds both charts and scroll
 * bars, and nearly every view action is handed on to it. The event tab pane is loaded from its own
 * FXML and shares the split pane with the charts. The signalSource field is set by onOpen,
 * setSignalSource or setSignalSourceView and is read by the status bar, playback and the
 * spectrogram dialog. The caller must then run initializeAccelerators, once the stage has a scene,
 * and setStage so that closing the window first offers to save the event tables.
 */
package edu.nornedor.raven.core.view;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.ornith.raven.util.StyleUtils;
import edu.nornedor.raven.core.audio.AudioFileUtils;
import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramChart;
import edu.nornedor.raven.core.chart.InstantAxis;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.chart.WaveChart;
import edu.nornedor.raven.core.colormap.ColorMap;
import edu.nornedor.raven.core.colormap.ColorMapListCell;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.gram.GramParamsController;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.ui.RavenToggleAction;
import edu.nornedor.raven.core.utils.RavenFileUtils;
import edu.nornedor.raven.core.utils.TextFieldFilterUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Instant;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.controlsfx.control.Notifications;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignC;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaveViewController implements Initializable {
	
	private static final Logger 	sLog = LoggerFactory.getLogger(WaveViewController.class);
	@FXML	BorderPane				chartPane;
	@FXML	BorderPane				mainPane;
	@FXML	Button					btnPlay;
	@FXML	Button					btnPause;
	@FXML	Button					btnStop;
	@FXML	Button					btnRecord;
	@FXML	Button					btnOpen;
	@FXML	Button					btnReload;
	@FXML	Button					btnHPlus;
	@FXML	Button					btnHMinus;
	@FXML	Button					btnHZoomAll;
	@FXML	Button					btnVPlus;
	@FXML	Button					btnVMinus;		
	@FXML	Button					btnVZoomAll;
	@FXML	GridPane				gridPaneH;
	@FXML	GridPane				gridPaneV;
	@FXML	Slider					sliderBrightness;
	@FXML	Slider					sliderContrast;
	@FXML	SplitPane				splitPane;
	@FXML	Region					regionToolbar;
	@FXML	TextField 				txfdBrightness;
	@FXML	TextField				txfdContrast;
	@FXML	TextField				txfdRate;
	@FXML	ComboBox<ColorMap>		cboxColor;	
	@FXML	ToolBar					toolBar;	
	@FXML	Menu					menuExportImage;
	@FXML	Label					lblXAxisName;
	@FXML	Label					lblXAxisValue;
	@FXML	Label					lblYAxisName;
	@FXML	Label					lblYAxisValue;
	@FXML	Label					lblFile;
	
	private static final String Y_UNITS_SAMPLE = "Sample Units";
	private static final String Y_UNITS_FREQ = "Frequency (Hz)";
	/**
	 * These two labels are static but not final: initialize overwrites them from its bundle, so
	 * the last window initialized decides the axis labels of the charts created after it.
	 */
	private static String Y_Axis_Label_AMPLITUDE = "Amplitude";
	private static String Y_Axis_Label_FREQUENCY = "Frequency";

	/**
	 * Preference key under which the open and save table choosers remember the folder last used.
	 */
	private static final String LAST_TABLE_DIR	= "waveview.last.table.directory";
	private SignalChartWindow 			swin;
	
	final String fname = null;
	private EventTabPaneController 		eventTabPaneController;
	
	private Stage 						myStage;
	private Stage 						stgGramParams;
	private GramParamsController 		gramParamsController;
	
	private SignalSource 				signalSource;
	private GramParameters 				gramParameters;
	private GramChart 					gramChart;
	private WaveChart 					waveChart;

	private RavenToggleAction			invertAction;
	private FileChooser 				openTableChooser;
	private FileChooser 				saveTableChooser;
	private ResourceBundle 				resourceBundle;

	
	/**
	 * Per-package user preference node; it only holds LAST_TABLE_DIR here.
	 */
	Preferences prefs = Preferences.userNodeForPackage(WaveViewController.class);
	/**
	 * Formats the playback rate with two decimals, so a rate of 1.5 is shown as "1.50".
	 */
	private static final DecimalFormat df2 = new DecimalFormat("0.00");

	public WaveViewController() {
		sLog.info("Default Constructor for WaveViewController");
	}
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		sLog.info("Initializing WaveViewController.");
	
		sLog.info("Current number of processors available: " +Runtime.getRuntime().availableProcessors());
		resourceBundle = ResourceBundle.getBundle("raven-core", Locale.getDefault());
		Y_Axis_Label_AMPLITUDE = rb.getString("amplitude");
		Y_Axis_Label_FREQUENCY = rb.getString("frequency");
		 
		chartPane.prefWidthProperty().bind(mainPane.widthProperty());
		chartPane.prefHeightProperty().bind(mainPane.heightProperty());
		HBox.setHgrow(regionToolbar, Priority.ALWAYS);

		// If the event tab pane fails to load, the error is only logged and eventTabPaneController
		// stays null; the table methods below test for that.
		try {
			URL location = EventTabPaneController.class.getResource("EventTabPane.fxml");
			ComponentProvider<EventTabPaneController> eventTabPaneCP = new ComponentProvider<>(location, rb);
			eventTabPaneController = (EventTabPaneController) eventTabPaneCP.getController();
			splitPane.getItems().add(eventTabPaneCP.getRoot());
			splitPane.setDividerPosition(0,0.8);			
		} catch (IOException e) {
			sLog.error("Error initializing FXML.",e);
		}		
		
		
		// swin must exist before the init calls below, because their handlers and the default
		// color map selection call into it.
		swin =  new SignalChartWindow();
			
		waveChart = swin.createWaveChart(null, "", Y_Axis_Label_AMPLITUDE);
		gramChart = swin.createGramChart(null, "", Y_Axis_Label_FREQUENCY);
		// Keeps the view from scrolling along during playback.
		swin.setScrollingPlayback(false);
		chartPane.setCenter(swin.getSignalPane());
		gridPaneH.add(swin.getHorizontalScrollbar(), 0,0);
		gridPaneV.add(swin.getVerticalScrollbar(), 0,0);
		initPlaybackRate();
		initBrightnessAndContrast();
		// Must run after swin is created: selecting the default map fires the combo box action,
		// which calls swin.setColorMap.
		addColorMaps();
		addMouseMoveHandlers();
	}

	// show time, amplitude or frequency and file under the mouse in the status bar
	private void addMouseMoveHandlers() {
		// Amplitude is shown as a plain double; frequency is cut to a whole number, so 4410.7
		// shows as "4410 Hz".
		waveChart.getSelectionArea().addEventHandler(MouseEvent.MOUSE_MOVED,
			event -> updateStatusBar(waveChart, event, rb -> rb.getString("amplitude"), y -> String.valueOf(y.doubleValue())));
		gramChart.getSelectionArea().addEventHandler(MouseEvent.MOUSE_MOVED,
			event -> updateStatusBar(gramChart, event, rb -> rb.getString("frequency"), y -> y.longValue() + " Hz"));
	}

	/**
	 * Maps the mouse position to a time and a y value and writes both, with the file name at that
	 * time, into the status bar labels.
	 */
	private void updateStatusBar(SignalChart<Long, Number> chart, MouseEvent event,
			java.util.function.Function<ResourceBundle, String> yName, java.util.function.Function<Number, String> yValue) {
		// With no signal loaded there is no reference time, so the labels keep their last text.
		if (signalSource == null) {
			return;
		}
		// Converts scene coordinates into the selection area's own coordinates, which is what the
		// axes expect.
		Point2D d = chart.getChart().getSelectionArea().sceneToLocal(event.getSceneX(), event.getSceneY());
		long offset = ((InstantAxis) chart.getXAxis()).getAbsoluteOffsetForDisplay(d.getX());
		// The axis offset is added as nanoseconds to the source's reference time.
		Instant time = signalSource.getReferenceTime().plusNanos(offset);
		lblXAxisName.setText(resourceBundle.getString("time") + ":");
		lblXAxisValue.setText(time.toString());
		lblYAxisName.setText(yName.apply(resourceBundle) + ":");
		lblYAxisValue.setText(yValue.apply(chart.getYAxis().getValueForDisplay(d.getY())));
		// The file name is looked up by time, so with a source made of several files it names the
		// one under the mouse.
		lblFile.setText(SignalSource.getSignalFileNameAtTime(signalSource, time));
	}
	
	private void addColorMaps() {
		// The same cell class renders both the drop-down list and the closed box, so a map looks
		// the same in both.
		cboxColor.setCellFactory( view -> new ColorMapListCell());
		cboxColor.setButtonCell(new ColorMapListCell());
		cboxColor.getItems().addAll(InterpolatedColorMap.createColorMaps());
		cboxColor.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The cast assumes every item came from InterpolatedColorMap.createColorMaps.
				InterpolatedColorMap cmap = (InterpolatedColorMap) cboxColor.getValue();
				sLog.info("Color Map selected: " +cmap.getName());
				// invertAction is still null during the first, initial selection; later, when the
				// toggle is on, a newly chosen map is inverted before use, so the inversion
				// carries over.
				if(invertAction != null && invertAction.getSelected()) {
					cmap = InterpolatedColorMap.createInvertedColorMap(cmap);
					swin.setColorMap(cmap);
				}
				else {
					swin.setColorMap(cmap);
				}
			}
		});
		
		// Matches the default by name; if no name matches, nothing is selected and no map is
		// applied here.
		for(ColorMap cmap :  cboxColor.getItems()) {
			if(cmap.getName().equals(SignalChartWindow.defaultColorMap.getName())) {
				sLog.info("Select SignalChartWindow.defaultColorMap at init: " +cmap.getName());
				cboxColor.getSelectionModel().select(cmap);
				break;
			}
		}
		invertAction = new RavenToggleAction("Invert Color Map",
				FontIcon.of(MaterialDesignC.CONTRAST_BOX,25));
		
		// The toggle goes right after the combo box; if the box were not in the toolbar, indexOf
		// gives -1 and the toggle lands at position 0.
		int index = toolBar.getItems().indexOf(cboxColor);
		toolBar.getItems().add(index+1, invertAction.getToolbarItem());	
		// The toggle inverts whatever map swin currently uses rather than reading the combo box
		// again.
		this.invertAction.setOnAction(event -> swin.invertColorMap());
	}
	
	private void initBrightnessAndContrast() {
		// Both fields accept only whole numbers from 0 to 100, matching the slider range divided
		// by 100 below.
		TextFieldFilterUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdBrightness, 100);
		TextFieldFilterUtils.addNonNegativeIntegerFilterWithUpperLimit(txfdContrast, 100);
		 
		brightnessTextFieldAndSliderHandlers();
		contrastTextFieldAndSliderHandlers();
	}
	
	/**
	 * The text field commits on Enter or when it loses focus; the slider writes its value back
	 * into the field, so the two stay in step.
	 */
	private void brightnessTextFieldAndSliderHandlers() {
		txfdBrightness.setOnAction(event-> {
			updateBrightnessSliderFromTextField();
		});
		
		txfdBrightness.focusedProperty().addListener((ChangeListener<Boolean>) (observable,oldValue,newValue) -> {
			if(!newValue) {
				updateBrightnessSliderFromTextField();
			}
		});
		
		 sliderBrightness.valueProperty().addListener((ChangeListener<? super Number>) (observable, oldValue, newValue) -> {

			 // Setting the slider from the text field also fires this listener, so the text is
			 // rewritten and the brightness applied a second time; intValue truncates, so 37.8
			 // shows as "37".
			 txfdBrightness.textProperty().setValue(String.valueOf(newValue.intValue()));
			 // The 0 to 100 slider value becomes a 0.0 to 1.0 brightness, so 40 gives 0.4.
			 swin.setBrightness(newValue.intValue()/100.0);
		 });
	}
	
	private void updateBrightnessSliderFromTextField() {
		String temp = txfdBrightness.getText();
		// Empty text or text ending in a dot is rejected and the field is reset from the slider;
		// String.valueOf of a double gives text such as "50.0".
		if(temp==null||temp.equals("")||temp.endsWith(".")) {
			sLog.error("invalid int entered for TextField, not set to: " + txfdBrightness.getText() + "reset to original value " +this.sliderBrightness.getValue());
			txfdBrightness.textProperty().setValue(String.valueOf(sliderBrightness.getValue()));
		} else {
			try {
				// A value the filter let through but parseInt cannot read is only logged; the
				// slider and brightness are left as they were.
				int value = Integer.parseInt(temp);
				sliderBrightness.setValue(value);
				swin.setBrightness(value/100.0);
			} catch (NumberFormatException ex) {
				sLog.error("invalid int entered for textField, not set to: " + txfdBrightness.getText());										
			}
		}
	}
	
	/**
	 * Same wiring as brightness: the text field commits on Enter or focus loss, and the slider
	 * drives the contrast as value/100.
	 */
	private void contrastTextFieldAndSliderHandlers() {
		txfdContrast.setOnAction(event-> {
			updateContrastSliderFromTextField();
		});
		
		txfdContrast.focusedProperty().addListener((ChangeListener<Boolean>) (observable,oldValue,newValue) -> {
			if(!newValue) {
				updateContrastSliderFromTextField();
			}
		});
		
		sliderContrast.valueProperty().addListener((ChangeListener<? super Number>) (observable, oldValue, newValue) -> {
			txfdContrast.textProperty().setValue(String.valueOf(newValue.intValue()));
			swin.setContrast(newValue.intValue()/100.0);
		});
	}
	
	private void updateContrastSliderFromTextField() {
		String temp = txfdContrast.getText();
		// Same reset rule as for brightness: empty text or a trailing dot restores the text from
		// the slider's current value.
		if(temp==null||temp.equals("")||temp.endsWith(".")) {
			sLog.error("invalid int entered for TextField, not set to: " + txfdContrast.getText() + "reset to original value " + sliderContrast.getValue());
			txfdContrast.textProperty().setValue(String.valueOf(sliderContrast.getValue()));
		} else {
			try {
				int value = Integer.parseInt(temp);
				sliderContrast.setValue(value);
				swin.setContrast(value/100.0);
			} catch (NumberFormatException ex) {
				sLog.error("invalid int entered for textField, not set to: " + txfdContrast.getText());								
			}
		}
	}

	/**
	 * Needs a stage whose scene is already set; the assert only checks this when assertions are
	 * enabled.
	 */
	public void initializeAccelerators(Stage stage) {
		var scene = stage.getScene();
		assert scene != null;

		// META is the Command key on macOS; most shortcuts fire the toolbar buttons, so they run
		// the same FXML handlers as a click.
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.P, KeyCombination.META_DOWN), () -> btnPlay.fire());
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.O, KeyCombination.META_DOWN), () -> onOpen(null));
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F1), () -> btnHPlus.fire());
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F2), () -> btnHMinus.fire());
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F3), () -> btnVPlus.fire());
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F4), () -> btnVMinus.fire());
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F5), () -> btnHZoomAll.fire());
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F6), () -> btnVZoomAll.fire());
		// Enter, Escape and Backspace act on the current selection at scene level, ahead of other
		// key handling.
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ENTER), this::onCommit);
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.ESCAPE), this::onClear);
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.BACK_SPACE), this::onDelete);		
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.R, KeyCombination.CONTROL_DOWN), ()-> btnReload.fire());

		try {
			// Ties the event tables to swin and makes them receive its selections; an IOException
			// here is only printed.
			eventTabPaneController.postInit(swin);		
			swin.setSelectionController(eventTabPaneController);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@FXML
	public void onOpen(ActionEvent actionEvent) {
		sLog.info("Open");
		// before open a new sound file
		// make sure we want to close all the tables
		if (!offerToSaveAndRemoveAllEventTables()) {
			return;
		}
		
		FileChooser fc = new FileChooser();
		fc.setTitle("Open Sound File");
		fc.getExtensionFilters().add(
			new FileChooser.ExtensionFilter("Raven Sound File", "*.wav", "*.flac", "*.mp3", "*.aif")
		);
		File file = fc.showOpenDialog(mainPane.getScene().getWindow());
		if (file != null) {
			try {
				// Each opened file gets Instant.EPOCH as its time, and a new single-file
				// SignalSource is built for it.
				SignalFile sigFile = new SignalFile(
					file.toPath(),
					AudioFileUtils.getFileFormat(file),
					Instant.EPOCH,
					null);
				SignalSource signalSource = new SignalSource(null, true);
				signalSource.addSignalFile(sigFile);
				swin.setSignalSource(signalSource);
				// The field is updated only after swin accepts the source; if one of the listed
				// exceptions is thrown, the old source stays while its tables have already been
				// closed.
				this.signalSource = signalSource;

			} catch (UnsupportedAudioFileTypeException | FileNotFoundException | FileIoException e) {
				sLog.error("Error opening sound file", e);
			}
		}
	}
	
	private void initPlaybackRate() {
		//only permits positive double 
		TextFieldFilterUtils.addPositiveDoubleFilter(this.txfdRate);

		// The starting text shows the player's current rate, e.g. 1.0 as "1.00", when a player
		// exists.
		if(this.swin!=null&&this.swin.getSoundPlayer()!=null) {			 
			this.txfdRate.textProperty().setValue(df2.format(this.swin.getSoundPlayer().getPlaybackRate()));						
		} 
				 
		this.txfdRate.setOnAction(event-> {
			updateSoundPlayerRateChange();
		});
		
		this.txfdRate.focusedProperty().addListener(
				(ChangeListener<Boolean>) (observable,oldValue,newValue) -> {
					if(!newValue) {
						updateSoundPlayerRateChange();
				}
		});
	}	
	
	/**
	 * Parses with the default locale's NumberFormat, so in a locale that uses a decimal comma
	 * "1,5" reads as 1.5.
	 */
	private void updateSoundPlayerRateChange() {
		NumberFormat nf = NumberFormat.getInstance();
		double rate = 1.0;
		try {
			double value = nf.parse(this.txfdRate.textProperty().getValue()).doubleValue();
			rate = value;
			if(swin!=null && swin.getSoundPlayer()!=null) {
				swin.getSoundPlayer().setPlaybackRate(rate);
			}
		} catch (ParseException e) {
			sLog.error("Error Parsing playback rate,: "  +this.txfdRate.getText());
			sLog.error("return to original value: " +this.swin.getSoundPlayer().getPlaybackRate());
			this.txfdRate.textProperty().setValue(df2.format(swin.getSoundPlayer().getPlaybackRate()));	
		}		
	}	
	
	@FXML
	private void onStop() {
		// Stops playback and reloads the player, unlike onPause, which keeps the position.
		this.swin.getSoundPlayer().stopAndReload();
		sLog.debug("stop: " + this.swin.getSoundPlayer().currentTimeProperty());
	}
	
	@FXML
	private void onPause() {
		this.swin.getSoundPlayer().pause();
		sLog.debug("pause: " + this.swin.getSoundPlayer().currentTimeProperty());
	}
	
	@FXML
	private void onPlay() {
		// Plays the active selection if there is one, otherwise the time range now visible.
		EventDefinition selection = this.swin.getActiveSelection();
		sLog.debug("Selection: " + selection);
		if(selection != null) {
			this.swin.getSoundPlayer().setStartTime(selection.getMinTime());
			this.swin.getSoundPlayer().setStopTime(selection.getMaxTime());
			sLog.debug("setting play range to " + selection.getMinTime() + ", " + selection.getMaxTime());
		} else {
			this.swin.getSoundPlayer().setStartTime(this.swin.getVisibleStartTime());
			this.swin.getSoundPlayer().setStopTime(this.swin.getVisibleEndTime());
		}
		try {
			// The current signalSource is handed to the player on every play, so it always plays
			// the signal now shown; if this fails, the error is logged and play is still called.
			this.swin.getSoundPlayer().setSignal(signalSource);
		} catch (UnsupportedAudioFileException | LineUnavailableException
				| IOException e) {
			sLog.error("Error during sound playback. ", e);
		}	
		this.swin.getSoundPlayer().play();
	}
	
	@FXML
	private void onSettings() {
		try {
			showGramParams();
		} catch (IOException e) {
			// The checked IOException from loading the dialog is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	
	private void onDelete() {
		this.swin.deleteActiveSelection();
	}
	
	private void onClear() {
		this.swin.clearSelection();
	}
	
	private void onCommit() {
		this.swin.commitSelection();
	}	
	
	
	@FXML
	void fitAll() {
		zoomAllH();
		zoomAllV();
	}

	@FXML
	void zoomToSelection() {
		swin.zoomToSelection(swin.getActiveSelection());
	}

	@FXML
	public void onPageForward() {
		swin.pageForward(20.0);
	}

	@FXML
	public void onPageBackward() {
		swin.pageBackward(20.0);
	}

	// fill the export image menu with one item per chart
	@FXML
	private void onMenuFileShown() {
		menuExportImage.getItems().clear();
		for (SignalChart<Long, Number> chart : swin.getSignalCharts()) {
			MenuItem item = new MenuItem(chart.getViewName());
			item.setOnAction(e -> exportChartToPng(chart));
			menuExportImage.getItems().add(item);
		}
	}

	private void exportChartToPng(SignalChart<Long, Number> chart) {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(resourceBundle.getString("chart.export.select.image"));
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
		// The suggested file name is the chart's view name plus ".png".
		chooser.setInitialFileName(chart.getViewName() + ".png");
		File file = chooser.showSaveDialog(mainPane.getScene().getWindow());
		if (file != null) {
			// The notification is shown only after the export call returns.
			chart.getChart().exportToPNG(file.toPath());
			Notifications.create()
				.title(resourceBundle.getString("chart.image.exported"))
				.text(file.toString())
				.position(Pos.TOP_RIGHT)
				.showInformation();
		}
	}

	@FXML	
	void zoomAllH() {
		swin.zoomAllX();
	}
	
	@FXML
	void zoomAllV() {
		swin.zoomAllY();
	}
	
	@FXML
	void zoomInH() {
		swin.zoomX(1.5);	
	}
	
	@FXML 
	void zoomInV() {
		swin.zoomY(1.1);	
	}
	
	@FXML
	void zoomOutH() {
		swin.zoomX(0.5);	
	}
	
	@FXML
	void zoomOutV() {
		swin.zoomY(.9);	
	}
	
	public void setSignalSource(SignalSource signalSource) {
		// Unlike setSignalSourceView and onOpen, this does not offer to save or close the event
		// tables.
		this.signalSource = signalSource;
		swin.setSignalSource(signalSource);
	}
	
	public void setSignalSourceView(SignalSource signalSource, EventDefinition eventDef) {

		sLog.info ("setting new signal, clean up the selections first");
		// The result of the offer is not checked, so the new source is applied whether the user
		// saves, discards or cancels.
		offerToSaveAndRemoveAllEventTables();
		this.signalSource = signalSource;
		swin.setSignalSourceView(signalSource, eventDef);
	}
	
	public static FXMLLoader getFxmlLoader() {
		// Uses an absolute resource path and the same bundle name as initialize, so the loader's
		// rb supplies the axis labels.
		URL location = WaveViewController.class.getResource("/edu/nornedor/raven/core/view/WaveView.fxml");
		ResourceBundle rb = ResourceBundle.getBundle("raven-core", Locale.getDefault());
		return new FXMLLoader(location, rb);
	}
	
	/**
	 * The dialog stage is built once, on first use, and then reused; it is application modal, and
	 * its close button routes to cancelAndClose.
	 */
	private void showGramParams() throws IOException {
		if (stgGramParams == null) {
			sLog.debug("Gram stage is null, creating one");
			stgGramParams = new Stage();
			ResourceBundle rb = ResourceBundle.getBundle("raven-core", Locale.getDefault());

			stgGramParams.setTitle(rb.getString("configure.spectrogram.parameters"));

			FXMLLoader loader = new FXMLLoader(getClass().getResource("/edu/nornedor/raven/core/view/gramParams.fxml"),rb);
			Scene scene = new Scene(loader.load());
			stgGramParams.setScene(scene);
			stgGramParams.getIcons().add(Application.getIcon());
			stgGramParams.initModality(Modality.APPLICATION_MODAL);

			gramParamsController = loader.getController();
			gramParamsController.setResourceBoundle(rb);

			scene.getStylesheets().add(StyleUtils.getRavenCss().toExternalForm());
			stgGramParams.setOnCloseRequest(event -> {
				sLog.info("Gram param Stage is closing by x button");
				gramParamsController.cancelAndClose();
			});
		}
		// The sample rate and spectrogram chart are passed again on each opening, once a signal is
		// loaded, so the dialog follows the current signal.
		if (signalSource != null) {
			double sampleRate = signalSource.getSignalFormat().getSampleRate();
			sLog.info("setting singal sosurce sample rate to gramParamController: " + sampleRate);
			gramParamsController.setSampleRate(sampleRate);
			gramParamsController.setGramChart(gramChart);
		}
		// initUI runs on every showing, so the dialog reflects the current parameters.
		gramParamsController.initUI(getGramParameters(), swin);
		stgGramParams.show();
	}

	/**
	 * Prefers the spectrogram chart's parameters, then swin's, and falls back to a new default
	 * GramParameters.
	 */
	public GramParameters getGramParameters() {
		if (gramChart != null) {
			return gramChart.getGramParams();
		} else {
			if (swin != null) {
				return swin.getGramParameters();
			}
		}
		// create a default gram parameters
		return new GramParameters();
	}

	public void setStage(Stage stage) {
		this.myStage = stage;
		myStage.getIcons().add(Application.getIcon());
		
		// Playback is stopped before the prompt, so it stays stopped even if the user cancels the
		// close.
		myStage.setOnCloseRequest(event -> {
			sLog.info("Wave View Stage is closing by x button");
			swin.getSoundPlayer().stop();
			if (!offerToSaveAndRemoveAllEventTables()) {
				// user doesn't confirm closing
				sLog.info("user doesn't confirm closing tables, e.g., canceled, don't close wave view stage");
				// Consuming the close request keeps the window open.
				event.consume();
			}
		});
	}
	
	public void onOpenTable(ActionEvent event) {
		// Opening a table needs a loaded signal as well as the event tab controller.
		if (eventTabPaneController == null || signalSource == null) {
			sLog.error("EventTableTabController is null or signalSource is null");
			return;
		}

		// The chooser is created once, but its start folder is read from the preferences on every
		// call.
		if (openTableChooser == null) {
			openTableChooser = new FileChooser();
			openTableChooser.setTitle(resourceBundle.getString("select.event.table.file.to.open"));
			openTableChooser.getExtensionFilters().add(EventTabPaneController.EXT_FILTER);
		}
		openTableChooser.setInitialDirectory(
			RavenFileUtils.getLastDir(prefs, LAST_TABLE_DIR));

		File file = openTableChooser.showOpenDialog(myStage);

		if (file != null && file.exists()) {
			// Remembers the folder of the chosen file, not the file itself.
			prefs.put(LAST_TABLE_DIR, file.toPath().getParent().toFile().getAbsolutePath());
			try {
				eventTabPaneController.openTable(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public void onSaveTable(ActionEvent event) {
		// Saving needs a current table that holds at least one selection.
		if (eventTabPaneController == null || eventTabPaneController.getCurrentTable() == null ||
			eventTabPaneController.getCurrentTable().getSelectionList().isEmpty()) {
			sLog.error("No item in the table to save");
			return;
		}

		if (saveTableChooser == null) {
			saveTableChooser = new FileChooser();
			saveTableChooser.setTitle(resourceBundle.getString("select.an.event.table.to.open"));
			saveTableChooser.getExtensionFilters().add(EventTabPaneController.EXT_FILTER);
		}
		saveTableChooser.setInitialDirectory(
			RavenFileUtils.getLastDir(prefs, LAST_TABLE_DIR));
		String name = eventTabPaneController.getCurrentTable().getName();
		// Suggests the table's own name with the ".raventable" extension.
		saveTableChooser.setInitialFileName(name + ".raventable");
		
		File file = saveTableChooser.showSaveDialog(myStage);
		if (file != null) {
			prefs.put(LAST_TABLE_DIR, file.toPath().getParent().toFile().getAbsolutePath());
			try {
				eventTabPaneController.saveCurrentTable(file);
				Notifications.create()
					.title(resourceBundle.getString("event.table.saved"))
					.text(MessageFormat.format(
						resourceBundle.getString("the.active.event.table.has.been.saved.successfully.to.0"),
						file.toPath()))
					.position(Pos.TOP_LEFT)
					.showInformation();
				
			} catch (IOException e) {
				// A failed save shows an error dialog with the exception's message instead of
				// throwing.
				Alert alert = RavenAlert.error(
					resourceBundle.getString("error.dialog"),
					e.getLocalizedMessage());
				alert.setHeaderText(resourceBundle.getString("failed.to.save.event.table"));
				alert.showAndWait();
			}
		}
	}
	
	/**
	 * Returns true when there is nothing to close, otherwise the event tab controller's answer;
	 * false means the user cancelled and the caller should stop.
	 */
	public boolean offerToSaveAndRemoveAllEventTables() {
		if (swin != null && eventTabPaneController != null) {
			return eventTabPaneController.OfferToSaveAndCloseAllTabs(
				resourceBundle.getString("wave.spectrogram.view"));
		}
		return true;
	}
	
	public void onClose(ActionEvent e) {
		// Does nothing until setStage has supplied the stage.
		if (myStage != null) {
			sLog.info("Wave View stage closing by File menu");
			if (offerToSaveAndRemoveAllEventTables()) {				
				myStage.close();
			} else {
				// user doesn't confirm closing
				sLog.info("user doesn't confirm closing the tables, e.g. canceled, " +
					" don't close the wave view stage");
			}
		}
	}
}
