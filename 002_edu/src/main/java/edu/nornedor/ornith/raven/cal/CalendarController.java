package edu.nornedor.ornith.raven.cal;

import com.calendarfx.model.Interval;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.audio.SignalSourceResult;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.data.ZoneIdProperty;
import edu.nornedor.raven.core.ui.ProgressDialogWithCancel;
import edu.nornedor.raven.core.ui.SignalSetupDialog;
import edu.nornedor.raven.core.utils.RavenAlert;
import edu.nornedor.raven.core.utils.RavenFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.Notifications;
import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller class of the Calendar User Interface.
 */
public class CalendarController {

    private static final Logger LOG = LoggerFactory.getLogger(CalendarController.class);
    private static CalendarController instance;

    private final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");
    private final edu.nornedor.ornith.raven.cal.CalendarDialog dialog;

    private com.calendarfx.model.Calendar<?> fileCal;
    private CalSelectionManager selectionManager;
    private SignalSource signalSource;
    private SelectionPaneController selectionPaneController;
    private final com.calendarfx.view.CalendarView calendarView;

    private final BooleanProperty isClickModeProperty = new SimpleBooleanProperty();

    public BooleanProperty clickModeProperty() {
        return isClickModeProperty;
    }
    private final FileChooser saveChooser = new FileChooser();

    /**
     * Path to the 'base' (common ancestor directory) of the files loaded into
     * the calendar. The Calendar will normally only display file names relative
     * to this directory. However, if the full path is required at any point,
     * this can be used to reconstruct it.
     */
    private final ObjectProperty<Path> dataPath = new SimpleObjectProperty<>();

    public final void setData(final Path path) {
        this.dataPath.set(path);
        buildSignalSource();
    }

    public final Path getDataPath() {
        return this.dataPath.get();
    }


    private static final String CAL_LAST_SAVE_DIR = "cal.last.save.dir";
    private final StringPreference lastSaveDir = Application.getPreferenceManager().createPrivateStringPreference(CAL_LAST_SAVE_DIR, FileUtils.getUserDirectoryPath());

    private final ZoneIdProperty zoneIdProperty = new ZoneIdProperty();

    public ZoneIdProperty zoneIdProperty() {
        return zoneIdProperty;
    }

    /**
     * The init steps run in this order because initSelectionPane creates selectionPaneController,
     * and the selection manager, the property bindings and the dialog binding all dereference it.
     */
    private CalendarController() {
        this.dialog = CalendarDialog.getInstance();
        this.calendarView = dialog.getCalendarView();

        FileChooser.ExtensionFilter signalFilter =
                new FileChooser.ExtensionFilter("Raven Signal", "*.ravensignal");
        saveChooser.getExtensionFilters().add(signalFilter);

        initSelectionPane();
        initSelectionManager();
        initFileCal();
        initProperties();
        initDialog();

        initTimeUpdateService();
    }

    /**
     * Closes the calendar dialog (if it is open). Ensures resources created by
     * the dialog are properly disposed.
     */
    public static void close() {
        if(instance != null) {
            LOG.info("CalendarController.close()");

            // The instance is not cleared, so a later getInstance returns this same controller and
            // dialog.
            final Stage ca = (Stage) instance.dialog.getDialogPane().getScene().getWindow();
            if(ca != null) {
                ca.close();
            }
        } 
    }

