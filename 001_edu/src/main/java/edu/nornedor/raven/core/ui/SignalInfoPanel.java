/*
 * Shows a read-only summary of an audio signal source as a vertical stack of title/value rows. The
 * constructor builds eleven rows, each pairing a localized title label with a value label held in
 * a field, then fills them through updateValues. Later calls to updateValues rewrite the same
 * labels in place, so the panel can show a different source without being rebuilt. A null source
 * resets every value to the placeholder.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.utils.ParseUtils;

import java.time.ZoneOffset;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class SignalInfoPanel extends VBox {

    /**
     * Placeholder shown in every value label before data arrives and whenever updateValues gets a
     * null source.
     */
    private static final String BLANK = "--";

    private final Label num = new Label(BLANK);
    private final Label path = new Label(BLANK);
    private final Label start = new Label(BLANK);

    private final Label durExp = new Label(BLANK);
    private final Label durRaw = new Label(BLANK);
    private final Label sampRaw = new Label(BLANK);
    private final Label sampleRate = new Label(BLANK);
    private final Label audioType = new Label(BLANK);
    private final Label channels = new Label(BLANK);
    private final Label encoding = new Label(BLANK);
    private final Label padGap = new Label(BLANK);

    /**
     * Kept as a field because updateValues also needs it for the localized true/false text.
     */
    private final ResourceBundle resourceBundle;

    public SignalInfoPanel(SignalSource source) {
        // Every title and the pad-gap true/false text come from this bundle, so each key used here
        // must exist in it or getString throws MissingResourceException.
        resourceBundle = Application.getLanguageManager().getResourceBundle("raven-core");
        setSpacing(0);
        setPadding(new Insets(5));

        // Rows are added in display order, top to bottom, which differs from the order the fields
        // are declared.
        Label pathTitle = new Label(resourceBundle.getString("root.path") + ": ");
        HBox hboxPath = line(pathTitle, path);
        getChildren().add(hboxPath);

        Label numTitle = new Label(resourceBundle.getString("number.of.files") + ": ");
        HBox hboxNum = line(numTitle, num);
        getChildren().add(hboxNum);

        Label typeTitle = new Label(resourceBundle.getString("type") + ": ");
        HBox hboxType = line(typeTitle, audioType);
        getChildren().add(hboxType);

        Label encodingTitle = new Label(resourceBundle.getString("encoding") + ": ");
        HBox hboxEncoding = line(encodingTitle, encoding);
        getChildren().add(hboxEncoding);

        Label channelsTitle = new Label(resourceBundle.getString("channels") + ": ");
        HBox hboxChannels = line(channelsTitle, channels);
        getChildren().add(hboxChannels);

        Label startTitle = new Label(resourceBundle.getString("signal.start.time") + ": ");
        HBox hboxStart = line(startTitle, start);
        getChildren().add(hboxStart);

        Label durRawTitle = new Label(resourceBundle.getString("duration.of.raw.audio") + ": ");
        HBox hboxDurRaw = line(durRawTitle, durRaw);
        getChildren().add(hboxDurRaw);

        Label durExpTitle = new Label(resourceBundle.getString("duration.with.padding") + ": ");
        HBox hboxDurExp = line(durExpTitle, durExp);
        getChildren().add(hboxDurExp);

        Label sampleRawTitle = new Label(resourceBundle.getString("sample.count") + ": ");
        HBox hboxSampRaw = line(sampleRawTitle, sampRaw);
        getChildren().add(hboxSampRaw);

        Label sampRateTitle = new Label(resourceBundle.getString("sample.rate") + ": ");
        HBox hboxSampRate = line(sampRateTitle, sampleRate);
        getChildren().add(hboxSampRate);

        Label padGapTitle = new Label(resourceBundle.getString("pad.gap") + ": ");
        HBox hboxPadGap = line(padGapTitle, padGap);
        getChildren().add(hboxPadGap);

        // Fills the values once all rows exist; a null source leaves every row at the placeholder.
        updateValues(source);
    }

    public void updateValues(SignalSource source) {
        if (source != null) {
            // A null root path shows the placeholder rather than the text "null".
            if (source.getRootPath() != null) path.setText(source.getRootPath().toString());
            else path.setText(BLANK);
            // Shows the size of the source's file list, so three files give "3".
            num.setText(String.valueOf(source.getFileList().size()));
            audioType.setText(source.getSignalFormat().getType());
            channels.setText(String.valueOf(source.getSignalFormat().getNumChannels()));
            encoding.setText(source.getSignalFormat().getEncoding());
            // The reference time is placed at UTC before the shared RAVEN_FORMAT formatter renders
            // it, so the shown time does not depend on the local zone.
            start.setText(ParseUtils.RAVEN_FORMAT.format(
                    source.getReferenceTime().atOffset(ZoneOffset.UTC).toZonedDateTime()));
            // Written in words with leading zero units dropped and trailing ones kept: 90,500 ms
            // gives "1 minute 30 seconds", and 60,000 ms gives "1 minute 0 seconds".
            durRaw.setText(DurationFormatUtils.formatDurationWords(
                    source.getDurationRaw().toMillis(), true, false));
            durExp.setText(DurationFormatUtils.formatDurationWords(
                    source.getDurationComposite().toMillis(), true, false));
            // Sample count is the span of the raw extent.
            sampRaw.setText(String.valueOf(source.getExtentRaw().getSpan()));
            sampleRate.setText(String.valueOf(source.getSignalFormat().getSampleRate()));
            // The flag is shown as localized text from the bundle rather than Boolean.toString.
            if (source.isPadGaps())
                padGap.setText(resourceBundle.getString("true"));
            else
                padGap.setText(resourceBundle.getString("false"));

        } else {
            // Every value goes back to the placeholder so no value from an earlier source stays
            // visible.
            path.setText(BLANK);
            num.setText(BLANK);
            audioType.setText(BLANK);
            channels.setText(BLANK);
            encoding.setText(BLANK);
            start.setText(BLANK);
            durRaw.setText(BLANK);
            durExp.setText(BLANK);
            sampRaw.setText(BLANK);
            sampleRate.setText(BLANK);
            padGap.setText(BLANK);
        }
    }

    /**
     * Builds one row with the title first and the value after it, vertically centered at the left,
     * 10 px apart with 2 px padding; it is static and needs no panel instance.
     */
    public static HBox line(Label title, Label data) {
        HBox hbox = new HBox();
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setFocusTraversable(false);
        hbox.setSpacing(10);
        hbox.setPadding(new Insets(2));
        hbox.getChildren().addAll(title, data);
        return hbox;
    }

}
