/*
 * Holds a spectrogram parameter set and a samples-selected flag as a preset; both start unset, so
 * getGramParameters returns null until a setter runs.
 */
package edu.nornedor.raven.core.gram;

import edu.nornedor.ornith.raven.preset.Preset;

/**
 * Represents a preset for storing spectrogram parameters.
 */
public class GramParamsPreset extends Preset {
    /**
     * The spectrogram parameters.
     */
    private GramParameters gramParameters;

    /**
     * True if samples are selected.
     */
    private boolean isSamplesSelected;

    /**
     * Registers the preset with a new GramParamsPresetType and a fixed display name.
     */
    public GramParamsPreset() {
        super(new GramParamsPresetType(), "Raven Spectrogram Parameters Preset");
    }

    public GramParameters getGramParameters() {
        return gramParameters;
    }

    public void setGramParameters(GramParameters gramParameters) {
        this.gramParameters = gramParameters;
    }

    public boolean isSamplesSelected() {
        return isSamplesSelected;
    }

    public void setSamplesSelected(boolean samplesSelected) {
        isSamplesSelected = samplesSelected;
    }

}