    private void initDialog() {

        this.dialog.isClickModeProperty().bind(this.selectionPaneController.isClickModeProperty());
        this.dialog.setResultCallback(this::createSubSignal);

        // Deferred with runLater. The lambda then assumes the dialog pane already has a scene with
        // a window.
        Platform.runLater(() -> {

            final Stage ca = (Stage) this.dialog.getDialogPane().getScene().getWindow();

            ca.widthProperty().addListener((observable, oldValue, newValue) -> {
                this.dialog.borderPane.setPrefWidth(newValue.doubleValue());
                // The calendar is pinned 20 px narrower than the window, e.g. 1000 -> 980. Setting
                // min, max and pref keeps it at exactly that width.
                this.calendarView.setMinWidth(newValue.doubleValue() - 20);
                this.calendarView.setMaxWidth(newValue.doubleValue() - 20);
                this.calendarView.setPrefWidth(newValue.doubleValue() - 20);
            });

            ca.heightProperty().addListener((observable, oldValue, newValue) -> {
                this.dialog.borderPane.setPrefHeight(newValue.doubleValue());
                // Height is the window height minus the selection pane's current height, e.g. 800
                // - 100 = 700. It is recomputed only when the window height changes.
                this.calendarView.setMinHeight(newValue.doubleValue() - this.selectionPaneController.mainBorderPane.getHeight());
                this.calendarView.setMaxHeight(newValue.doubleValue() - this.selectionPaneController.mainBorderPane.getHeight());
                this.calendarView.setPrefHeight(newValue.doubleValue() - this.selectionPaneController.mainBorderPane.getHeight());
            });

        });
    }

    private void initSelectionManager() {

        this.selectionManager = new CalSelectionManager(this, this.calendarView);
        this.dialog.registerSelectionEventListener(this.selectionManager);
        this.selectionPaneController.registerSelectionEventListener(this.selectionManager);

    }

    private void initProperties() {

        this.zoneIdProperty().bindBidirectional(this.calendarView.zoneIdProperty());
        this.zoneIdProperty().addListener(
            (observable, oldVal, newVal) -> refreshEventZoneIds(observable, oldVal, newVal)
        );

        if(selectionPaneController != null) {
            this.isClickModeProperty.bind(selectionPaneController.isClickModeProperty());
        }
    }

    /**
     * Created lazily on first call. There is no synchronization around the null check.
     */
    public static CalendarController getInstance() {
        if(instance == null) {
            instance = new CalendarController();
        }
        return instance;
    }

    /**
     * Initializes the Calendar that contains the data from audio files on disk.
     */
    private void initFileCal() {
        this.fileCal = new com.calendarfx.model.Calendar<>();
        // Read-only, so file entries cannot be edited or moved from the view.
        this.fileCal.setReadOnly(true);
        this.fileCal.setStyle(com.calendarfx.model.Calendar.Style.STYLE2);

        com.calendarfx.model.CalendarSource calendarSource = new com.calendarfx.model.CalendarSource();
        calendarSource.getCalendars().addAll(fileCal);

        dialog.getCalendarView().getCalendarSources().add(calendarSource);
    }

    private void initSelectionPane() {

        // Add bottom pane to dialog
        Pane selectionPane = new Pane();
        selectionPane.setPrefSize(1000, 100); // TODO : This ideally shouldn't be hardcoded

        // Get FXML and controller
        URL fxml = getClass().getResource("/edu/nornedor/ornith/raven/cal/SelectionPane.fxml");

        try {
            ComponentProvider<SelectionPaneController> componentProvider = new ComponentProvider<>(fxml, resourceBundle);
            this.selectionPaneController = componentProvider.getController();

            selectionPaneController.zoneIdProperty().bindBidirectional(this.zoneIdProperty());

            // The FXML root replaces the placeholder pane, so the 1000x100 preferred size above no
            // longer applies.
            selectionPane = componentProvider.getRoot();

            this.dialog.setBottomPane(selectionPane);

        } catch (IOException e) {
            // A loading failure aborts construction, so getInstance throws instead of returning a
            // controller.
            throw new RuntimeException("Error when loading SelectionPane.fxml:" + e.getCause());
        }

        // Clicking "Continue" or a successful "Save" returns the signal source
        // from the dialog
        if(this.selectionPaneController != null) {
            this.selectionPaneController.setButtonConfig(CalendarMode.CONTINUE);
            
            // The dialog returns only after a successful save. A cancelled chooser, an empty
            // selection or a save error keeps it open.
            this.selectionPaneController.saveSignalSourceButton.setOnAction(event -> {
                boolean success = saveSignalSource();
                if(success) {
                    dialog.returnSignalSource();
                }
            });
            
            this.selectionPaneController.continueButton.setOnAction(event -> {
                dialog.returnSignalSource();
            });
        }

    }

