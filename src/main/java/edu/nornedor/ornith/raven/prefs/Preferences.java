/*
 * Defines the string keys for the application's user settings, each paired with a typed default,
 * and registers most of them with the preference manager when the class is initialized. Each
 * public key constant has a private default whose type matches the key's prefix. The static
 * initializer passes the manager a key, two texts, a PreferenceCategory and that default, plus two
 * extra numbers for the bounded kinds. All keys and defaults are compile-time constants, so code
 * elsewhere that only reads a key through this class does not run the static initializer;
 * registration waits until something else first initializes the class.
 */
package edu.nornedor.ornith.raven.prefs;

import edu.nornedor.ornith.raven.product.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field is static final and there is no instance state. The class holds only constants and
 * the one-time registration block, so reading a key needs no object and no locking.
 */
public class Preferences
{
    /**
     * Float SNR threshold used by the correlation signal locator.
     */
    public static final String FLOAT_CORRELATION_SNR_THRESH =
        "signal.locator.correlation.snrThreshold";
    /**
     * This is the only float default in the class: the int literal 6 widens to 6.0f, while the
     * other fractional settings use double.
     */
    private static final float FLOAT_CORRELATION_SNR_THRESH_DEFAULT = 6;

    /**
     * Determines the default number of digits to show after
     * the decimal point in the "Open Sound Files" dialog.
     */
    public static final String INT_OPEN_DIALOG_NUM_DIGITS =
        "ui.openDialog.defaultNumTimeFractionalDigits";
    /**
     * With the default 1, a length is shown with one digit after the seconds' decimal point, so a
     * length of 12.34 seconds appears as 12.3. The registration below files this under DIALOGS.
     */
    private static final int INT_OPEN_DIALOG_NUM_DIGITS_DEFAULT = 1;

    /**
     * Determines whether to show days rather than total hours in the open
     * dialog and the information panel.
     */
    public static final String BOOL_OPEN_DIALOG_SHOWDAYS =
        "ui.openDialog.showDays";
    /**
     * Defaults to true, so a file 50 hours long is given in days rather than as 50 total hours.
     * The same flag governs the information panel as well as the open dialog.
     */
    private static final boolean BOOL_OPEN_DIALOG_SHOWDAYS_DEFAULT = true;

    /**
     * Determines whether to trace messages from the block processor.
     */
    public static final String BOOL_TRACE_BLOCK_PROCESSOR =
        "trace.blockProcessor";
    /**
     * Off by default. It is registered below under DEVELOPER with the other trace and debug
     * switches.
     */
    private static final boolean BOOL_TRACE_BLOCK_PROCESSOR_DEFAULT = false;

    /**
     * Play through is on by default. Per its registered description, turning it off lets recording
     * proceed on machines where sound output cannot be opened.
     */
    public static final String BOOL_REC_PLAYTHROUGH_ENABLE =
        "recorder.playThrough.enabled";
    private static final boolean BOOL_REC_PLAYTHROUGH_ENABLE_DEFAULT = true;

    /**
     * Integer which gives the width of the pixel vertical bar (line)
     * that represents the playback position.  The value is a
     * width in pixels.
     */
    public static final String INT_PLAYBACK_CURSOR_WIDTH =
        "ui.soundWindow.playbackCursor.width";
    /**
     * With width 3, the cursor covers the playback position pixel plus two extra pixels to its
     * left, because the registered description places any extra width on the left side.
     */
    private static final int INT_PLAYBACK_CURSOR_WIDTH_DEFAULT = 1;

    /**
     * This is the update rate in Hz.  I.e. how many times per
     * second will Raven update the view while playing back a
     * selection or tile so that the cursor will visibly move.
     */
    public static final String INT_PLAYBACK_DISPLAY_UPDATE_RATE =
        "playback.displayUpdateRate";
    /**
     * At the default 10 Hz the view is redrawn every 100 ms during playback. Raising the value to
     * 25 would redraw every 40 ms, making the cursor move more smoothly at the cost of more
     * painting.
     */
    private static final int INT_PLAYBACK_DISPLAY_UPDATE_RATE_DEFAULT = 10;

    /**
     * Maximum playback sampling rate.
     */
    public static final String INT_PLAYBACK_MAX_RATE =
        "playback.maximumPlayRate";
    /**
     * The default 192000 Hz is registered with the plain integer method, not the bounded one, so
     * no range is handed to the manager for this value.
     */
    private static final int INT_PLAYBACK_MAX_RATE_DEFAULT = 192000;

    /**
     * Seconds of looped filtered playback to cache. Under the default 10 s, a 4-second loop is
     * filtered once and then replayed from cache, while a 15-second loop is filtered again on
     * every pass.
     */
    public static final String DOUBLE_PLAYBACK_CACHE_DURATION =
        "playback.CacheDuration";
    /**
     * The int literal 10 widens to 10.0 seconds.
     */
    private static final double DOUBLE_PLAYBACK_CACHE_DURATION_DEFAULT = 10;

    /**
     * This is the default speed for sound playback.  The default
     * is 1.0, which is normal speed.
     */
    public static final String DOUBLE_PLAYBACK_RATE =
        "playback.defaultrate";
    /**
     * Registered below as a bounded double with 0.01 and 100 as the extra arguments. Taking 1.0 as
     * normal speed, 0.5 means half speed and 2.0 double speed.
     */
    private static final double DOUBLE_PLAYBACK_RATE_DEFAULT = 1.0;


    /**
     * Per its registered description, this template is used when a new sound window opens to set
     * the file's absolute start time from its filename.
     */
    public static final String STR_FILENAME_DATE_AND_TIME_TEMPLATE =
        "filename.dateAndTime.template";
    private static final String STR_FILENAME_DATE_AND_TIME_TEMPLATE_DEFAULT =
        "_<yyyy><ll><dd>_<hh><mm><ss>.";

    /**
     * Sets the number of pixels that ticks should be separated
     * from axis titles.
     */
    public static final String INT_AXIS_TICK_TITLE_SEPARATION =
        "ui.axis.tick.title.separation";
    /**
     * Both this title gap and the tick-label gap below default to 3 pixels, so titles and labels
     * start equally spaced from the ticks.
     */
    private static final int INT_AXIS_TICK_TITLE_SEPARATION_DEFAULT = 3;

    /**
     * Sets the number of pixels that tick strings should be separated
     * from the position marker.
     */
    public static final String INT_AXIS_TICK_SEPARATION =
        "ui.axis.tick.separation";
    private static final int INT_AXIS_TICK_SEPARATION_DEFAULT = 3;

    /**
     * Sets the length in pixels of major tick marks in the axis.
     */
    public static final String INT_AXIS_MAJOR_TICK_LENGTH =
        "ui.axis.tick.major.length";
    /**
     * Major ticks default to 5 pixels, minor ticks to 2 and the position tick to 5. The position
     * tick therefore starts as long as a major tick and two and a half times a minor one.
     */
    private static final int INT_AXIS_MAJOR_TICK_LENGTH_DEFAULT = 5;

