/*
 * Opens sound files and event tables for the annotation window and keeps the shown signal in step
 * with the controller. The signal source property is bound both ways to the one given to the
 * constructor. Each confirmed open also hands the signal to AnnotateController, fits the charts
 * and sets the chart window's channel map. Opening a table loads it from JSON, lets the user
 * relocate a missing root folder through defaultRootPathCallback, and opens the table's signal
 * before the table itself. chartWindow has to be set before a signal is opened or export menus are
 * built.
 */
package edu.nornedor.ornith.raven.app.annotate;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.SignalChart;
import edu.nornedor.raven.core.data.SignalSourceProperty;
import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.table.EventTableData;
import edu.nornedor.raven.core.ui.OpenSoundFileParsingParamsDialog;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.raven.core.utils.RavenFileUtils;
import edu.nornedor.raven.core.view.SignalChartWindow;
import edu.nornedor.raven.core.view.WorkbenchFileHandler;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Optional;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.DirectoryChooser;

import lombok.Setter;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AnnotateFileHandler manages opening sound files and event tables,
 * as well as opening new files via the file menu.
 */
public class AnnotateFileHandler extends WorkbenchFileHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AnnotateFileHandler.class);
    private static final String STR_LAST_DIR_WAVEVIEW_OPEN = "last.dir.waveview.open";

    /**
     * Both folder preferences start at the user's home directory and, being static, are shared by
     * every instance.
     */
    private static final StringPreference lastDirOpen = Application.getPreferenceManager()
        .createPrivateStringPreference(STR_LAST_DIR_WAVEVIEW_OPEN, FileUtils.getUserDirectoryPath());

    private static final String STR_LAST_DIR_TABLE_WAVE = "last.dir.table.wave";
    private static final StringPreference lastDirTable = Application.getPreferenceManager()
        .createPrivateStringPreference(STR_LAST_DIR_TABLE_WAVE, FileUtils.getUserDirectoryPath());

    @Setter
    private SignalChartWindow chartWindow;

    @Setter
    private AnnotateController annotateController;

    /**
     * The default callback used when a signal's root path cannot be found.
     * It asks the user whether to select a new root folder and returns it,
     * or null if none was chosen.
     */
    SignalSource.RootPathCallback defaultRootPathCallback = path -> {

        final var directoryChooser = new DirectoryChooser();
        final String contentText = MessageFormat.format(resourceBundle.getString("root.path.not.found"), path);

        Optional<ButtonType> result = RavenAlert.alert(Alert.AlertType.WARNING, contentText,
            ButtonType.YES, ButtonType.NO).showAndWait();

        // Only an explicit Yes opens the chooser; answering No, closing the alert or cancelling
        // the chooser all return null.
        if (result.isPresent() && result.get().equals(ButtonType.YES)) {

            directoryChooser.setTitle(resourceBundle.getString("root.path.select"));

            File file = directoryChooser.showDialog(stage);
            LOG.debug("New root path chosen: {}", file == null ? null : file.toString());
            return file == null ? null : file.toPath();
        }

        return null;
    };

    /**
     * With the bidirectional binding, setting either property changes the other, so this handler
     * and the controller's view share one signal.
     */
    public AnnotateFileHandler(AnnotateController mainController, SignalSourceProperty signalSourceProperty) {
        super(mainController.getWindow());
        this.annotateController = mainController;
        signalSourceProperty().bindBidirectional(signalSourceProperty);
    }

    @FXML
    public void onOpen() {

        // before opening a file, offer to save and close any open event tables
        LOG.info("Open Sound file");

        // Opening stops when the offer returns false, leaving the current tables and signal in
        // place.
        if (!offerToSaveAndRemoveAllEventTables(true)) {
            return;
        }

        final File file = showFileChooserWithPreference(
            resourceBundle.getString("open.sound.file"), lastDirOpen, window, SND_FILE_EXT_FILTER);

        if (file != null && file.exists()) {
            openFile(file);
        }
    }

    public void openFile(File file) {
        try {
            final var signal = SignalSource.fromSingleFile(file.toPath());
            // its folder is the root path that a saved table or signal keeps
            signal.getCommonRootPath();
            // The dialog collects parsing parameters; only when it returns a result is the
            // completed signal read back from its controller, set on the property and passed to
            // the controller.
            final var parsingParamsDialog = new OpenSoundFileParsingParamsDialog(
                signal, resourceBundle.getString("open.sound.file"), this);
            parsingParamsDialog.initOwner(stage);
            parsingParamsDialog.showAndWait().ifPresent(r -> {
                // The dialog will complete the signal source, which we need to retrieve here.
                final var parsedSignal = parsingParamsDialog.getController().getSignalSource();
                signalSourceProperty().set(parsedSignal);
                annotateController.setSignalSource(getSignalSource());
                // Fit the charts to the window
                annotateController.getChartInterface().onFitAll();
            });
            // The channel map is set from the signal built from the file, whether or not the
            // dialog was confirmed.
            setupSignalChannelMap(signal);

        } catch (UnsupportedAudioFileTypeException | FileNotFoundException | FileIoException e) {
            RavenAlert.error(resourceBundle.getString("file.error.read"),
                "Error opening sound file " + e.getMessage()).showAndWait();
        }
    }

    public boolean isSignalLoaded() {
        return getSignalSource() != null;
    }

    @Override
    public void openTableFile(File file) {

        try {
            final EventTableData eventTableData = EventTableData.loadFromJSon(file);
            getRecentTables().addItem(file.toPath());
            final SignalSource signal = eventTableData.signal;
            final int signalHashOld = signal.hashCode();
            // When the signal's root path cannot be found, defaultRootPathCallback lets the user
            // pick another folder.
            SignalSource.validateRootPath(signal, defaultRootPathCallback);
            final int signalHashNew = signal.hashCode();
            // Open the signal before opening the table
            openSignal(signal);
            // The table takes the opened (possibly relocated) signal from its parent window
            eventTabPaneController.openTable(file);
        } catch (Exception e) {
            // Every Exception from loading, validation or opening is logged with the file name and
            // shown in an error alert, so none reaches the caller.
            LOG.error("Error opening event table file {}", file.getName(), e);
            RavenAlert.error(resourceBundle.getString("file.error.read"),

                file.getName() + "\n" + e.getLocalizedMessage())
                .showAndWait();
        }
    }

    @Override
    public void openSignal(SignalSource signalSource) {
        // Open tables are offered for saving and closed before the new signal replaces the old one
        // on the bound property.
        offerToSaveAndRemoveAllEventTables(true);
        signalSourceProperty().set(signalSource);
        annotateController.setSignalSource(signalSource);
        annotateController.getChartInterface().onFitAll();
        setupSignalChannelMap(signalSource);
    }

    /**
     * Builds one entry per channel with 1 only for the first, so a four-channel signal yields [1,
     * 0, 0, 0]; the signal needs at least one channel.
     */
    private void setupSignalChannelMap(SignalSource signal) {

        final int[] channelMap = new int[signal.getSignalFormat().getNumChannels()];
        for (int i = 0; i < channelMap.length; i++) {
            channelMap[i] = 0;
        }

        // only the first channel is enabled
        channelMap[0] = 1;

        chartWindow.setChannelMap(channelMap);
    }

    @Override
    public void openTable() {
        openTable(lastDirTable);
    }

    @Override
    public boolean offerToSaveAndRemoveAllEventTables(boolean warn) {
        if (eventTabPaneController != null) {
            return eventTabPaneController.OfferToSaveAndCloseAllTabs(
                    resourceBundle.getString("wave.spectrogram.view"));
        }
        return true;
    }

    /**
     * Only offers to close tables and hands the signal to the controller; the bound property and
     * the channel map are left as they are.
     */
    public void setSignalSourceView(
            SignalSource signalSource, EventDefinition activeET, int[] channels) {
        LOG.info("setting new signal, clean up the selections first");
        offerToSaveAndRemoveAllEventTables(true);

        annotateController.setSignalSource(signalSource);


    }

    /**
     * Fill the menu with one PNG export item per chart, plus an item
     * exporting all charts when there is more than one chart.
     */
    public void addExportImageMenus(Menu menu) {
        LOG.info("Adding export image menus");
        menu.getItems().clear();
        final ArrayList<SignalChart<Long, Number>> charts = chartWindow.getSignalCharts();

        // The menu is cleared first, so with no charts it ends up empty.
        if (charts.isEmpty()) {
            LOG.info("No chart to add to export image menu");
            return;
        }

        // With two charts the menu gets three items, the export-all item first and then one per
        // chart by view name; a single chart gets only its own item.
        if (charts.size() > 1) {
            MenuItem item0 = new MenuItem(resourceBundle.getString("charts.all"));
            item0.setOnAction(event -> exportAllChartsToPng(chartWindow));
            menu.getItems().add(item0);
        }

        for (SignalChart<Long, Number> chart : charts) {
            final String name = chart.getViewName();
            MenuItem item1 = new MenuItem(name);
            item1.setOnAction(event -> exportChartToPng(chart));
            menu.getItems().add(item1);
        }
    }

}