    public void clearData() {
        this.fileCal.clear();
    }

    /**
     * Populates the specified Calendar with dummy data. This method provides a simple way to add items to any calendar for testing/dev
     * purposes without going through long and complicated initialization steps.
     *
     * @param cal the Calendar to populate
     */
    private void populateFakeFileEntries(final com.calendarfx.model.Calendar<?> cal) {

        final ZoneId utc = ZoneId.of("UTC");

        final ZoneId tz = ZoneId.of("UTC-7");
        final int numDays = 20;
        final int fileDurationHours = 23;
        final int pauseDurationMins = 59;

        final LocalDate today = LocalDate.now(utc);
        final LocalTime currentTime = LocalTime.of(0, 8, 8, 8);

        for (int day = 0; day < numDays; day++) {
            for (int hour = 0; hour < fileDurationHours; hour++) {

                final ZonedDateTime startTime =
                        ZonedDateTime.of(today.minusDays(5).plusDays(day),
                                currentTime.plusHours(hour),
                                utc).withZoneSameInstant(tz);

                final ZonedDateTime endTime =
                        ZonedDateTime.of(today.minusDays(5).plusDays(day),
                                currentTime.plusHours(hour).plusMinutes(pauseDurationMins),
                                utc).withZoneSameInstant(tz);

                Interval fileInterval = new Interval(startTime, endTime);

                final com.calendarfx.model.Entry<String> fileEntry = new com.calendarfx.model.Entry<>(
                        "File_000" + (day * fileDurationHours + hour) + ".flac",
                        fileInterval);

                cal.addEntry(fileEntry);
            }
        }

        setSelectionControlsDataRange();

    }

    /**
     * Method that gets called when the UI sets a different zone id.
     *
     * @param observable an observable holding the current zone id
     * @param oldVal the old zone id
     * @param newVal the new zone id
     */
    private void refreshEventZoneIds(
            final javafx.beans.value.ObservableValue<? extends ZoneId> observable,
            final ZoneId oldVal,
            final ZoneId newVal) {

        final List<com.calendarfx.model.Entry<?>> allEntries = fileCal.findEntries("");

        for (final com.calendarfx.model.Entry<?> entry : allEntries) {
            // Each entry keeps the same instant and only changes its zone. For example, 12:00 UTC
            // becomes 05:00 in UTC-7, so entries never move in absolute time.
            entry.setInterval(
                    entry.getStartAsZonedDateTime().withZoneSameInstant(newVal),
                    entry.getEndAsZonedDateTime().withZoneSameInstant(newVal));
            entry.setZoneId(newVal);
        }

        dialog.refreshViewData();
    }

    public void setMode(CalendarMode mode) {
        selectionPaneController.setButtonConfig(mode);
    }

    /**
     * Updates the zone being used by the Calendar to match that of the
     * corresponding SignalSource.
     * 
     * @param signalSource the signal whose first file supplies the zone id;
     *                     the system default is used if that file has none
     */
    private void setCalendarZoneId(SignalSource signalSource) {

        // This would throw on an empty file list. The only caller, loadCalendarData, returns early
        // when the list is empty, so this is only reached with at least one file.
        ZoneId zoneId = signalSource.getFileList().get(0).getZoneId();
        if(zoneId == null) {
            zoneId = ZoneId.systemDefault();
        }

        this.calendarView.setZoneId(zoneId);
    }

    /**
     * Sets the start and end times shown in the Calendar Dialog's Selection
     * Control bar.
     */
    private void setSelectionControlsDataRange() {

        // The range is always reported in UTC, whatever zone the view uses.
        ZonedDateTime startTime = ZonedDateTime.ofInstant(fileCal.getEarliestTimeUsed(), ZoneId.of("UTC"));
        ZonedDateTime endTime = ZonedDateTime.ofInstant(fileCal.getLatestTimeUsed(), ZoneId.of("UTC"));

        selectionPaneController.setFileCalDataRange(startTime, endTime);
        LOG.debug("Set selection pane data range. Start: {}, End: {}", startTime.toString(), endTime.toString());

    }