    /**
     * Sets the length in pixels of minor tick marks in the axis.
     */
    public static final String INT_AXIS_MINOR_TICK_LENGTH =
        "ui.axis.tick.minor.length";
    private static final int INT_AXIS_MINOR_TICK_LENGTH_DEFAULT = 2;

    /**
     * Sets the length in pixels of position tick marks in the axis.
     */
    public static final String INT_AXIS_POSITION_TICK_LENGTH =
        "ui.axis.tick.position.length";
    private static final int INT_AXIS_POSITION_TICK_LENGTH_DEFAULT = 5;

    /**
     * Bold and italic are separate keys, both false by default. The registrations tie both to the
     * axis label style, and either one can be switched without the other.
     */
    public static final String BOOL_AXIS_FONT_BOLD =
        "ui.axis.fontStyle.bold";
    private static final boolean BOOL_AXIS_FONT_BOLD_DEFAULT = false;
    public static final String BOOL_AXIS_FONT_ITALIC =
        "ui.axis.fontStyle.italic";
    private static final boolean BOOL_AXIS_FONT_ITALIC_DEFAULT = false;
    /**
     * Sets the font size.  This is the point size I.e.
     * one point equals 1/72 of an inch
     */
    public static final String INT_AXIS_FONT_SIZE =
        "ui.axis.fontSize";
    /**
     * The default 12 points is 12/72, or one sixth, of an inch.
     */
    private static final int INT_AXIS_FONT_SIZE_DEFAULT = 12;

    /**
     * Configures the maximum number of decimal places that could
     * show up on any axis.
     */
    public static final String INT_AXIS_MAX_DECIMAL_PLACES =
        "ui.axis.digits.maxDecimalPlaces";
    /**
     * The maximum and minimum decimal places both default to 2, so the range starts as the single
     * value 2. Raising only the maximum, say to 4, widens the range to 2 through 4.
     */
    private static final int INT_AXIS_MAX_DECIMAL_PLACES_DEFAULT = 2;

    /**
     * Configures the minimum number of decimal places that could
     * show up on any axis.
     */
    public static final String INT_AXIS_MIN_DECIMAL_PLACES =
        "ui.axis.digits.minDecimalPlaces";
    private static final int INT_AXIS_MIN_DECIMAL_PLACES_DEFAULT = 2;

    /**
     * Should we always show decimal places?
     */
    public static final String BOOL_AXIS_FORCE_DECIMAL_DIGITS =
        "ui.axis.digits.forceDecimal";
    /**
     * Off by default. The registered description speaks of forcing decimal numbers on each axis.
     */
    private static final boolean BOOL_AXIS_FORCE_DECIMAL_DIGITS_DEFAULT = false;

    public static final String STR_AXIS_FONT_NAME =
        "ui.axis.fontType";
    private static final String STR_AXIS_FONT_NAME_DEFAULT = "";

    /**
     * On by default, so a selection label that would run past the right edge of the sound window
     * is moved left until all of it shows.
     */
    public static final String BOOL_SELECTION_SHIFT_LABEL_IF_CLIPPED =
        "ui.view.selectionLabel.shiftLeftIfClipped";
    private static final boolean BOOL_SELECTION_SHIFT_LABEL_IF_CLIPPED_DEFAULT
        = true;

    public static final String DOUBLE_CENTER_SELECTION_NEAR_EDGE =
        "ui.view.centerSelectionIfNearEdge";
    /**
     * A time range in seconds measured from the view edge. At the default 0, only point selections
     * at the border itself are centered when they become active. A value of 0.5 would also center
     * any selection within half a second of an edge. It is registered with the plain double
     * method, so no range is passed.
     */
    private static final double DOUBLE_CENTER_SELECTION_NEAR_EDGE_DEFAULT = 0;

    /**
     * Sets the line length in pixels of the major
     * vertical & horizontal lines of the grid.
     */
    public static final String INT_GRID_MAJOR_LINE_LENGTH =
        "ui.soundWindow.grid.major.lineLength";
    /**
     * Major grid lines default to 4 pixels drawn and 3 skipped, a dash pattern that repeats every
     * 7 pixels.
     */
    private static final int INT_GRID_MAJOR_LINE_LENGTH_DEFAULT = 4;

    /**
     * Sets the gap length in pixels of the major
     * vertical & horizontal lines of the grid.
     */
    public static final String INT_GRID_MAJOR_GAP_LENGTH =
        "ui.soundWindow.grid.major.gapLength";
    private static final int INT_GRID_MAJOR_GAP_LENGTH_DEFAULT = 3;

    /**
     * Sets the line length in pixels of the minor
     * vertical & horizontal lines of the grid.
     */
    public static final String INT_GRID_MINOR_LINE_LENGTH =
        "ui.soundWindow.grid.minor.lineLength";
    /**
     * Minor grid lines default to 2 pixels drawn and 2 skipped, repeating every 4 pixels, a finer
     * rhythm than the major lines' 7.
     */
    private static final int INT_GRID_MINOR_LINE_LENGTH_DEFAULT = 2;

    /**
     * Sets the gap length in pixels of the minor
     * vertical & horizontal lines of the grid.
     */
    public static final String INT_GRID_MINOR_GAP_LENGTH =
        "ui.soundWindow.grid.minor.gapLength";
    private static final int INT_GRID_MINOR_GAP_LENGTH_DEFAULT = 2;

    public static final String INT_UNDO_REDO_LIMIT =
        "ui.undo.limit";
    /**
     * The default keeps 10 actions in the undo / redo list. The registration passes no range for
     * this value.
     */
    private static final int INT_UNDO_REDO_LIMIT_DEFAULT = 10;

    /**
     * Tells the code to use a fast low resolution logarithm function
     * rather than the standard Math.log10(x) function.
     */
    public static final String BOOL_USE_FAST_LOGARITHM =
        "computation.fastLogarithm.enabled";
    private static final boolean BOOL_USE_FAST_LOGARITHM_DEFAULT = false;

    public static final String CHOICE_FAST_LOG_NUM_BITS =
        "computation.fastLogarithm.numBits";
    private static final int CHOICE_FAST_LOG_NUM_BITS_DEFAULT = 16;

    /**
     * Determines if the string bounds cache will be used to cache
     * the size of strings that are to be displayed, most often in
     * the axis panels.  These strings are rendered often, and the
     * calculation of the bounding rectangle around the string is
     * especially expensive given the number of times it is called
     * and the relative expense of a single call.  The cache takes
     * up some memory but allows Raven, in some tests, to skip
     * 99% of the calls to determine the size of the bounding
     * rectangle because the call is a repeat call for a string
     * that was already queried.  Using the cache can save 10-20%
     * of the CPU consumed during operations like zooming, scrolling,
     * creating selections, and repainting the Raven window.
     */
    public static final String BOOL_STRING_BOUNDS_CACHE =
        "ui.stringBoundsCache.enabled";
    private static final boolean BOOL_STRING_BOUNDS_CACHE_DEFAULT = true;

