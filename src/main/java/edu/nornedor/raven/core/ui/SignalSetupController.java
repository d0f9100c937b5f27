package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.util.RavenAlert;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.utils.DateTimeParseTemplate;
import edu.nornedor.raven.core.utils.DateTimeParseTemplateValidator;
import edu.nornedor.raven.core.utils.IntegerRangeValidator;

import java.net.URL;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import net.synedra.validatorfx.Check;
import net.synedra.validatorfx.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of SignalSetup.fxml. It sets a SignalSource's start time either from a file-name
 * template or from the date, zone and H/M/S fields, and shows the signal's info panel.
 */
public class SignalSetupController {

    @FXML private HBox boxRef;
    @FXML private ComboBox<String> boxTZ;
    @FXML private CheckBox chkTimestamp;
    @FXML private DatePicker dateRef;
    @FXML private TextField txtRefH;
    @FXML private TextField txtRefM;
    @FXML private TextField txtRefS;
    @FXML private TextField txtSample;
    @FXML private TextField txtTimestamp;
    @FXML private CheckBox chkResample;
    @FXML private HBox boxInfo;
    @FXML public  BorderPane brdPane;
    private SignalSource signal;
    private SignalInfoPanel sip;
    private static final Logger LOG = LoggerFactory.getLogger(SignalSetupController.class);
    /**
     * One template object is shared by the timestamp validator and the signal, so parsing and
     * checking always use the same template.
     */
    private final DateTimeParseTemplate dtpt = new DateTimeParseTemplate();
    private final Validator validator = new Validator();
    private Check timestampCheck;
    private Check hCheck;
    private Check mCheck;
    private Check sCheck;

    /**
     * Static, so it is created once and shared by every instance. The default is used until a
     * template first parses successfully.
     */
    private static final StringPreference lastTemplate =
            Application.getPreferenceManager().createPrivateStringPreference(
                    "signal.last.parse.template", "<YYYY><MM><DD>_<HH><mm><SS>");



    @FXML
    public void initialize() {
        //Disable the manual reference time entry
        //when the user chooses to enter a template for parsing
        //filename timestamps.
        boxRef.disableProperty().bind(chkTimestamp.selectedProperty());

        // Fixed offsets only, including half- and quarter-hour ones. ZoneId.of accepts each of
        // these strings as it stands.
        boxTZ.getItems().addAll(ZONE_OFFSETS);

        //Disable the target resample rate text field
        //when resampling is off
        txtSample.disableProperty().bind(chkResample.selectedProperty().not());

        //Adds the last used template to the txtTimestamp
        txtTimestamp.setText(lastTemplate.getValue());


        // The four checks are created once. updateRealTime then swaps which of them the validator
        // holds.
        timestampCheck =
                new Check()
                        .dependsOn("timestamp", txtTimestamp.textProperty())
                        .withMethod(new DateTimeParseTemplateValidator(dtpt))
                        .decorates(txtTimestamp)
                        .immediate();
        hCheck =
                new Check()
                .dependsOn("text", txtRefH.textProperty())
                .withMethod(new IntegerRangeValidator(0, 23))
                .decorates(txtRefH)
                .immediate();
        mCheck =
                new Check()
                        .dependsOn("text", txtRefM.textProperty())
                        .withMethod(new IntegerRangeValidator(0, 59))
                        .decorates(txtRefM)
                        .immediate();
        sCheck =
                new Check()
                        .dependsOn("text", txtRefS.textProperty())
                        .withMethod(new IntegerRangeValidator(0, 59))
                        .decorates(txtRefS)
                        .immediate();
        //Add checks that depend on the state of the checkbox
        //to the global validator.
        validator.add(timestampCheck);
        // Until the checkbox is first toggled, all four checks are registered. A time change then
        // needs a valid template as well as valid H, M and S.
        validator.add(hCheck);
        validator.add(mCheck);
        validator.add(sCheck);

        //Update the reference time when any of the time
        //text entry fields change.
        TimeChangeListener listener = new TimeChangeListener();
        // The same listener serves all three fields and also the zone box below.
        txtRefH.textProperty().addListener(listener);
        txtRefM.textProperty().addListener(listener);
        txtRefS.textProperty().addListener(listener);
        //In addition, update it when the timezone selection changes.
        boxTZ.getSelectionModel().selectedItemProperty().addListener(listener);

        //Only allow numeric data to be put into the hours,
        //minutes, and seconds timestamp text fields.
        TextFields.addIntegerFilters(txtRefH);
        TextFields.addIntegerFilters(txtRefM);
        TextFields.addIntegerFilters(txtRefS);

        //Switch between template parsing and manual entry
        //whenever the checkbox is toggled.
        chkTimestamp.selectedProperty().addListener(
                (ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) -> {
                    // Every toggle redoes the full update, including parsing file names when the
                    // box is checked.
                    updateRealTime();
        });

        sip = new SignalInfoPanel(signal);
        boxInfo.getChildren().add(sip);
        // During FXML loading this runs before setSignalSource, so the panel is built from the
        // field as it is then and starts empty. Later updateValues(signal) calls fill it.
        sip.updateValues(null);
    }

    public Validator getValidator() {
        return validator;
    }