    /**
     * Updates the summary of selected files and total file duration in the
     * Calendar Selection Pane.
     * 
     * @param count    Number of files selected.
     * @param duration Duration of selected files.
     */
    public void updateSelectionSummary(
            final int count,
            final Duration duration) {

        this.selectionPaneController.updateSelectionSummary(count, duration);

    }

    /**
     * Adds one calendar entry per file of the signal and moves the calendar
     * view to the signal's reference time.
     * 
     * @param signal the signal whose files are shown in the calendar
     */
    private void loadCalendarData(SignalSource signal){

        ArrayList<SignalFile> fileList = signal.getFileList();
        
        // An empty signal adds nothing and leaves the range, zone and view position untouched.
        if(fileList.isEmpty()) {
            return;
        }

        for (SignalFile signalFile : fileList) {
            // Entries are built in UTC, with the end derived from the expected duration. For
            // example, a start of 10:00 plus 1h30 gives an end of 11:30.
            ZonedDateTime start = ZonedDateTime.ofInstant(signalFile.getStartTime(), ZoneId.of("UTC"));
            ZonedDateTime end = start.plus(signalFile.getDurationExpected());
            Interval fileInterval = new Interval(start, end);

            // The User Interface will normally only display relative path names
            Path relativePath = getRelativePath(getDataPath(), signalFile.getFilePath());
            com.calendarfx.model.Entry<String> fileEntry = new com.calendarfx.model.Entry<>(relativePath.toString(), fileInterval);

            fileCal.addEntry(fileEntry);
        }

        this.setSelectionControlsDataRange();
        // The zone is set after the entries are added. Changing the view's zone reaches
        // zoneIdProperty through the bidirectional binding, and its listener then converts every
        // fileCal entry. If the zone does not actually change, the listener does not fire and the
        // entries stay in UTC.
        this.setCalendarZoneId(signal);

        // This uses the zone set just above, so the reference time is shown in the signal's zone.
        calendarView.showDateTime(LocalDateTime.ofInstant(signal.getReferenceTime(), calendarView.getZoneId()));
        calendarView.showWeekPage();
        calendarView.refreshData();

    }

    private Path getRelativePath(final Path basePath, final Path fullPath) {
        return basePath.relativize(fullPath);
    }

    private static Path getFullPath(final Path basePath, final Path relativePath) {
        return basePath.resolve(relativePath);
    }

