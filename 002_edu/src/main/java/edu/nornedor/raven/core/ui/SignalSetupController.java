/*
 * Controls a JavaFX form that decides how a SignalSource gets its start times. It either parses
 * them from file names with a date-time template, or sets them from a manual date, hour, minute,
 * second and zone offset. initialize wires the bindings, the validator checks and the listeners,
 * and several of these read the signal field that setSignalSource fills in. Changes to the
 * checkboxes or time fields flow through updateRealTime or updateReferenceFromFields, which push
 * the result into the signal and refresh the embedded SignalInfoPanel. The last template that
 * validated and applied is kept as a preference and preloaded by the next initialize.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.utils.DateTimeParseTemplate;
import edu.nornedor.raven.core.utils.IntegerRangeValidator;

import java.net.URL;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import net.synedra.validatorfx.Check;
import net.synedra.validatorfx.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This controller sets up the parsing of the signal time stamps.
 */
public class SignalSetupController {

    /**
     * Choices for the zone box. getSignalStartReference passes the selected entry straight to
     * ZoneId.of, so every entry must stay in a form ZoneId accepts, such as "+05:30" or "UTC".
     */
    public static final String[] ZONE_OFFSETS = new String[]{
            "-12:00", "-11:00", "-10:00", "-09:30", "-09:00", "-08:00", "-07:00", "-06:00", "-05:00",
            "-04:00", "-03:00", "-02:30", "-02:00", "-01:00", "UTC", "+01:00", "+02:00", "+03:00",
            "+04:00", "+04:30", "+05:00", "+05:30", "+05:45", "+06:00", "+06:30", "+07:00", "+08:00",
            "+08:45", "+09:00", "+09:30", "+10:00", "+10:30", "+11:00", "+12:00", "+12:45", "+13:00", "+14:00"
    };

    private final static Logger LOG = LoggerFactory.getLogger(SignalSetupController.class);

    /**
     * Keeps the template across sessions. updateRealTime writes and stores it only after the
     * validator passed and start times were set from it.
     */
    private final static StringPreference lastTemplate =
            Application.getPreferenceManager()
                        .createPrivateStringPreference("signal.last.parse.template",
                                "<YYYY><MM><DD>_<HH><mm><SS>");
    @FXML
    private HBox boxRef;
    @FXML
    private ComboBox<String> boxTZ;
    @FXML
    private CheckBox chkTimestamp;

    @FXML
    private CheckBox chkPadGaps;
    @FXML
    private DatePicker dateRef;

    @FXML
    private TextField txtRefH;
    @FXML
    private TextField txtRefM;
    @FXML
    private TextField txtRefS;
    @FXML
    private TextField txtSample;
    @FXML
    private TextField txtTimestamp;
    @FXML
    private CheckBox chkResample;
    @FXML
    private HBox boxInfo;
    @FXML
    public BorderPane brdPane;
    @FXML
    private Label lblPadWarn;
    @FXML
    private Label lblFileName;
    @FXML
    private Label lblStartTime;

    private SignalSource signal;
    private SignalInfoPanel sip;
    /**
     * One parser shared by both template checks and by updateRealTime. Each user calls setTemplate
     * before parsing, because whichever template was set last is the one in force.
     */
    private final DateTimeParseTemplate dtpt = new DateTimeParseTemplate();

    /**
     * Holds a changing set of checks. updateRealTime adds the two template checks or the three
     * time-field checks depending on the timestamp checkbox, and removes the others, so validate
     * judges only the active mode.
     */
    private final Validator validator = new Validator();

    private Check timestampCheck;

    private Check hCheck;

    private Check mCheck;

    private Check sCheck;
    private Check parseableCheck;

    /**
     * Keys under which dependsOn registers the observed properties. c.get(PARSE_KEY) reads the
     * checkbox state back inside parseableCheck.
     */
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String PARSE_KEY = "parse";

    /**
     * Notified after gap padding is toggled. setSignalSource clears this list and then adds the
     * single listener it is given, if that listener is not null.
     */
    private final ArrayList<SignalSetupChangeListener> signalSetupChangeListeners =
            new ArrayList<>();

