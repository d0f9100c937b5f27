package edu.nornedor.raven.core.data;

import edu.nornedor.raven.core.comp.DataModel;
import edu.nornedor.raven.core.utils.FftUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Holds calibrations used for gram and ltsa data. There is both a fixedOffset, which is an offset applied
 * regardless of frequency, and an offsets map, which for a given frequency f gives an offset that will linearly
 * interpolate between the nearest elements in the map.
 */
public class SpectrumCalibration extends DataModel implements Serializable {

    public static final String EXT = ".ravencalibration";

    /**
     * Keys are frequencies and values are offsets in dB. Keeping them sorted lets the key list be
     * binary searched.
     */
    private final SortedMap<Float, Float> offsets;

    /**
     * getValueAt does not include this offset.
     */
    private float fixedOffset = 0.f;

    /**
     * Create a default, empty offsets map
     */
    public SpectrumCalibration() {
        super(SpectrumCalibration.class);
        this.offsets = new TreeMap<>();
    }

    /**
     * Returns the number of elements in the probe line
     *
     * @return the number of elements in the probe line
     */
    public int getSize() {
        return offsets.size();
    }

    /**
     *
     * @param freq the frequency to return a value for
     * @return The value corresponding to {@code freq}, interpolating based off the nearest values
     */
    public float getValueAt(float freq) {
        List<Float> list = offsets.keySet().stream().toList();
        if(list.isEmpty()) return 0;
        int idx = Collections.binarySearch(list, freq);
        if(idx >= 0) return offsets.get(freq);
        // Outside the calibrated frequency range, return 0
        int below = -idx-2;
        int above = -idx-1;

        if(below < 0 || below >= list.size() || above >= list.size()) return 0;
        Float belowFreq = list.get(below);
        Float aboveFreq = list.get(above);
        Float y1 = offsets.get(belowFreq);
        Float y2 = offsets.get(aboveFreq);
        // Interpolation is done in the linear domain, then converted back to dB.
        float y1p = FftUtils.convertDbToLinear(y1, 1.0);
        float y2p = FftUtils.convertDbToLinear(y2, 1.0);
        float val = y1p + ((y2p - y1p)/(aboveFreq - belowFreq)) * (freq - belowFreq);
        return FftUtils.convertLinearToDb(val, 1.0);
    }
    
    public float getMin() {
    	// An empty map yields 0.
    	Optional<Float> min = offsets.values().stream().min(Float::compare);
    	if(min.isPresent()) return min.get();
    	return 0;
    }
    
    public float getMax() {
    	Optional<Float> max = offsets.values().stream().max(Float::compare);
    	if(max.isPresent()) return max.get();
    	return 0;
    }

	/**
	 * This returns the live map, so edits change getValueAt results.
	 */
	public SortedMap<Float, Float> getOffsets() {
		return offsets;
	}

	public float getFixedOffset() {
		return fixedOffset;
	}

	public void setFixedOffset(float fixedOffset) {
		this.fixedOffset = fixedOffset;
	}


    
}