    void buildSignalSource() {

        // Does nothing when the path is unset, missing or not a directory.
        if (dataPath.isNotNull().get() &&
                Files.exists(getDataPath()) &&
                Files.isDirectory(getDataPath())) {

            final Task<SignalSourceResult> task =
                    SignalSourceBuilder.taskForPath(getDataPath(), null, false);

            final ProgressDialog progressDialog = new ProgressDialogWithCancel(task);
            progressDialog.setTitle(resourceBundle.getString("building.signal"));
            progressDialog.setHeaderText(resourceBundle.getString("reading.file.info"));
            ((Stage) progressDialog.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
            progressDialog.show();

            // onSucceeded runs on the FX thread after the task finished, so task.get() returns
            // immediately here. Only a successful build leads to the setup dialog.
            task.setOnSucceeded(event -> {

                final SignalSetupDialog sigSetup = new SignalSetupDialog(dialog, resourceBundle);

                try {
                    task.get().showBadFilesIfPresent();

                    final SignalSource source = task.get().signal();
                    // Ensure that a base path is determined, by reference to the
                    // directory tree
                    source.getCommonRootPath();
                    sigSetup.getController().setSignalSource(source, null);

                    sigSetup.showAndWait()
                            .filter(response -> response == ButtonType.APPLY)
                            .ifPresent(response -> {
                                LOG.info("Set file save location...");
                                signalSource = sigSetup.getController().getSignalSource();
                                loadCalendarData(signalSource);
                            });

                } catch (final InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }

            });

            // The build runs on its own thread. The progress dialog follows the task's state.
            new Thread(task).start();

        }
    }

    /**
     * Creates a SignalSource comprised of the currently selected calendar
     * entries.
     * 
     * @return the sub-signal of the selected files, or null if nothing is selected
     */
    protected SignalSource createSubSignal() {

        // Titles hold paths relative to the data path, so each one is resolved back to a full
        // path.
        ArrayList<Path> selectedPaths = (ArrayList<Path>) selectionManager.getEntrySelections().stream().map(e -> {
            final String titleString = e.getTitle();
            final Path path = CalendarController.getFullPath(this.getDataPath(), Path.of(titleString));
            return path;
        }).collect(Collectors.toList());
        
        
        // Returns null rather than an empty signal, and saveSignalSource treats null as "nothing
        // selected".
        if(selectedPaths.isEmpty()) {
            return null;
        }
        
        // Uses the signal from the last applied setup dialog, which is the one the entries were
        // built from.
        SignalSource selectedSignal = SignalSource.getSubSignalOfPaths(signalSource, selectedPaths);
        return selectedSignal;
    }

    /**
     * Prompts user for file save location and, assuming a valid location is
     * specified, saves the SignalSource to disk.
     *
     * @return true if the signal was saved
     */
    public boolean saveSignalSource() {

        try {

            SignalSource selectedSignal = createSubSignal();

            if (selectedSignal == null) {
                RavenAlert.error("No Data Selected", "Signal is empty. Please select data.").showAndWait();
                return false;
            }

            // Use most recent save 
            RavenFileUtils.setLastDirFromPref(lastSaveDir, saveChooser);
            final File saveFile = saveChooser.showSaveDialog(dialog.getWindow());

            if(saveFile == null) {
                return false;
            }

            selectedSignal.save(saveFile.toPath());

            // Stores the path of the saved file itself, then persists it immediately.
            lastSaveDir.setValue(saveFile.toPath().toAbsolutePath().toString());
            Application.getPreferenceManager().storePreference(lastSaveDir);
            
            Notifications.create()
                .title(resourceBundle.getString("cal.signal.saved.title"))
                .text(MessageFormat.format(resourceBundle.getString("cal.signal.saved.success"), saveFile.toPath()))
                .position(Pos.TOP_RIGHT)
                .showInformation();

        } catch (Exception e) {

            // Any failure, including one from save, is reported here and yields false, so the
            // caller does not close the dialog.
            final Alert alert = RavenAlert.error(
                            resourceBundle.getString("error"),
                            e.getLocalizedMessage()
            );
            alert.setHeaderText(resourceBundle.getString("cal.signal.saved.error"));
            alert.showAndWait();
            return false;
        }

        return true;
    }

    public void updateYearViewSelections(List<LocalDate> selectedDates) {
        // The cast assumes the year view uses RavenYearViewSkin, and fails otherwise.
        RavenYearViewSkin ySkin = (RavenYearViewSkin) calendarView.getYearPage().getYearView().getSkin();
        ySkin.updateSelections(selectedDates);
    }

    /**
     * Initializes a service which continually updates the CalendarView current
     * time and date. Without this, the calendar will not show the time and date
     * move forward, but rather remains static until some other change is made.
     */
    private void initTimeUpdateService() {
        ScheduledExecutorService taskService = Executors.newSingleThreadScheduledExecutor();
        // Fires immediately and then every 10 seconds. The updates are posted to the FX thread,
        // and today and time are taken in the view's current zone.
        taskService.scheduleAtFixedRate(
            () -> {
                Platform.runLater(() -> {
                    this.calendarView.setToday(LocalDate.now(calendarView.getZoneId()));
                    this.calendarView.setTime(LocalTime.now(calendarView.getZoneId()));
                });
            }, 0, 10, TimeUnit.SECONDS);
    }

}