    @FXML
    public void initialize() {
        ResourceBundle resourceBundle = Application.getLanguageManager()
                .getResourceBundle("raven-core");

        // Manual reference time is disabled when timestamps are parsed; gap padding only when they are
        boxRef.disableProperty().bind(chkTimestamp.selectedProperty());
        chkPadGaps.disableProperty().bind(chkTimestamp.selectedProperty().not());

        boxTZ.getItems().addAll(ZONE_OFFSETS);
        txtSample.disableProperty().bind(chkResample.selectedProperty().not());

        txtTimestamp.setText(lastTemplate.getValue());
        // Applies the template to the name of the signal's first file. On success it shows the
        // name and the parsed start time. On a ParseException from setTemplate or parse, it raises
        // an error only while timestamp parsing is selected, so an unused template never marks the
        // checkbox.
        parseableCheck = new Check()
                .dependsOn(PARSE_KEY, chkTimestamp.selectedProperty())
                .dependsOn(TIMESTAMP_KEY, txtTimestamp.textProperty())
                .withMethod(c -> {
                    Boolean parse = c.get(PARSE_KEY);
                    String fname = signal.getFileList().get(0).getFilePath()
                            .getFileName().toString();
                    try {
                        dtpt.setTemplate(txtTimestamp.getText());
                        ZonedDateTime zdt = dtpt.parse(fname);
                        lblFileName.setText(fname);
                        // A printed time ending in Z, meaning UTC, has that Z replaced, so the
                        // label ends in " UTC".
                        lblStartTime.setText(zdt.toString().replace("Z", " UTC"));

                    } catch (ParseException e) {
                        if (parse) {
                            c.error(MessageFormat.format(resourceBundle.getString("template.parse.error"), fname));
                        }
                    }
                })
                .decorates(chkTimestamp).immediate();

        // Checks only that the trimmed template is well formed, and only while parsing is
        // selected. The error text is the parser's own message.
        timestampCheck = new Check()
                .dependsOn(TIMESTAMP_KEY, txtTimestamp.textProperty())
                .withMethod(c -> {
                    if (chkTimestamp.selectedProperty().get()) {
                        try {
                            dtpt.setTemplate(txtTimestamp.getText().trim());
                        } catch (ParseException e) {
                            c.error(e.getMessage());
                        }
                    }
                })
                .decorates(txtTimestamp).immediate();


        // The hour field is checked by IntegerRangeValidator(0, 23). The minute and second checks
        // below use 0 to 59.
        hCheck = new Check()
                .dependsOn("text", txtRefH.textProperty())
                .withMethod(new IntegerRangeValidator(0, 23))
                .decorates(txtRefH).immediate();

        mCheck = new Check()
                .dependsOn("text", txtRefM.textProperty())
                .withMethod(new IntegerRangeValidator(0, 59))
                .decorates(txtRefM).immediate();

        sCheck = new Check()
                .dependsOn("text", txtRefS.textProperty())
                .withMethod(new IntegerRangeValidator(0, 59))
                .decorates(txtRefS).immediate();

        validator.add(parseableCheck);
        validator.add(timestampCheck);
        validator.add(hCheck);
        validator.add(mCheck);
        validator.add(sCheck);

        // One listener instance serves the three time fields and the zone box. It recomputes the
        // reference only when the whole validator passes.
        TimeChangeListener tcl = new TimeChangeListener();
        txtRefH.textProperty().addListener(tcl);
        txtRefM.textProperty().addListener(tcl);
        txtRefS.textProperty().addListener(tcl);
        boxTZ.getSelectionModel().selectedItemProperty().addListener(tcl);

        // These filters restrict what can be typed into the time fields, while the range checks
        // above judge the value.
        TextFieldUtils.addIntegerFilters(txtRefH);
        TextFieldUtils.addIntegerFilters(txtRefM);
        TextFieldUtils.addIntegerFilters(txtRefS);

        // The binding above only disables the pad checkbox. Clearing it here also keeps padding
        // from staying selected while timestamps are off. Both directions then recompute through
        // updateRealTime.
        chkTimestamp.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                chkPadGaps.selectedProperty().setValue(false);
            }
            updateRealTime();
        });

        // Toggling padding recomputes the start times first, so listeners see the updated signal
        // when they are notified.
        chkPadGaps.selectedProperty().addListener((observable, oldValue, newValue) -> {
            updateRealTime();
            for (SignalSetupChangeListener sListener : signalSetupChangeListeners) {
                sListener.signalSetupChanged();
            }
        });

        // Info Panel
        sip = new SignalInfoPanel(signal);
        // The panel is shown with placeholders until updateRealTime or updateReferenceFromFields
        // passes it a signal.
        boxInfo.getChildren().add(sip);
        sip.updateValues(null);

    }

    /**
     * Parse mode: it activates the template checks, and when they pass it reapplies the template,
     * sets the padding mode, derives start times, refreshes the panel and saves the template. A
     * ParseException unticks the timestamp checkbox, and that checkbox's listener re-enters this
     * method in manual mode. Manual mode: it activates the time-field checks, turns padding off
     * and applies the reference from the fields.
     */
    public void updateRealTime() {
        if (chkTimestamp.selectedProperty().get()) {
            validator.add(parseableCheck);
            validator.add(timestampCheck);
            validator.remove(hCheck);
            validator.remove(mCheck);
            validator.remove(sCheck);
            if (validator.validate()) {
                try {
                    dtpt.setTemplate(txtTimestamp.getText());
                    // The padding mode is applied to the signal before setStartTimes, in this
                    // order.
                    if (chkPadGaps.selectedProperty().get()) {
                        signal.enablePadGaps(dtpt);
                    } else {
                        signal.disablePadGaps();
                    }
                    signal.setStartTimes(dtpt);
                    sip.updateValues(signal);
                    lastTemplate.setValue(txtTimestamp.getText());
                    Application.getPreferenceManager().storePreference(lastTemplate);
                } catch (ParseException e) {
                    chkTimestamp.setSelected(false);
                }
            }
            // Check for excessive padding
            if (signal.getExtentComposite().getSpan() > signal.getExtentRaw().getSpan() * 2) {
                lblPadWarn.setVisible(true);
            } else {
                lblPadWarn.setVisible(false);
            }

        } else {
            lblPadWarn.setVisible(false);
            validator.remove(timestampCheck);
            validator.remove(parseableCheck);
            validator.add(hCheck);
            validator.add(mCheck);
            validator.add(sCheck);
            // The result is not used. The call runs the checks so the fields get decorated, and
            // the reference below is applied either way.
            validator.validate();

            // cancel any change in date pattern setup
            signal.disablePadGaps();

            updateReferenceFromFields();
        }
    }

    /**
     * Converts the form's zoned start to an Instant for the signal, then refreshes the panel.
     */
    private void updateReferenceFromFields() {
        ZonedDateTime start = getSignalStartReference();
        signal.setReferenceTime(start.toInstant());
        sip.updateValues(signal);
    }

    /**
     * Fills the date, zone and time fields from the signal's reference time read in UTC. Each
     * setText and the zone selection fires TimeChangeListener, which may apply the reference from
     * fields that are only partly updated.
     */
    public void setSignalSource(SignalSource signal, SignalSetupChangeListener signalSetupChangeListener) {
        this.signal = signal;
        LocalDateTime localStartDate = this.signal.getReferenceTime().atZone(ZoneId.of("UTC")).toLocalDateTime();
        this.dateRef.setValue(localStartDate.toLocalDate());
        boxTZ.getSelectionModel().select("Z");
        this.txtRefH.setText(String.valueOf(localStartDate.getHour()));
        this.txtRefM.setText(String.valueOf(localStartDate.getMinute()));
        this.txtRefS.setText(String.valueOf(localStartDate.getSecond()));
        signalSetupChangeListeners.clear();
        if (signalSetupChangeListener != null) {
            signalSetupChangeListeners.add(signalSetupChangeListener);
        }
    }

    /**
     * Builds the start time from the picked date at midnight plus hours, minutes and seconds, in
     * the selected zone. For example, 07:15:00 at "+05:30" is 01:45 UTC. All three fields are
     * parsed before any is added, so if one fails to parse the error is logged and midnight of the
     * date is used.
     */
    private ZonedDateTime getSignalStartReference() {
        LocalDateTime ld = dateRef.getValue().atStartOfDay();
        ZoneId zone = ZoneId.of(boxTZ.getSelectionModel().getSelectedItem());
        int h;
        int m;
        int s;
        try {
            h = Integer.parseInt(txtRefH.getText());
            m = Integer.parseInt(txtRefM.getText());
            s = Integer.parseInt(txtRefS.getText());
            ld = ld.plusHours(h).plusMinutes(m).plusSeconds(s);
        } catch (NumberFormatException e) {
            LOG.error("Error setting reference time. {}", e.getMessage());
        }
        return ZonedDateTime.of(ld, zone);
    }

    // Updates the reference time whenever the time fields validate
    class TimeChangeListener implements ChangeListener<String> {
        /**
         * The old and new values are ignored. validate covers whichever checks are in the
         * validator at that moment, not only the time fields. The raw ObservableValue parameter
         * lets one instance also listen to the zone box.
         */
        @Override
        public void changed(ObservableValue observable, String oldValue, String newValue) {

            // assign parameters when all fields validate
            if (validator.validate()) {
                updateReferenceFromFields();
            }
        }
    }

    public SignalSource getSignalSource() {
        return signal;
    }

    /**
     * Pairs SignalSetup.fxml with the raven-core bundle for the default locale. Callers load from
     * it and then obtain this controller.
     */
    public static FXMLLoader getFxmlLoader() {
        URL url = SignalSetupController.class.getResource("/edu/nornedor/raven/core/ui/SignalSetup.fxml");
        ResourceBundle resourceBundle = ResourceBundle.getBundle("raven-core",
                Locale.getDefault());
        return new FXMLLoader(url, resourceBundle);
    }

    /**
     * Callback fired after the gap-padding checkbox changes and start times have been recomputed.
     */
    public interface SignalSetupChangeListener {
        void signalSetupChanged();
    }

    /**
     * Appends without checking for duplicates, so a listener added twice is called twice. A later
     * setSignalSource discards every listener added here.
     */
    public void addSignalSetupChangeListener(final SignalSetupChangeListener changeListener) {
        this.signalSetupChangeListeners.add(changeListener);
    }

    public BorderPane getBrdPane() {
        return brdPane;
    }

    /**
     * Exposes the validator so callers can ask whether the active checks pass before using the
     * setup.
     */
    public Validator getValidator() {
        return validator;
    }
}