    /**
     * Allows Mac users to enable Command-W as the keystroke for
     * closing a sound window (true) instead of creating a
     * waveform view (false).
     */
    public static final String BOOL_MAC_CMD_W_CLOSE_WINDOW =
        "ui.mac.commandW.action.closeSoundWindow";
    /**
     * Off by default, so Command-W keeps its waveform-view action until a Mac user switches it on.
     */
    private static final boolean BOOL_MAC_CMD_W_CLOSE_WINDOW_DEFAULT = false;

    /**
     * The open dialog shows the length of each file on which the
     * user clicks.  When multiple files are highlighted, the user
     * can choose to see the correct length of all files or only
     * the length of the first file.
     */
    public static final String BOOL_FILE_LENGTH_COMPUTE_USING_ALL =
        "ui.openDialog.fileLength.computeUsingAllFiles";
    /**
     * True by default, so the open dialog reports the combined length of every highlighted file.
     * False limits it to the first file; the registration places this under PERFORMANCE.
     */
    private static final boolean BOOL_FILE_LENGTH_COMPUTE_USING_ALL_DEFAULT =
        true;

    public static final String INT_MEMORY_LOG_TIMER =
        "memoryLogMonitor.timerSeconds";
    /**
     * Seconds between memory-usage entries in the history log. The default 0 switches logging off,
     * and the bounds 0 and 3600 passed below allow intervals of up to one hour.
     */
    private static final int INT_MEMORY_LOG_TIMER_DEFAULT = 0;

    /**
     * Allows the user to set the threshold time pertaining to
     * when progress dialogs are shown.  At one quarter of the
     * threshold time, Raven checks to see how far the task has
     * progressed.  If progress is less than 25%, then the
     * progress dialog is shown.
     *
     */
    public static final String DOUBLE_PROGRESS_DIALOG_THRESHOLD_TIME =
        "ui.progressDialog.thresholdTime";
    /**
     * The int literal 2 widens to 2.0 seconds, so by default the progress check happens at 0.5
     * seconds. The registered bounds of 0.1 and 30 place that check anywhere from 0.025 to 7.5
     * seconds.
     */
    private static final double DOUBLE_PROGRESS_DIALOG_THRESHOLD_TIME_DEFAULT =
        2;

    public static final String BOOL_MEAS_CALIBRATION_ENABLED =
        "measurement.calibration.enabled";
    private static final boolean BOOL_MEAS_CALIBRATION_ENABLED_DEFAULT = true;

    public static final String BOOL_BATCH_FILE_CONVERSION_ENABLE =
        "batchFileConversion.enabled";
    private static final boolean BOOL_BATCH_FILE_CONVERSION_ENABLE_DEFAULT =
        false;

    public static final String BOOL_LOG_FREQUENCY_AXIS_ENABLE =
        "ui.soundWindow.logarithmicFrequencyAxis.enabled";
    private static final boolean BOOL_LOG_FREQUENCY_AXIS_ENABLE_DEFAULT = false;

    public static final String DOUBLE_GRAM_SLICE_CONTROL_POINT_LOCATION =
        "ui.soundWindow.selectionControlPoint.sliceLocation";
    /**
     * All three control point locations default to 0.5, halfway up the view. A value of 0.25 would
     * put the point a quarter of the way up from the bottom, and each registration passes 0 and 1
     * as its bounds.
     */
    private static final double DOUBLE_GRAM_SLICE_CONTROL_POINT_LOCATION_DEFAULT
        = 0.5;

    public static final String DOUBLE_WAVE_CONTROL_POINT_LOCATION =
        "ui.soundWindow.selectionControlPoint.waveformLocation";
    private static final double DOUBLE_WAVE_CONTROL_POINT_LOCATION_DEFAULT
        = 0.5;

    public static final String DOUBLE_CORRELATION_CONTROL_POINT_LOCATION =
        "ui.soundWindow.selectionControlPoint.correlationLocation";
    private static final double DOUBLE_CORRELATION_CONTROL_POINT_LOCATION_DEFAULT
        = 0.5;

    public static final String BOOL_DEBUG_MEMORY_ERRORS =
        "debug.memoryErrors";
    private static final boolean BOOL_DEBUG_MEMORY_ERRORS_DEFAULT = false;

    public static final String BOOL_FRAME_RATE_MONITOR_ENABLE =
        "ui.audioRecorder.sampleRateMonitor.enable";
    private static final boolean BOOL_FRAME_RATE_MONITOR_ENABLE_DEFAULT = false;

    public static final String STR_ANNOTATE_VISITED_SELECTIONS_NAME =
        "ui.selectionReview.setVisitedAnnotation";
    private static final String STR_ANNOTATE_VISITED_SELECTIONS_NAME_DEFAULT =
        "";

    public static final String STR_ANNOTATE_VISITED_SELECTIONS_VALUE =
        "ui.selectionReview.setVisitedAnnotationValue";
    private static final String STR_ANNOTATE_VISITED_SELECTIONS_VALUE_DEFAULT =
        "";

    public static final String BOOL_SELECTION_REVIEW_ENABLED =
        "ui.selectionReview.enabled";
    /**
     * Selection review, showing progress while filling and advancing after an annotation key all
     * default to true, so the review workflow starts fully enabled.
     */
    private static final boolean BOOL_SELECTION_REVIEW_ENABLED_DEFAULT =
        true;

    public static final String BOOL_SHOW_PROGRESS_WHILE_FILLING_REVIEW =
        "ui.selectionReview.showProgressWhileFilling";
    private static final boolean BOOL_SHOW_PROGRESS_WHILE_FILLING_REVIEW_DEFAULT =
        true;

    public static final String BOOL_REVIEW_TAB_AFTER_CLASSIFY =
        "ui.selectionReview.tabAfterClassify";
    private static final boolean BOOL_REVIEW_TAB_AFTER_CLASSIFY_DEFAULT =
        true;

    public static final String BOOL_ANNOTATE_ONLY =
        "selectionTable.annotateOnly";
    /**
     * Off by default. When on, its registered description limits table editing to annotation
     * columns, leaving measurements and selection bounds fixed.
     */
    private static final boolean BOOL_ANNOTATE_ONLY_DEFAULT =
        false;

    public static final String BOOL_SOUND_FILES_COLUMN_OPEN =
        "ui.selectionTable.soundFilesColumn.enabled";
    /**
     * On by default, so a selection table with a sound file column can be opened before its sound
     * files are.
     */
    private static final boolean BOOL_SOUND_FILES_COLUMN_OPEN_DEFAULT =
        true;

    public static final String STR_SOUND_FILES_RELATIVE_PATH_ROOT =
        "ui.selectionTable.soundFilesColumn.relativePathRoot";
    private static final String STR_SOUND_FILES_RELATIVE_PATH_ROOT_DEFAULT =
        "";

    public static final String CHOICE_EXISTING_ANNOTATION_ACTION =
        "ui.soundWindow.existingAnnotationActionWhenPresetApplied";

