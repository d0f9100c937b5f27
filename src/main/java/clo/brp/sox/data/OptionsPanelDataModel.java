/*
 * Holds the conversion settings of the options panel as JavaFX properties, which
 * SoxTaskConfiguration turns into SoX arguments and effects for each file. Each setting has a
 * getter for its current value and a property accessor for binding or listening;
 * RavenCompassDataModel listens to the sample-rate pair to refresh the rename example.
 */
package clo.brp.sox.data;

import edu.nornedor.raven.core.comp.DataModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * A model for all the settings in the OptionsPanel.
 */
public class OptionsPanelDataModel extends DataModel {
    private final IntegerProperty threads;
    /**
     * Only read when the output format is WAV, where it selects the WAVPCM file type.
     */
    private final BooleanProperty wavpcm;
    /**
     * Only takes effect for inputs with more than one channel: each run then gets a two-digit
     * suffix such as _CH02 and a remix effect that keeps that channel.
     */
    private final BooleanProperty splitChannels;
    private final BooleanProperty preserveFolders;
    /**
     * Appended directly after -C only when the output format is FLAC, so a value of 8 becomes the
     * argument -C8.
     */
    private final IntegerProperty flacCompression;
    private final BooleanProperty changeSampleRate;
    /**
     * Kept as text; RavenCompassDataModel parses it as an integer and uses 0 when that fails,
     * while SoxTaskConfiguration passes the text to the rate effect unchanged.
     */
    private final StringProperty sampleRate;
    private final BooleanProperty changeBits;
    private final IntegerProperty bits;
    private final BooleanProperty skipFiles;
    private final StringProperty skipSize;
    private final BooleanProperty changeGain;
    /**
     * Passed as text to the gain effect when changeGain is true.
     */
    private final StringProperty gainValue;
    /**
     * Matched exactly against "Very High" (rate -v) and "High" (rate -h); any other text,
     * including the empty default, adds no rate effect even when changeSampleRate is set.
     */
    private final StringProperty quality;

    /**
     * Create a model with default settings
     */
    public OptionsPanelDataModel() {
        super(OptionsPanelDataModel.class);
        this.threads = new SimpleIntegerProperty();
        this.wavpcm = new SimpleBooleanProperty();
        this.splitChannels = new SimpleBooleanProperty();
        this.preserveFolders = new SimpleBooleanProperty();
        this.flacCompression = new SimpleIntegerProperty();
        this.changeSampleRate = new SimpleBooleanProperty();
        // Unlike the later string properties this starts as null, so parsing it in
        // RavenCompassDataModel fails and the example label gets a rate of 0.
        this.sampleRate = new SimpleStringProperty();
        this.changeBits = new SimpleBooleanProperty();
        this.bits = new SimpleIntegerProperty();
        this.skipFiles = new SimpleBooleanProperty(false);
        this.skipSize = new SimpleStringProperty("");
        this.changeGain = new SimpleBooleanProperty(false);
        this.gainValue = new SimpleStringProperty("");
        this.quality = new SimpleStringProperty("");
    }

    public final Integer getThreads() {
        return threads.getValue();
    }

    public final IntegerProperty threadsProperty() {
        return threads;
    }

    public final Boolean isWavpcm() {
        return wavpcm.getValue();
    }

    public final BooleanProperty wavpcmProperty() {
        return wavpcm;
    }

    public final Boolean isSplitChannels() {
        return splitChannels.getValue();
    }

    public final BooleanProperty splitChannelsProperty() {
        return splitChannels;
    }

    public final Boolean isPreserveFolders() {
        return preserveFolders.getValue();
    }

    public final BooleanProperty preserveFoldersProperty() {
        return preserveFolders;
    }

    public final Integer getFlacCompression() {
        return flacCompression.getValue();
    }

    public final IntegerProperty flacCompressionProperty() {
        return flacCompression;
    }

    public final Boolean isChangeSampleRate() {
        return changeSampleRate.getValue();
    }

    public final BooleanProperty changeSampleRateProperty() {
        return changeSampleRate;
    }

    public final String getSampleRate() {
        return sampleRate.getValue();
    }

    public final StringProperty sampleRateProperty() {
        return sampleRate;
    }

    public final Boolean isChangeBits() {
        return changeBits.getValue();
    }

    public final BooleanProperty changeBitsProperty() {
        return changeBits;
    }

    public final Integer getBits() {
        return bits.getValue();
    }
    public final IntegerProperty bitsProperty() {
        return bits;
    }

    public Boolean isSkipFiles() {
      return skipFiles.getValue();
    }

    public BooleanProperty skipFilesProperty() {
      return skipFiles;
    }

    public String getSkipSize() {
      return skipSize.getValue();
    }

    public StringProperty skipSizeProperty() {
      return skipSize;
    }

    public Boolean isChangeGain() {
      return changeGain.getValue();
    }

    public BooleanProperty changeGainProperty() {
      return changeGain;
    }

    public String getGainValue() {
      return gainValue.getValue();
    }

    public StringProperty gainValueProperty() {
      return gainValue;
    }

    public String getQuality() {
        return quality.getValue();
    }

    public StringProperty qualityProperty() {
        return quality;
    }
}
