/*
 * Loads a folder of audio files as read-only entries in a calendar, lets the user select entries,
 * and turns the selection into a sub-signal that is returned or saved. setData stores the folder
 * and runs a background build of the signal source. If the user applies the setup dialog, each
 * file becomes an entry whose title is its path relative to the folder. createSubSignal later
 * resolves those titles back to full paths, so the data path must stay the same between loading
 * and selecting. A single zone id is shared by the selection pane, this controller and the
 * calendar view through bidirectional bindings.
 */
package edu.nornedor.ornith.raven.cal;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.model.Entry;
import com.calendarfx.model.Interval;
import com.calendarfx.view.CalendarView;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceBuilder;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.ui.ProgressDialogWithCancel;
import edu.nornedor.raven.core.ui.SignalSetupDialog;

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
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.controlsfx.control.Notifications;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presenter-level interface to the calendar dialog.
 */
public class CalendarController {
    private static final Logger sLog = LoggerFactory.getLogger(CalendarController.class);
    private final ResourceBundle resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");
    private static CalendarController instance;
    private final CalendarDialog dialog;
    /**
     * Read-only calendar that holds one entry per loaded file; it is the only calendar this
     * controller adds to the view.
     */
    private Calendar<?> fileCal;
    private CalSelectionManager selectionManager;
    private SignalSource signalSource;
    /**
     * Last sub-signal built by saveSignalSource, kept after the save.
     */
    private SignalSource signalSourceResult;
    private SelectionPaneController selectionPaneController;
    private CalendarView calendarView;
    /**
     * Mirrors the selection pane's click-mode flag once initProperties binds it.
     */
    private final BooleanProperty isClickModeProperty = new SimpleBooleanProperty();
    private ObjectProperty<Path> dataPath = new SimpleObjectProperty<>();
    private final ObjectProperty<ZoneId> zoneIdProperty = new SimpleObjectProperty<>();

    public BooleanProperty clickModeProperty() {
        return isClickModeProperty;
    }

    public ObjectProperty<Path> dataPathProperty() {
        return dataPath;
    }

    /**
     * The path is stored before the build starts because buildSignalSource and the later loading
     * read it through getDataPath.
     */
    public final void setData(Path dataPath) {
        this.dataPath.set(dataPath);
        buildSignalSource();
    }

    public final Path getDataPath() {
        return dataPath.get();
    }

    public ObjectProperty<ZoneId> zoneIdProperty() {
        return zoneIdProperty;
    }

    /**
     * Order matters: dialog and calendarView must be set first, and initSelectionPane must run
     * before initSelectionManager, initProperties and initDialog, which all dereference
     * selectionPaneController.
     */
    private CalendarController() {
        dialog = CalendarDialog.getInstance();
        calendarView = dialog.getCalendarView();
        
        initSelectionPane();
        initSelectionManager(); 
        initFileCal();
        initProperties();
        initDialog();
        initTimeUpdateService();
    }

    /**
     * Initialize the CalendarDialog instance.
     */
    private void initDialog() {
        // The dialog's mouse filters read this flag, so pane toggles switch the calendar between
        // moving the view and making selections.
        dialog.isClickModeProperty().bind(selectionPaneController.isClickModeProperty());
        // The dialog asks this method for its result when it closes, continues or saves.
        dialog.setResultCallback(this::createSubSignal); 
    }

    private void initSelectionManager() {
        // One manager receives selection events from both the calendar dialog and the selection
        // pane.
        selectionManager = new CalSelectionManager(this, calendarView);
        dialog.registerSelectionEventListener(selectionManager);
        selectionPaneController.registerSelectionEventListener(selectionManager);
    }

    private void initProperties() {
        // Keep the calendar view zone id in sync and move the file entries into the new zone
        zoneIdProperty().bindBidirectional(calendarView.zoneIdProperty());
        // A zone change from any bound source re-expresses the file entries in the new zone.
        zoneIdProperty().addListener((value, oldValue, newValue) 
                -> refreshEventZoneIds(value, oldValue, newValue));
        // Unidirectional bind: set the flag through the selection pane, since setting a bound
        // property directly throws.
        if(selectionPaneController != null) isClickModeProperty.bind(selectionPaneController.isClickModeProperty());
    }