    /**
     * Updates the SignalSource object and
     * the UI to reflect whether the user chose
     * to enter the parse strings for the date.
     */
    public void updateRealTime() {
        if (chkTimestamp.selectedProperty().get()) {
            //Registers the validation check for
            //the timestamp template parser
            validator.add(timestampCheck);
            validator.remove(hCheck);
            validator.remove(mCheck);
            validator.remove(sCheck);
            //Validate the inputs with this current
            //registered code.
            if (validator.validate()) {
                try {
                    // The template is set before the two signal calls, which read it from the
                    // shared object.
                    dtpt.setTemplate(txtTimestamp.getText());
                    signal.enablePadGaps(dtpt);
                    signal.setStartTimes(dtpt);
                    sip.updateValues(signal);

                    //Preference-storing goes here
                    lastTemplate.setValue(txtTimestamp.getText());
                    Application.getPreferenceManager().storePreference(lastTemplate);

                } catch (ParseException e) {
                    // Unchecking fires the selection listener. It re-enters this method on the
                    // manual branch and restores the field-based reference before the alert
                    // appears.
                    chkTimestamp.setSelected(false);
                    Alert alert = RavenAlert.error("Error parsing filenames with template.\n" +
                            e.getMessage(), null);
                    alert.setHeaderText("File name parse error");
                    alert.showAndWait();
                } //End try/catch
            } //End if validator.validate();
        } else { //checkbox unselected
            //Registers the validation checks for
            //the H, M, and S fields
            validator.remove(timestampCheck);
            validator.add(hCheck);
            validator.add(mCheck);
            validator.add(sCheck);
            // This call validates the fields for their decorations only. The reference is taken
            // from the fields whatever the outcome.
            validator.validate();
            signal.disablePadGaps();

            updateReferenceFromFields();

        } //End else
    } //End updateRealTime()

    /**
     * Causes the {@link SignalSource} object associated
     * with this controller's UI to update based on the
     * values entered into the date, time zone, H, M, and S
     * fields.
     */
    private void updateReferenceFromFields() {
        // Requires a date in dateRef and a zone selected in boxTZ.
        ZonedDateTime signalStartReference = getSignalStartReference();

        signal.setReferenceTime(signalStartReference.toInstant());
        sip.updateValues(signal);
    }

    public void setSignalSource(SignalSource signal) {
        this.signal = signal;
        final LocalDateTime time =
                this.signal.getReferenceTime().atZone(ZoneId.of("UTC")).toLocalDateTime();
        dateRef.setValue(time.toLocalDate());
        // Date and zone are set before the H, M and S texts. Each text change fires the time
        // listener, and the last one (seconds) computes from all the new values.
        boxTZ.getSelectionModel().select("Z");
        txtRefH.setText(String.valueOf(time.getHour()));
        txtRefM.setText(String.valueOf(time.getMinute()));
        txtRefS.setText(String.valueOf(time.getSecond()));
    }

    /**
     * Generates a {@link ZonedDateTime} representing the user's
     * initially entered signal start time.
     * @return  the signal start time reference.
     * @see ZonedDateTime
     */
    private ZonedDateTime getSignalStartReference() {
        LocalDateTime time = dateRef.getValue().atStartOfDay();
        ZoneId id = ZoneId.of(boxTZ.getSelectionModel().getSelectedItem());
        try {
            final int hours = Integer.parseInt(txtRefH.getText());
            final int minutes = Integer.parseInt(txtRefM.getText());
            final int seconds = Integer.parseInt(txtRefS.getText());
            // The plus calls run only after all three fields parse. If any field fails, the time
            // stays at midnight of the chosen date. Fields 8, 5 and 30 give 08:05:30 in the chosen
            // offset.
            time = time.plusHours(hours).plusMinutes(minutes).plusSeconds(seconds);
        } catch (NumberFormatException e) {
            LOG.error("Error setting reference time. " + e.getMessage());
        }
        return ZonedDateTime.of(time, id);
    }

    public SignalSource getSignalSource() {
        return signal;
    }

    /**
     * This listener causes the set reference time to
     * update based on the text entered into the H, M,
     * and S text fields.
     *
     * This class has no effect if any of the validators
     * for the H, M, or S field show errors.
     */
    class TimeChangeListener implements ChangeListener<String> {
        @Override
        public void changed(ObservableValue observable,
                            String oldValue,
                            String newValue) {
            // The reference moves only while every registered check passes.
            if (validator.validate()) updateReferenceFromFields();
        }
    }

    /**
     * "Z" is the zero offset. It is the entry that setSignalSource selects.
     */
    public static final String[] ZONE_OFFSETS =
            {"-12:00",
                    "-11:00",
                    "-10:00",
                    "-09:30",
                    "-09:00",
                    "-08:00",
                    "-07:00",
                    "-06:00",
                    "-05:00",
                    "-04:00",
                    "-03:00",
                    "-02:30",
                    "-02:00",
                    "-01:00",
                    "Z",
                    "+01:00",
                    "+02:00",
                    "+03:00",
                    "+04:00",
                    "+04:30",
                    "+05:00",
                    "+05:30",
                    "+05:45",
                    "+06:00",
                    "+06:30",
                    "+07:00",
                    "+08:00",
                    "+08:45",
                    "+09:00",
                    "+09:30",
                    "+10:00",
                    "+10:30",
                    "+11:00",
                    "+12:00",
                    "+12:45",
                    "+13:00",
                    "+14:00"};

    public static FXMLLoader getFxmlLoader() {
        // Absolute classpath path. Labels come from the raven-core bundle for the default locale.
        URL resource = SignalSetupController.class.getResource(
                "/edu/nornedor/raven/core/ui/SignalSetup.fxml");
        ResourceBundle bundle = ResourceBundle.getBundle("raven-core", Locale.getDefault());
        return new FXMLLoader(resource, bundle);
    }

    public BorderPane getBrdPane() { return brdPane; }

}