    public static final String BOOL_SIDE_PANEL_SEPARATE_WIDTHS =
        "sidepanel.width.per.panel";
    /**
     * True by default, so each side panel tab keeps its own width and the panel resizes when the
     * user switches tabs.
     */
    private static final boolean BOOL_SIDE_PANEL_SEPARATE_WIDTHS_DEFAULT = true;

    public static final String BOOL_FLIPPED_AXIS_SUPPORT =
        "ui.soundWindow.flippedAxisSupport.enabled";
    /**
     * True by default. The registered description says a change takes effect only after a restart.
     */
    private static final boolean BOOL_FLIPPED_AXIS_SUPPORT_DEFAULT = true;

    public static final String BOOL_NEW_CORRELATION_VIEW =
        "ui.newCorrelationViewEnabled";
    private static final boolean BOOL_NEW_CORRELATION_VIEW_DEFAULT = false;

    public static final String BOOL_NEW_FILTER_VIEWS =
        "ui.newFilterViewsEnabled";
    private static final boolean BOOL_NEW_FILTER_VIEWS_DEFAULT = false;

    public static final String BOOL_WAVEFORM_HIDE_AMPLITUDE_AXIS_LABELS =
        "ui.waveformView.hideAmplitudeAxisLabels";
    /**
     * False by default. Per its registered description, a change affects only waveform views
     * created afterwards.
     */
    private static final boolean BOOL_WAVEFORM_HIDE_AMPLITUDE_AXIS_LABELS_DEFAULT = false;

    public static final String DOUBLE_ADAPTIVE_SELECTION_PERCENTILE =
        "ui.selection.adaptivePercentile";
    /**
     * The 90th percentile by default, inside the bounds 1 and 99 passed at registration.
     */
    private static final double DOUBLE_ADAPTIVE_SELECTION_PERCENTILE_DEFAULT = 90;

    public static final String DOUBLE_ADAPTIVE_SELECTION_DB_LEVEL =
        "ui.selection.adaptiveDecibelLevel";
    /**
     * Decibels subtracted from the peak power spectral density to set the selection threshold.
     * With the default 24, a peak of -10 dB gives a threshold of -34 dB. The registration passes 1
     * and 150 as bounds.
     */
    private static final double DOUBLE_ADAPTIVE_SELECTION_DB_LEVEL_DEFAULT = 24;

    public static final String INT_ADAPTIVE_SELECTION_SEARCH_PIXELS =
        "ui.selection.adaptivePixels";
    /**
     * How far, in pixels, the search for a peak reaches in each direction from the mouse click.
     * The default 16 covers 16 pixels on either side of the clicked point.
     */
    private static final int INT_ADAPTIVE_SELECTION_SEARCH_PIXELS_DEFAULT = 16;

    public static final String INT_ADAPTIVE_ALLOWED_TIME_GAP_WIDTH =
        "ui.selection.adaptiveAllowedTimeGapWidth";
    /**
     * Gap allowances default to 1 in time and 4 in frequency. The registered descriptions count
     * the time width in spectrogram frames and the frequency width in frequency bins.
     */
    private static final int INT_ADAPTIVE_ALLOWED_TIME_GAP_WIDTH_DEFAULT = 1;

    public static final String INT_ADAPTIVE_ALLOWED_FREQ_GAP_WIDTH =
        "ui.selection.adaptiveAllowedFreqGapWidth";
    private static final int INT_ADAPTIVE_ALLOWED_FREQ_GAP_WIDTH_DEFAULT = 4;

    public static final String BOOL_TRACE_SIGNAL_BUFFER =
        "trace.signalBuffer";
    /**
     * This signal buffer switch and the FIFO switch below are both off by default and both
     * registered under DEVELOPER.
     */
    private static final boolean BOOL_TRACE_SIGNAL_BUFFER_DEFAULT = false;

    public static final String BOOL_TRACE_SIGNAL_FIFO =
        "trace.fifo";
    private static final boolean BOOL_TRACE_SIGNAL_FIFO_DEFAULT = false;

    public static final String BOOL_USE_PROGRESS_MANAGER =
        "ui.useProgressManager";
    private static final boolean BOOL_USE_PROGRESS_MANAGER_DEFAULT = true;

    public static final String BOOL_ANNOTATE_USE_UNMAPPED_KEYS =
        "annotate.keymap.useUnmappedKeys";
    /**
     * False by default. When true, per the registered description, keys missing from the
     * annotation keymap add annotations holding the key's own character.
     */
    private static final boolean BOOL_ANNOTATE_USE_UNMAPPED_KEYS_DEFAULT =
        false;

    public static final String BOOL_CHECK_UPDATES_AT_STARTUP =
        "updates.checkAtStartup";
    /**
     * True by default, so the update check runs on every start until the user turns it off.
     */
    private static final boolean BOOL_CHECK_UPDATES_AT_STARTUP_DEFAULT =
        true;

    public static final String BOOL_REPORT_POWER_IN_DBFS =
        "measurement.useDBFullScale";
    private static final boolean BOOL_REPORT_POWER_IN_DBFS_DEFAULT =
        true;

    public static final String BOOL_REPORT_POWER_MATCH_1_5 =
        "measurement.matchRaven_1_5";
    private static final boolean BOOL_REPORT_POWER_MATCH_1_5_DEFAULT =
        false;