    /**
     * Created on the first call; later calls return the same controller, so the wiring above runs
     * once.
     */
    public static CalendarController getInstance() {
        if (instance == null)
            instance = new CalendarController();
        return instance;
    }

    /** 
     * Initialize the fileCal.
    */
    private void initFileCal() {
        fileCal = new Calendar<>(); 
        // Read-only, so the view does not let users edit or move the file entries.
        fileCal.setReadOnly(true);
        fileCal.setStyle(Calendar.Style.STYLE2);
        CalendarSource fileCalSource = new CalendarSource();
        // The calendar is wrapped in its own source because the view only shows calendars that
        // belong to a source.
        fileCalSource.getCalendars().addAll(fileCal);
        dialog.getCalendarView().getCalendarSources().add(fileCalSource);
    }

    /**
     * Initializes the bottom pane, loading the FXML controls,
     * styling them, and hooking the relevant properties.
     */
    private void initSelectionPane() {
        Pane configurationPane = new Pane();
        configurationPane.setPrefSize(1000, 100);

        URL url = getClass().getResource("/edu/nornedor/ornith/raven/cal/SelectionPane.fxml");
        try {
            // Loads the FXML with the shared resource bundle and gives both its controller and its
            // root node.
            var component = new ComponentProvider<SelectionPaneController>(url, resourceBundle);
            selectionPaneController = component.getController();
            // Links the pane's zone picker to the shared zone id.
            selectionPaneController.zoneIdProperty().bindBidirectional(zoneIdProperty());
            dialog.setBottomPane(component.getRoot());
        } catch (IOException ex) {
            // Only the cause is kept in the message, and the load fails the constructor.
            throw new RuntimeException("Error when loading SelectionPane.fxml:" + ex.getCause());
        }

        if(selectionPaneController != null){
            // Starts in CONTINUE configuration; setMode can change it later.
            selectionPaneController.setButtonConfig(CalendarMode.CONTINUE);
            // Save writes the selection to a file first and then closes the dialog with the
            // selection as result, so createSubSignal runs twice.
            selectionPaneController.saveSignalSourceButton.setOnAction(event -> {
                saveSignalSource();
                dialog.returnSignalSource();
            });
            // Continue closes the dialog with the current selection and saves nothing.
            selectionPaneController.continueButton.setOnAction(event -> dialog.returnSignalSource());
        }
    }

    public void setMode(CalendarMode mode) {
        selectionPaneController.setButtonConfig(mode);
    }

    public void clearData() {
        // Removes all file entries; loadCalendarData adds entries to any that are already present,
        // so call this before loading another folder.
        fileCal.clear();
    }

    /** 
     * Populate the fileCal with fake data so that the calendar is not blank.
     */
    private void populateFakeFileEntries(Calendar<?> calendar) {
        ZoneId source = ZoneId.of("UTC"); // SignalSource ZoneId
        ZoneId target = ZoneId.of("UTC-7"); // Target ZoneId

        int days = 20;
        int hrs = 23;
        int mins = 59;

        // first file's time
        LocalDate date = LocalDate.now(source);
        LocalTime time = LocalTime.of(0, 8, 8, 8);

        int count = 0;
        // 20 days times 23 hours gives 460 entries, starting 5 days before today in UTC, each 59
        // minutes long and shown in UTC-7.
        for (int i = 0; i < days; i++) {
            for (int j = 0; j < hrs; j++) {
                ZonedDateTime start = ZonedDateTime.of(date.minusDays(5).plusDays(i), time.plusHours(j), source).withZoneSameInstant(target);
                ZonedDateTime end = ZonedDateTime.of(date.minusDays(5).plusDays(i), time.plusHours(j).plusMinutes(mins), source).withZoneSameInstant(target);
                Interval interval = new Interval(start, end);
                calendar.addEntry(new Entry<>("File_000" + count + ".flac", interval));
                count++;
            }
        }

        // Updates the pane's range from the entries just added.
        setSelectionControlsDataRange();
    }

