/*
 * Shows a SignalSource's root path, file count, format, start time, durations, sample count,
 * sample rate and padding state as a vertical list of caption and value rows. The constructor
 * builds the rows once through line and fills them through updateValues. Callers rerun
 * updateValues whenever the source changes, and a null source or one without a signal format
 * resets every value to the placeholder. Caption text, including the true/false wording, comes
 * from the raven-core bundle.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.utils.ParseUtils;
import edu.nornedor.raven.core.utils.StringUtils;

import java.time.ZoneOffset;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.time.DurationFormatUtils;

/**
 * Holds textual information for a <code>SignalSource</code>.
 *
 */
public class SignalInfoPanel extends VBox {
    /**
     * Placeholder shown for any value that is unknown.
     */
    private static final String BLANK = "--";

    /**
     * The value labels are created once. updateValues only changes their text, so the rows built
     * by the constructor stay valid.
     */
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

    private final ResourceBundle resourceBundle =
            Application.getLanguageManager().getResourceBundle("raven-core");

    /**
     * Adds the rows in their fixed display order, then fills them from the given source, which may
     * be null.
     */
    public SignalInfoPanel(SignalSource signalSource) {
        this.setSpacing(0);
        this.setPadding(new Insets(5.0));

        Label pathLabel = new Label(resourceBundle.getString("root.path") + ": ");
        HBox pathBox = SignalInfoPanel.line(pathLabel, path);
        getChildren().add(pathBox);
        // Long paths wrap onto more lines, while the caption keeps its preferred width so wrapping
        // never squeezes it.
        path.setWrapText(true);
        pathLabel.setMinWidth(Region.USE_PREF_SIZE);

        Label numLabel = new Label(resourceBundle.getString("number.of.files") + ": ");
        HBox numBox = SignalInfoPanel.line(numLabel, num);
        getChildren().add(numBox);

        Label typeLabel = new Label(resourceBundle.getString("type") + ": ");
        HBox typeBox = SignalInfoPanel.line(typeLabel, audioType);
        getChildren().add(typeBox);

        Label encodingLabel = new Label(resourceBundle.getString("encoding") + ": ");
        HBox encodingBox = SignalInfoPanel.line(encodingLabel, encoding);
        getChildren().add(encodingBox);

        Label channelsLabel = new Label(resourceBundle.getString("channels") + ": ");
        HBox channelsHBox = SignalInfoPanel.line(channelsLabel, channels);
        getChildren().add(channelsHBox);

        Label startLabel = new Label(resourceBundle.getString("signal.start.time") + ": ");
        HBox startBox = SignalInfoPanel.line(startLabel, start);
        getChildren().add(startBox);

        Label durRawLabel = new Label(resourceBundle.getString("duration.of.raw.audio") + ": ");
        HBox durRawBox = SignalInfoPanel.line(durRawLabel, durRaw);
        getChildren().add(durRawBox);

        Label durExpLabel = new Label(resourceBundle.getString("duration.with.padding") + ": ");
        HBox durExpBox = SignalInfoPanel.line(durExpLabel, durExp);
        getChildren().add(durExpBox);

        Label sampRawLabel = new Label(resourceBundle.getString("sample.count") + ": ");
        HBox sampRawHBox = SignalInfoPanel.line(sampRawLabel, sampRaw);
        getChildren().add(sampRawHBox);


        Label sampleRateLabel = new Label(resourceBundle.getString("sample.rate") + ": ");
        HBox rateBox = SignalInfoPanel.line(sampleRateLabel, sampleRate);
        getChildren().add(rateBox);

        Label padGapLabel = new Label(resourceBundle.getString("pad.gap") + ": ");
        HBox padGapBox = SignalInfoPanel.line(padGapLabel, padGap);
        getChildren().add(padGapBox);

        updateValues(signalSource);
    }

    public void updateValues(final SignalSource signalSource) {
        if (signalSource == null || signalSource.getSignalFormat() == null) {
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
        } else {
            // A source with a format but no root path still shows the placeholder for its path.
            path.setText(signalSource.getRootPath() != null
                    ? signalSource.getRootPath().toString() : BLANK);
            num.setText(String.valueOf(signalSource.getFileList().size()));
            audioType.setText(signalSource.getSignalFormat().getType());
            channels.setText(String.valueOf(signalSource.getSignalFormat().getNumChannels()));
            encoding.setText(signalSource.getSignalFormat().getEncoding());

            // The reference time is read at UTC, formatted with RAVEN_FORMAT, and any Z in the
            // result becomes "UTC".
            start.setText(ParseUtils.RAVEN_FORMAT.format(signalSource.getReferenceTime()
                                                  .atOffset(ZoneOffset.UTC)
                                                  .toZonedDateTime()).replace("Z", "UTC"));
            // With leading zero units suppressed and trailing ones kept, 90,000 ms reads "1 minute
            // 30 seconds" and 60,000 ms reads "1 minute 0 seconds".
            durRaw.setText(DurationFormatUtils.formatDurationWords(signalSource.getDurationRaw()
                                                                           .toMillis(), true,
                    false));
            durExp.setText(DurationFormatUtils.formatDurationWords(signalSource.getDurationComposite()
                                                                           .toMillis(),
                    true, false));
            sampleRate.setText(String.valueOf(signalSource.getSignalFormat().getSampleRate()));

            // With padding on, the sample count is the span of the padded extent. Otherwise it is
            // the raw extent's span. Both are formatted with COMMAS.
            if (signalSource.isPadGaps()) {
                padGap.setText(resourceBundle.getString("true"));
                sampRaw.setText(StringUtils.COMMAS.format(signalSource.getExtentComposite()
                                                                  .getSpan()));
            } else {
                padGap.setText(resourceBundle.getString("false"));
                sampRaw.setText(StringUtils.COMMAS.format(signalSource.getExtentRaw().getSpan()));
            }
        }
    }


    /**
     * Utility method to create an HBox of label + information for the info panel
     *
     * @param label the label part fixed at local left of HBox
     * @param text  changeable label field
     *
     * @return an HBox for info panel
     */
    public static HBox line(Label label, Label text) {
        // The row does not take focus and places the caption before the value, 10 px apart.
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.TOP_LEFT);
        hBox.setFocusTraversable(false);
        hBox.setSpacing(10.0);
        hBox.setPadding(new Insets(2.0));
        hBox.getChildren().addAll(label, text);
        return hBox;
    }
}