    /**
     * Runs once, when the JVM initializes this class. Because every field above is a compile-time
     * constant, other classes that only read a key get the value inlined and do not trigger this
     * block. If any statement here throws, the class fails to initialize, and later uses of it
     * raise NoClassDefFoundError.
     */
    static
    {
        // The manager is fetched once and reused for every registration below. Had the call
        // returned null, the first create call would throw a NullPointerException, which Java
        // wraps in ExceptionInInitializerError because it escapes a static initializer.
        final PreferenceManager pm = Application.getPreferenceManager();

        // Each create method here matches the key's prefix: BOOL keys use createBooleanPreference,
        // INT keys createIntegerPreference or its bounded form, DOUBLE keys createDoublePreference
        // or its bounded form, and STR keys createStringPreference. Following that pattern keeps
        // each key paired with a default of the type its method takes.
        pm.createBooleanPreference( Preferences.BOOL_CHECK_UPDATES_AT_STARTUP,
                                    "Check for updates when Raven starts",
                                    PreferenceCategory.OPTIONS,
                                    "Each time Raven starts, it will check to see if a newer version is available.",
                                    BOOL_CHECK_UPDATES_AT_STARTUP_DEFAULT );

        // Filed under REVIEW alongside the selection review settings, not under OPTIONS.
        pm.createBooleanPreference( Preferences.BOOL_ANNOTATE_USE_UNMAPPED_KEYS,
                                    "Annotate unmapped keys as is",
                                    PreferenceCategory.REVIEW,
                                    "Any keys that are not defined in the annotation keymap\n"
                                        + "will add annotations with the key character.",
                                    BOOL_ANNOTATE_USE_UNMAPPED_KEYS_DEFAULT );

        pm.createBooleanPreference( Preferences.BOOL_USE_PROGRESS_MANAGER,
                                    "Use progress manager",
                                    PreferenceCategory.OPTIONS,
                                    "Use progress manager",
                                    BOOL_USE_PROGRESS_MANAGER_DEFAULT );

        // This FIFO trace switch and the buffer switch after it pass the same text in both text
        // positions.
        pm.createBooleanPreference( Preferences.BOOL_TRACE_SIGNAL_FIFO,
                                    "Enable debug logging for signal FIFO",
                                    PreferenceCategory.DEVELOPER,
                                    "Enable debug logging for signal FIFO",
                                    BOOL_TRACE_SIGNAL_FIFO_DEFAULT );

        pm.createBooleanPreference( Preferences.BOOL_TRACE_SIGNAL_BUFFER,
                                    "Enable debug logging for signal buffer",
                                    PreferenceCategory.DEVELOPER,
                                    "Enable debug logging for signal buffer",
                                    BOOL_TRACE_SIGNAL_BUFFER_DEFAULT );

        // Both gap widths are registered with the plain integer method, so unlike the dB level and
        // percentile that follow, no bounds are passed for them.
        pm.createIntegerPreference( Preferences.INT_ADAPTIVE_ALLOWED_FREQ_GAP_WIDTH,
                                    "Adaptive Selection - allowed frequency gap width",
                                    PreferenceCategory.SELECTIONS,
                                    "Configures whether there can be any gaps in the frequency\n"
                                        + "domain where the peak power drops below the threshold.\n"
                                        + "Width is in units of frequency bins.",
                                    INT_ADAPTIVE_ALLOWED_FREQ_GAP_WIDTH_DEFAULT );

        pm.createIntegerPreference( Preferences.INT_ADAPTIVE_ALLOWED_TIME_GAP_WIDTH,
                                    "Adaptive Selection - allowed time gap width",
                                    PreferenceCategory.SELECTIONS,
                                    "Configures whether there can be any gaps in the time\n"
                                        + "domain where the peak power drops below the threshold.\n"
                                        + "Width is in units of spectrogram frames.",
                                    INT_ADAPTIVE_ALLOWED_TIME_GAP_WIDTH_DEFAULT );

        pm.createIntegerPreference( Preferences.INT_ADAPTIVE_SELECTION_SEARCH_PIXELS,
                                    "Adaptive Selection - search range (px)",
                                    PreferenceCategory.SELECTIONS,
                                    "Set the number of pixels in each direction that the\n"
                                        + "adaptive selection code will look in order to find\n"
                                        + "a peak power spectral density measurement near the\n"
                                        + "mouse click for an adaptive selection",
                                    INT_ADAPTIVE_SELECTION_SEARCH_PIXELS_DEFAULT );

        // The bounded form takes two numbers after the default, here 1 and 150; the default 24
        // lies between them.
        pm.createBoundedDoublePreference( Preferences.DOUBLE_ADAPTIVE_SELECTION_DB_LEVEL,
                                          "Adaptive Selection - dB level",
                                          PreferenceCategory.SELECTIONS,
                                          "The number of decibels to subtract from the peak power\n"
                                              + "spectral density in order to establish a threshold\n"
                                              + "for creating an adaptive selection",
                                          DOUBLE_ADAPTIVE_SELECTION_DB_LEVEL_DEFAULT,
                                          1, 150 );

        // The bounds 1 and 99 leave out 0 and 100, the two ends of the percentile scale. The
        // default 90 sits well inside that range.
        pm.createBoundedDoublePreference( Preferences.DOUBLE_ADAPTIVE_SELECTION_PERCENTILE,
                                          "Adaptive Selection - power percentile",
                                          PreferenceCategory.SELECTIONS,
                                          "The percentile of power spectral density to use for\n"
                                              + "establishing an adaptive selection, with equal\n"
                                              + "power on either side.",
                                          DOUBLE_ADAPTIVE_SELECTION_PERCENTILE_DEFAULT,
                                          1, 99 );

        // Passed by its bare name. Inside this class it is the same field as the
        // Preferences-qualified form used in other calls, so the two spellings differ only in
        // style.
        pm.createBooleanPreference( BOOL_WAVEFORM_HIDE_AMPLITUDE_AXIS_LABELS,
                                    "Hide amplitude axis labels - Waveform view",
                                    PreferenceCategory.VIEWS,
                                    "Hide the amplitude axis labels for Waveform views.\n"
                                        + "Only effects new views, existing views will stay the same.",
                                    BOOL_WAVEFORM_HIDE_AMPLITUDE_AXIS_LABELS_DEFAULT );

        // Filed under AXIS, although the button it enables sits on the Layout side panel.
        pm.createBooleanPreference( Preferences.BOOL_FLIPPED_AXIS_SUPPORT,
                                    "Enable flipped axis support",
                                    PreferenceCategory.AXIS,
                                    "Enable a button on the Layout side panel to change the orientation\n"
                                        + "of the view axes.\n"
                                        + "Requires restarting.",
                                    BOOL_FLIPPED_AXIS_SUPPORT_DEFAULT );

        pm.createBooleanPreference( BOOL_SIDE_PANEL_SEPARATE_WIDTHS,
                                    "Enable separate widths for each side panel",
                                    PreferenceCategory.OPTIONS,
                                    "Enabling this will allow the various side panel tabs (Layout,\n"
                                        + "Channels, Review, etc.) to have separate widths. The width of\n"
                                        + "the side panel will be updated when switching tabs.",
                                    BOOL_SIDE_PANEL_SEPARATE_WIDTHS_DEFAULT );

        // Filed under OPTIONS, while the related switch for opening tables with a sound file
        // column is registered next under TABLE.
        pm.createStringPreference( Preferences.STR_SOUND_FILES_RELATIVE_PATH_ROOT,
                                   "Sound selection table relative path root",
                                   PreferenceCategory.OPTIONS,
                                   "If this value is set, it will be used as a root location prefix for\n"
                                       + "files in a sound selection table, listed in the \"Begin Path\" column.",
                                   STR_SOUND_FILES_RELATIVE_PATH_ROOT_DEFAULT );

        pm.createBooleanPreference( BOOL_SOUND_FILES_COLUMN_OPEN,
                                    "Open tables with sound file column",
                                    PreferenceCategory.TABLE,
                                    "Enable selection tables a containing sound file column to be opened\n"
                                        + "without first opening the sound files",
                                    BOOL_SOUND_FILES_COLUMN_OPEN_DEFAULT );

        // Registered under TABLE, the same category as the sound file column switch above, since
        // both govern how selection tables behave.
        pm.createBooleanPreference( BOOL_ANNOTATE_ONLY,
                                    "Annotate Only mode",
                                    PreferenceCategory.TABLE,
                                    "Makes selection tables \"annotate only\". You will only be allowed to\n"
                                        + "edit annotation columns, not measurements or selection bounds.",
                                    BOOL_ANNOTATE_ONLY_DEFAULT );

        // This call and the two after it register the review workflow switches under REVIEW, each
        // with a default of true.
        pm.createBooleanPreference( BOOL_REVIEW_TAB_AFTER_CLASSIFY,
                                    "Advance to next frame after annotating",
                                    PreferenceCategory.REVIEW,
                                    "After pressing an annotation key, advance automatically to the next frame.",
                                    BOOL_REVIEW_TAB_AFTER_CLASSIFY_DEFAULT );

        pm.createBooleanPreference( BOOL_SHOW_PROGRESS_WHILE_FILLING_REVIEW,
                                    "Show progress while filling review frames",
                                    PreferenceCategory.REVIEW,
                                    "Show a progress dialog while rendering selection review frames.",
                                    BOOL_SHOW_PROGRESS_WHILE_FILLING_REVIEW_DEFAULT );

        pm.createBooleanPreference( BOOL_SELECTION_REVIEW_ENABLED,
                                    "Selection review feature enabled",
                                    PreferenceCategory.REVIEW,
                                    "Enable the selection review feature",
                                    BOOL_SELECTION_REVIEW_ENABLED_DEFAULT );

        // The visited-annotation value and column name are two separate string keys, both under
        // REVIEW. Here the value is registered before the name.
        pm.createStringPreference( STR_ANNOTATE_VISITED_SELECTIONS_VALUE,
                                   "Annotation value to set when selection is visited",
                                   PreferenceCategory.REVIEW,
                                   "The value to set in the annotation column when a selection is\n"
                                       + "visited. Leave this empty to disable this feature.",
                                   STR_ANNOTATE_VISITED_SELECTIONS_VALUE_DEFAULT );

        pm.createStringPreference( STR_ANNOTATE_VISITED_SELECTIONS_NAME,
                                   "Annotation column name to set when selection is visited",
                                   PreferenceCategory.REVIEW,
                                   "In selection review, when a selection is visited automatically\n"
                                       + "add an annotation to the column with this name. Leave this empty\n"
                                       + "to disable this feature.",
                                    STR_ANNOTATE_VISITED_SELECTIONS_NAME_DEFAULT );

        // Registered under DEVELOPER with the other diagnostic switches.
        pm.createBooleanPreference( BOOL_FRAME_RATE_MONITOR_ENABLE,
                                    "Enable frame rate monitor",
                                    PreferenceCategory.DEVELOPER,
                                    "Enable frame rate monitor",
                                    BOOL_FRAME_RATE_MONITOR_ENABLE_DEFAULT );

        pm.createBooleanPreference( BOOL_DEBUG_MEMORY_ERRORS,
                                    "Debug memory errors",
                                    PreferenceCategory.DEVELOPER,
                                    "Enable debug memry error options.",
                                    BOOL_DEBUG_MEMORY_ERRORS_DEFAULT );

        // This and the next two calls share the bounds 0 and 1 and the default 0.5. They differ
        // only in the view type named in their texts.
        pm.createBoundedDoublePreference( DOUBLE_WAVE_CONTROL_POINT_LOCATION,
                                          "Selection control point position - Waveform views",
                                          PreferenceCategory.VIEWS,
                                          "Relative Position (0.0 - 1.0) of the selection control point\n"
                                              + "for Waveform views. This adjusts the vertical position\n"
                                              + " with 0 beign at the bottom, and 1 being at the top.",
                                          DOUBLE_WAVE_CONTROL_POINT_LOCATION_DEFAULT,
                                          0,
                                          1 );

        pm.createBoundedDoublePreference( DOUBLE_CORRELATION_CONTROL_POINT_LOCATION,
                                          "Selection control point position - Correlation views",
                                          PreferenceCategory.VIEWS,
                                          "Relative Position (0.0 - 1.0) of the selection control point\n"
                                              + "for Correlation views. This adjusts the vertical position\n"
                                              + " with 0 beign at the bottom, and 1 being at the top.",
                                          DOUBLE_CORRELATION_CONTROL_POINT_LOCATION_DEFAULT,
                                          0,
                                          1 );

        pm.createBoundedDoublePreference( DOUBLE_GRAM_SLICE_CONTROL_POINT_LOCATION,
                                          "Selection control point position - Spectrogram Slice views",
                                          PreferenceCategory.VIEWS,
                                          "Relative Position (0.0 - 1.0) of the selection control point\n"
                                              + "for Spectrogram Slice views. This adjusts the vertical position\n"
                                              + " with 0 beign at the bottom, and 1 being at the top.",
                                          DOUBLE_GRAM_SLICE_CONTROL_POINT_LOCATION_DEFAULT,
                                          0,
                                          1 );

        // Registered as a bounded double with 0.1 and 30 as its limits, around the default of 2
        // seconds.
        pm.createBoundedDoublePreference( DOUBLE_PROGRESS_DIALOG_THRESHOLD_TIME,
                                          "Progress dialog threshold time (seconds)",
                                          PreferenceCategory.OPTIONS,
                                          "Allows the user to set the threshold time pertaining to\n"
                                              + "when progress dialogs are shown.  At one quarter of the\n"
                                              + "threshold time, Raven checks to see how far the task has\n"
                                              + "progressed.  If progress is less than 25%, then the\n"
                                              + "progress dialog is shown.",
                                          DOUBLE_PROGRESS_DIALOG_THRESHOLD_TIME_DEFAULT,
                                          0.1,
                                          30 );

        // The only bounded integer registration in the block. Its range of 0 to 3600 includes 0,
        // the value that turns logging off.
        pm.createBoundedIntegerPreference( INT_MEMORY_LOG_TIMER,
                                           "Memory usage logging interval (seconds)",
                                           PreferenceCategory.PERFORMANCE,
                                           "Allows the user to tell Raven to check memory usage every\n"
                                               + "N seconds and write that information to the history log.\n"
                                               + "Set to 0 to disable.",
                                           INT_MEMORY_LOG_TIMER_DEFAULT,
                                           0,
                                           3600 );

        // Registered under PERFORMANCE, the same category as the memory log interval above and the
        // string bounds cache below.
        pm.createBooleanPreference( BOOL_FILE_LENGTH_COMPUTE_USING_ALL,
                                    "Open dialog - compute length using all files",
                                    PreferenceCategory.PERFORMANCE,
                                    "The open dialog shows the length of each file on which the\n"
                                        + "user clicks.  When multiple files are highlighted, the user\n"
                                        + "can choose to see the correct length of all files or only\n"
                                        + "the length of the first file.\n",
                                    BOOL_FILE_LENGTH_COMPUTE_USING_ALL_DEFAULT );

        pm.createBooleanPreference( BOOL_MAC_CMD_W_CLOSE_WINDOW,
                                    "Use CMD+W to close sounds windows (MacOS)",
                                    PreferenceCategory.OPTIONS,
                                    "Allows Mac users to enable Command-W as the keystroke for\n"
                                        + "closing a sound window (true) instead of creating a\n"
                                        + "waveform view (false).",
                                    BOOL_MAC_CMD_W_CLOSE_WINDOW_DEFAULT );

        // The long description passed here is assembled from several string pieces joined with
        // plus signs. The default of true keeps the cache on.
        pm.createBooleanPreference( BOOL_STRING_BOUNDS_CACHE,
                                    "Cache string bounds",
                                    PreferenceCategory.PERFORMANCE,
                                    "Determines if the string bounds cache will be used to cache\n"
                                        + "the size of strings that are to be displayed, most often in\n"
                                        + "the axis panels.  These strings are rendered often, and the\n"
                                        + "calculation of the bounding rectangle around the string is\n"
                                        + "especially expensive given the number of times it is called\n"
                                        + "and the relative expense of a single call.  The cache takes\n"
                                        + "up some memory but allows Raven, in some tests, to skip\n"
                                        + "99% of the calls to determine the size of the bounding\n"
                                        + "rectangle because the call is a repeat call for a string\n"
                                        + "that was already queried.  Using the cache can save 10-20%\n"
                                        + "of the CPU consumed during operations like zooming, scrolling,\n"
                                        + "creating selections, and repainting the Raven window.",
                                    BOOL_STRING_BOUNDS_CACHE_DEFAULT );

        {
            // Values 1..23; the list is built but not used by the preference below.
            List<String> list = new ArrayList<>();

            for( int i = 1; i < 24; i++ )
            {
                list.add( Integer.toString( i ) );
            }
            // Registered with the plain integer method, so the manager receives no range for the
            // undo / redo limit, only the default 10.
            pm.createIntegerPreference(
                                        INT_UNDO_REDO_LIMIT,
                                        "Undo / Redo limit",
                                        PreferenceCategory.OPTIONS,
                                        "Number of actions stored in the undo / redo list.",
                                        INT_UNDO_REDO_LIMIT_DEFAULT
            );

        }

        // The four grid registrations share VIEWS and pass matching description texts in pairs.
        // Only the key and the short text tell major from minor and dash from gap.
        pm.createIntegerPreference( INT_GRID_MAJOR_LINE_LENGTH,
                                    "Grid - major line dash length",
                                    PreferenceCategory.VIEWS,
                                    "Sets the line length for dashed grid lines",
                                    INT_GRID_MAJOR_LINE_LENGTH_DEFAULT );

        pm.createIntegerPreference( INT_GRID_MAJOR_GAP_LENGTH,
                                    "Grid - major line gap length",
                                    PreferenceCategory.VIEWS,
                                    "Sets the gap length for dashed grid lines",
                                    INT_GRID_MAJOR_GAP_LENGTH_DEFAULT );

        pm.createIntegerPreference( INT_GRID_MINOR_LINE_LENGTH,
                                    "Grid - minor line dash length",
                                    PreferenceCategory.VIEWS,
                                    "Sets the line length for dashed grid lines",
                                    INT_GRID_MINOR_LINE_LENGTH_DEFAULT );

        pm.createIntegerPreference( INT_GRID_MINOR_GAP_LENGTH,
                                    "Grid - minor line gap length",
                                    PreferenceCategory.VIEWS,
                                    "Sets the gap length for dashed grid lines",
                                    INT_GRID_MINOR_GAP_LENGTH_DEFAULT );

        // Registered with the unbounded double method and a default of 0, so only selections at
        // the edge itself are centered until a user widens the range.
        pm.createDoublePreference( DOUBLE_CENTER_SELECTION_NEAR_EDGE,
                                   "Center selection if near edge",
                                   PreferenceCategory.OPTIONS,
                                   "If a selection is small and shows up in the view very close\n"
                                       + "to one edge, then the user has the option of having it\n"
                                       + "centered when it becomes active rather than activating it\n"
                                       + "at the edge of the view.  By default, Raven Pro 1.3 did\n"
                                       + "not center point selections that existed at the view border,\n"
                                       + "and they sometimes did not show up during browsing.  By default,\n"
                                       + "Raven Pro 1.4 will center point selections that exist at the\n"
                                       + "view or page border and will center those that are within\n"
                                       + "a time range of the edge defined by this preference.\n"
                                       + "\n"
                                       + "If the user wants any selection within half a second of\n"
                                       + "the edge of the view to be centered when activating it,\n"
                                       + "then the user should specify 0.5 as the value.\n",
                                   DOUBLE_CENTER_SELECTION_NEAR_EDGE_DEFAULT );

        pm.createBooleanPreference( BOOL_SELECTION_SHIFT_LABEL_IF_CLIPPED,
                                    "Shift selection label if clipped",
                                    PreferenceCategory.SELECTIONS,
                                    "If a selection is near the right edge of the sound window,\n"
                                        + "then this preference determines whether to shift the selection\n"
                                        + "label text to the left so that it will all appear.\n",
                                    BOOL_SELECTION_SHIFT_LABEL_IF_CLIPPED_DEFAULT );

        // Registered under AXIS, like the tick, size and style settings that follow, so all axis
        // appearance settings share one category.
        pm.createStringPreference(
                                   STR_AXIS_FONT_NAME,
                                   "Axis font name",
                                   PreferenceCategory.AXIS,
                                   "Name of font to use for axis labels. To use the default\n"
                                       + "font leave this blank.",
                                   STR_AXIS_FONT_NAME_DEFAULT
        );

        pm.createIntegerPreference(
                                    INT_AXIS_TICK_TITLE_SEPARATION,
                                    "Separation from title to tick marks",
                                    PreferenceCategory.AXIS,
                                    "Sets the number of pixels that ticks should be separated\n"
                                        + "from axis titles.",
                                    INT_AXIS_TICK_TITLE_SEPARATION_DEFAULT
        );

        // Its registered text calls these tick labels, while the key's comment above says tick
        // strings. The key and the default 3 are what the manager receives.
        pm.createIntegerPreference( INT_AXIS_TICK_SEPARATION,
                                    "Separation from position to tick labels",
                                    PreferenceCategory.AXIS,
                                    "Sets the number of pixels that tick labels should be separated\n"
                                        + "from the position marker.",
                                    INT_AXIS_TICK_SEPARATION_DEFAULT );

        pm.createIntegerPreference( INT_AXIS_MAJOR_TICK_LENGTH,
                                    "Major tick length",
                                    PreferenceCategory.AXIS,
                                    "Sets the length in pixels of major tick marks in the axis.",
                                    INT_AXIS_MAJOR_TICK_LENGTH_DEFAULT );

        pm.createIntegerPreference( INT_AXIS_MINOR_TICK_LENGTH,
                                    "Minor tick length",
                                    PreferenceCategory.AXIS,
                                    "Sets the length in pixels of minor tick marks in the axis.",
                                    INT_AXIS_MINOR_TICK_LENGTH_DEFAULT );

        pm.createIntegerPreference( INT_AXIS_POSITION_TICK_LENGTH,
                                    "Position tick length",
                                    PreferenceCategory.AXIS,
                                    "Sets the length in pixels of tick mark at the position marker\n"
                                        + "in the axis.",
                                    INT_AXIS_POSITION_TICK_LENGTH_DEFAULT );

        // Registered as a plain integer in points. Only the default 12 is passed, with no bounds.
        pm.createIntegerPreference( INT_AXIS_FONT_SIZE,
                                    "Axis font size",
                                    PreferenceCategory.AXIS,
                                    "Sets the font size used in the view axes.",
                                    INT_AXIS_FONT_SIZE_DEFAULT );

        pm.createBooleanPreference( BOOL_AXIS_FONT_BOLD,
                                    "Axis font bold",
                                    PreferenceCategory.AXIS,
                                    "Use bold style for the axis labels",
                                    BOOL_AXIS_FONT_BOLD_DEFAULT );

        pm.createBooleanPreference( BOOL_AXIS_FONT_ITALIC,
                                    "Axis font italic",
                                    PreferenceCategory.AXIS,
                                    "Use italic font for the axis labels",
                                    BOOL_AXIS_FONT_ITALIC_DEFAULT );

        pm.createIntegerPreference( INT_AXIS_MAX_DECIMAL_PLACES,
                                    "Maximum decimal places",
                                    PreferenceCategory.AXIS,
                                    "description",
                                    INT_AXIS_MAX_DECIMAL_PLACES_DEFAULT );

        pm.createIntegerPreference( INT_AXIS_MIN_DECIMAL_PLACES,
                                    "Minimum decimal places",
                                    PreferenceCategory.AXIS,
                                    "description",
                                    INT_AXIS_MIN_DECIMAL_PLACES_DEFAULT );

        // Registered under AXIS with a default of false, after the two decimal-place counts it
        // accompanies.
        pm.createBooleanPreference( BOOL_AXIS_FORCE_DECIMAL_DIGITS,
                                    "Force decimal digits",
                                    PreferenceCategory.AXIS,
                                    "Determine whether to force decimal numbers in each axis.",
                                    BOOL_AXIS_FORCE_DECIMAL_DIGITS_DEFAULT );

        // Registered under DIALOGS. The description extends the digit count to the configuration
        // dialog and the information side panel as well as the open dialog.
        pm.createIntegerPreference( INT_OPEN_DIALOG_NUM_DIGITS,
                                    "Open Dialog fractional digits",
                                    PreferenceCategory.DIALOGS,
                                    "Sets the number of fractional digits to use when displaying\n"
                                        + "the seconds portion of the length of the audio file in the\n"
                                        + "open dialog, the sound window configuration dialog, and the\n"
                                        + "information side panel.",
                                    INT_OPEN_DIALOG_NUM_DIGITS_DEFAULT );

        pm.createBooleanPreference( BOOL_OPEN_DIALOG_SHOWDAYS,
                                    "Open Dialog show days",
                                    PreferenceCategory.DIALOGS,
                                    "Determines whether to show number of days in the open dialog\n"
                                        + "and on the Information Panel, rather than showing total\n"
                                        + "number of hours.",
                                    BOOL_OPEN_DIALOG_SHOWDAYS_DEFAULT );

        // Registered under DEVELOPER. It is off by default, so block processor tracing stays quiet
        // until enabled.
        pm.createBooleanPreference( BOOL_TRACE_BLOCK_PROCESSOR,
                                    "Block Processor debug",
                                    PreferenceCategory.DEVELOPER,
                                    "Debug logging for AbstractBlockProcessor. Set preference to true to enable debugging.",
                                    BOOL_TRACE_BLOCK_PROCESSOR_DEFAULT );

        // The first of the PLAYBACK registrations, which run through to the default playback rate.
        pm.createBooleanPreference( BOOL_REC_PLAYTHROUGH_ENABLE,
                                    "Enable recorder play through",
                                    PreferenceCategory.PLAYBACK,
                                    "Allows the user to disable recorder play through.  This is\n"
                                        + "useful when users have sound cards that Raven cannot\n"
                                        + "initialize for output but when users want to do recording\n"
                                        + "without listening to the recordings while they record.",
                                    BOOL_REC_PLAYTHROUGH_ENABLE_DEFAULT );

        pm.createIntegerPreference( INT_PLAYBACK_CURSOR_WIDTH,
                                    "Playback cursor width",
                                    PreferenceCategory.PLAYBACK,
                                    "Sets the pixel width of the playback cursor.  Note that the\n"
                                        + "extra width will be rendered to the left of the playback\n"
                                        + "position.",
                                    INT_PLAYBACK_CURSOR_WIDTH_DEFAULT );

        pm.createIntegerPreference( INT_PLAYBACK_DISPLAY_UPDATE_RATE,
                                    "Playback display refresh rate (Hz)",
                                    PreferenceCategory.PLAYBACK,
                                    "Sets how often the view is refreshed during playback to\n"
                                        + "display the updated playback cursor position.",
                                    INT_PLAYBACK_DISPLAY_UPDATE_RATE_DEFAULT );

        // A plain integer registration, so the manager gets no upper or lower limit for the
        // maximum rate.
        pm.createIntegerPreference( INT_PLAYBACK_MAX_RATE,
                                    "Maximum system playback rate (Hz)",
                                    PreferenceCategory.PLAYBACK,
                                    "Sets the maximum playback rate of the operating system,\n"
                                        + "sound card, or anything else in the play chain.  Any sample\n"
                                        + "rate or play rate above this value will be filtered and\n"
                                        + "adjusted down to the playable range.\n"
                                        + "\n"
                                        + "Most modern hardware will support 192kHz (even though you\n"
                                        + "can't hear it), but some may only handle lower.",
                                    INT_PLAYBACK_MAX_RATE_DEFAULT );

        // Registered with the plain double method, with the 10-second default as its only value.
        pm.createDoublePreference( DOUBLE_PLAYBACK_CACHE_DURATION,
                                   "Duration for caching looped playback (seconds)",
                                   PreferenceCategory.PLAYBACK,
                                   "Used for caching looped filtered playback so we don't have to\n"
                                       + "filter it over and over again.  The units are in seconds.\n"
                                       + "If the sound to be played back is less than this amount,\n"
                                       + "then it will be filtered once and played back repeatedly\n"
                                       + "from cache; otherwise, it will be filtered each time it gets\n"
                                       + "played.",
                                   DOUBLE_PLAYBACK_CACHE_DURATION_DEFAULT );

        // The bounds 0.01 and 100 bracket the default 1.0, reaching from one hundredth of normal
        // speed to one hundred times it.
        pm.createBoundedDoublePreference(
                                          DOUBLE_PLAYBACK_RATE,
                                          "Default sound playback rate",
                                          PreferenceCategory.PLAYBACK,
                                          "Default speed for sound playback. 1.0 equals normal speed.",
                                          DOUBLE_PLAYBACK_RATE_DEFAULT,
                                          0.01,
                                          100
        );

        // The last registration in the block, filed under OPTIONS with the template string as its
        // default.
        pm.createStringPreference(
                                   STR_FILENAME_DATE_AND_TIME_TEMPLATE,
                                   "Filename time stamp template",
                                   PreferenceCategory.OPTIONS,
                                   "Template string for the time stamps in filenames.\n"
                                       + "This is used when opening a new sound window to set\n"
                                       + "the absolute start time for the file.",
                                   STR_FILENAME_DATE_AND_TIME_TEMPLATE_DEFAULT
        );
    }

}