    private void refreshEventZoneIds(ObservableValue<? extends ZoneId> value, ZoneId oldValue, ZoneId newValue) {
        // Each entry keeps the same instants; only the zone they are expressed in changes.
        for (Entry<?> entry : fileCal.findEntries("")) {
            entry.setInterval(entry.getStartAsZonedDateTime().withZoneSameInstant(newValue),
                    entry.getEndAsZonedDateTime().withZoneSameInstant(newValue));
            entry.setZoneId(newValue);
        }
        // Redraws the view so moved entries show at their new local times.
        dialog.refreshViewData();
    }

    private void setCalendarZoneId(SignalSource signalSource) {
        // set the calendar view ZoneId using the first File's ZoneId
        ZoneId zoneId = signalSource.getFileList().get(0).getZoneId();
        // Files with no zone fall back to the machine's default zone.
        zoneId = (zoneId == null) ? ZoneId.systemDefault() : zoneId;
        calendarView.setZoneId(zoneId);
    }

    private void setSelectionControlsDataRange(){
        // The range covers all entries in the file calendar and is given to the pane in UTC,
        // whatever zone the view shows.
        ZonedDateTime startTime = ZonedDateTime.ofInstant(fileCal.getEarliestTimeUsed(), ZoneId.of("UTC"));
        ZonedDateTime endTime = ZonedDateTime.ofInstant(fileCal.getLatestTimeUsed(), ZoneId.of("UTC"));
        selectionPaneController.setFileCalDataRange(startTime, endTime);
        sLog.debug("Set selection pane data range. Start: " + startTime.toString() + ", End: " + endTime.toString());
    }

    public void updateSelectionSummary(int selectedFilesCount, Duration selectedFilesDuration){
        selectionPaneController.updateSelectionSummary(selectedFilesCount, selectedFilesDuration);
    }

    private void loadCalendarData(SignalSource signalSource) {
        var fileList = signalSource.getFileList();
        // An empty build adds nothing and leaves the view where it was.
        if (fileList.isEmpty()) return; // TODO create message?

        for (var file : fileList) {
            // Start instants are placed in UTC; setCalendarZoneId later moves them into the file
            // zone through the zone listener.
            ZonedDateTime start = ZonedDateTime.ofInstant(file.getStartTime(), ZoneId.of("UTC"));
            // The end comes from the expected duration, for example a start at 10:00 with 59
            // minutes expected ends at 10:59.
            ZonedDateTime end = start.plus(file.getDurationExpected());
            Interval interval = new Interval(start, end);
            // The title is the path relative to the data folder, e.g. folder /data and file
            // /data/a/x.flac give "a/x.flac"; createSubSignal relies on this form.
            Path relativePath = getRelativePath(getDataPath(), file.getFilePath());
            Entry<String> entry = new Entry<>(relativePath.toString(), interval);
            fileCal.addEntry(entry);
        }

        setSelectionControlsDataRange();

        // Setting the view zone fires the shared zone listener whenever the zone changes, so
        // entries added in UTC are moved into the file zone.
        setCalendarZoneId(signalSource);
        // Jumps to the signal's reference time, read in the view's now-current zone, and shows its
        // week.
        calendarView.showDateTime(LocalDateTime.ofInstant(signalSource.getReferenceTime(), calendarView.getZoneId()));
        calendarView.showWeekPage();
        calendarView.refreshData();
    }

    private Path getRelativePath(Path parent, Path data) {
        return parent.relativize(data);
    }

    private static Path getFullPath(Path parent, Path relative) {
        return parent.resolve(relative);
    }

