/*
 * Controller for the annotation view loaded from AnnotateView.fxml. initialize adds an event table
 * pane in annotation mode beside the charts, creates the SignalChartWindow and applies the saved
 * wave chart visibility. initializeAccelerators needs both of those, so it runs afterwards and
 * connects the chart window's selections to the event table controller. setWaveChartVisible adds
 * or removes the waveform pane and stores the choice in a static private preference.
 */
package edu.nornedor.ornith.raven.app.annotate;

import edu.nornedor.ornith.raven.prefs.BooleanPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.chart.WaveChart;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.view.SignalChartWindow;
import edu.nornedor.raven.core.view.SignalViewController;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotateViewController extends SignalViewController<SignalChartWindow> {

    private static final Logger LOG = LoggerFactory.getLogger(AnnotateViewController.class);
    private static final String WAVE_CHART_VISIBLE = "wave.chart.visible";

    private static final BooleanPreference waveVisiblePref = Application.getPreferenceManager()
            .createPrivateBooleanPreference(WAVE_CHART_VISIBLE, false);

    @Getter
    private EventTabPaneController eventTabPaneController;

    /**
     * Divider positions saved when the wave chart is hidden and put back when it is shown again.
     */
    private double[] swinDividerPositions;

    public static FXMLLoader getFxmlLoader() {
        final var fxmlFile = AnnotateViewController.class.getResource("AnnotateView.fxml");
        final var resourceBundle = Application.getResourceBundle();
        // getResource returns null when the FXML is missing, which becomes a RuntimeException here
        // rather than a loader without a location.
        if (fxmlFile != null) {
            return new FXMLLoader(fxmlFile, resourceBundle);
        } else {
            throw new RuntimeException("Could not find FXML file for AnnotateView.");
        }
    }

    @FXML
    public void initialize(URL location, ResourceBundle resources) {
        LOG.info("Initializing AnnotateViewController.");
        try {
            final ResourceBundle bundle = ResourceBundle.getBundle("raven-core", Locale.getDefault());
            final ComponentProvider<EventTabPaneController> eventTabComp =
                    new ComponentProvider<>(EventTabPaneController.getFXML(), bundle);
            this.eventTabPaneController = eventTabComp.getController();

            // The table pane is appended after the existing items, and setting divider 0 to 0.65
            // gives the first item 65 percent of the split.
            splitPane.getItems().add(eventTabComp.getRoot());
            splitPane.setDividerPosition(0, 0.65);

            this.eventTabPaneController.setAnnotationMode(true);

        } catch (IOException e) {
            LOG.error("Error initializing FXML.", e);
        }

        // setWaveChartVisible reads chartWindow, so the chart window must be created first.
        initChartWindow();
        setWaveChartVisible(waveVisiblePref.getValue());
    }

    protected void initChartWindow() {
        chartWindow = new SignalChartWindow(stage, signalSourceProperty());
        chartPane.setCenter(chartWindow.getSignalPane());
        gridPaneH.add(chartWindow.getHorizontalScrollbar(), 0, 0);
        gridPaneV.add(chartWindow.getVerticalScrollbar(), 0, 0);
    }

    @Override
    public void initializeAccelerators(Stage stage) {
        final Scene scene = stage.getScene();
        // The assertion only runs when assertions are enabled; chartWindow and
        // eventTabPaneController come from initialize, which must have run first.
        assert scene != null;
        super.initializeAccelerators(stage);
        try {
            chartWindow.setFxWindow(stage);
            eventTabPaneController.postInit(chartWindow);
            // The table controller both listens to and controls selections in the chart window.
            chartWindow.addSelectionListener(eventTabPaneController);
            chartWindow.setSelectionController(eventTabPaneController);
        } catch (IOException e) {
            LOG.error("Error postInit eventTabPaneController{}", String.valueOf(e));
        }
    }

    public void setWaveChartVisible(Boolean visible) {
        final var signalPane = chartWindow.getSignalPane();
        final var children = signalPane.getItems();
        final WaveChart waveChart = chartWindow.getWaveChart();

        if (visible) {
            // The contains checks make repeated calls harmless: showing a chart that is already
            // shown, or hiding a hidden one, changes no children.
            if (!children.contains(waveChart.getCanvasChartPane())) {
                // Index 0 puts the waveform pane first in the split pane, and the positions saved
                // at the last hide, for example [0.3], are put back.
                children.add(0, waveChart.getCanvasChartPane());
                signalPane.setDividerPositions(swinDividerPositions);
            }
        } else {
            if (children.contains(waveChart.getCanvasChartPane())) {
                // remember the divider positions before removing it
                swinDividerPositions = signalPane.getDividerPositions();
                children.remove(waveChart.getCanvasChartPane());
            }
        }

        // The preference is written and stored on every call, including the one made from
        // initialize.
        waveVisiblePref.setValue(visible);
        // Store the preference immediately
        Application.getPreferenceManager().storePreference(waveVisiblePref);
    }

    public BooleanPreference getWaveVisiblePref() {
        return waveVisiblePref;
    }

}