    // TODO improve subsequent GUI event - update and clean up use of Signal Source, SignalSource Builder
    void buildSignalSource(){
        if (dataPath == null) return;
        // A missing path or a plain file ends the build quietly with no message.
        if (!Files.exists(getDataPath()) || !Files.isDirectory(getDataPath())) return;

        // The task reads file information under the data folder; it runs on the thread started at
        // the end of this method.
        var task = SignalSourceBuilder.taskForPath(getDataPath(), null, false);
        var progressDialog = new ProgressDialogWithCancel(task);
        progressDialog.setTitle(resourceBundle.getString("building.signal"));
        progressDialog.setHeaderText(resourceBundle.getString("reading.file.info"));
        ((Stage) progressDialog.getDialogPane().getScene().getWindow()).setAlwaysOnTop(true);
        progressDialog.show();

        // JavaFX runs task success handlers on the FX thread, so the setup dialog can be shown
        // here directly.
        task.setOnSucceeded(e -> {
            var dialog = new SignalSetupDialog(this.dialog, resourceBundle);
            try {
                SignalSource builtSignal = task.get().signal();
                builtSignal.getCommonRootPath();

                dialog.getController().setSignalSource(builtSignal);
                // Only Apply keeps the edited signal source and fills the calendar; any other
                // button discards the build.
                dialog.showAndWait()
                        .filter(r -> r == ButtonType.APPLY)
                        .ifPresent(a -> {
                            sLog.info("Set file save location...");
                            signalSource = dialog.getController().getSignalSource();
                            loadCalendarData(signalSource);
                        }); // TODO: Handle cal application to other views
            } catch (InterruptedException | ExecutionException ex) {
                // A failed or interrupted build surfaces as an unchecked exception on the FX
                // thread.
                throw new RuntimeException(ex);
            }
        });
        // The handler is registered before the thread starts, so the build's success is always
        // handled.
        new Thread(task).start();
    }

    protected SignalSource createSubSignal()
    {
        // Each selected entry title, a relative path, is resolved against the data folder to get
        // the full file path.
        ArrayList<Path> pathList = (ArrayList<Path>) selectionManager.getEntrySelections()
            .stream()
            .map(e -> getFullPath(getDataPath(), Path.of(e.getTitle())))
            .collect(Collectors.toList());
        // No selection gives a null result, which the dialog then returns as its result.
        if (pathList.isEmpty())
            return null;
        // The sub-signal is taken from the signal source that was kept when the user applied the
        // setup dialog.
        var subSignal = SignalSource.getSubSignalOfPaths(signalSource, pathList);
        return subSignal;
    }

    public void saveSignalSource(){
        try {
            // Built before the chooser opens; a cancelled chooser or an empty selection saves
            // nothing and shows no message.
            signalSourceResult = createSubSignal();
            File saveFile = new FileChooser().showSaveDialog(dialog.getWindow());

            if (saveFile != null && signalSourceResult != null){
                signalSourceResult.save(saveFile.toPath());
                Notifications.create().title(resourceBundle.getString("cal.signal.saved.title"))
                .text(MessageFormat.format(resourceBundle.getString("cal.signal.saved.success"), saveFile.toPath()))
                .position(Pos.TOP_LEFT)
                .showInformation();
            }
        }
        catch (IOException e) {
            // Write failures are reported in an error dialog instead of being thrown.
            var alert = RavenAlert.error(e.getLocalizedMessage(), resourceBundle.getString("error.dialog"));
            alert.setHeaderText(resourceBundle.getString("cal.signal.save.error"));
            alert.showAndWait();
        }
    }

    public void updateYearViewSelections(List<LocalDate> selectedDays)
    {
        // Relies on the year view skin installed by CalendarDialog being a RavenYearViewSkin;
        // another skin makes this cast fail.
        RavenYearViewSkin skin = (RavenYearViewSkin) calendarView.getYearPage()
            .getYearView()
            .getSkin();
        skin.updateSelections(selectedDays);
    }

    /**
     * Initialize the scheduled task to update the current date and time every 10 seconds.
     */
    private void initTimeUpdateService() {
        // Runs at once and then every 10 seconds on a background thread, handing each update to
        // the FX thread; today and the time follow the view's current zone.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> Platform.runLater(() -> {
            calendarView.setToday(LocalDate.now(calendarView.getZoneId()));
            calendarView.setTime(LocalTime.now(calendarView.getZoneId()));
        }), 0, 10, TimeUnit.SECONDS);
    }
}
