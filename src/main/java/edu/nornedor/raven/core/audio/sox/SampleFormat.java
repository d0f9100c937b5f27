package edu.nornedor.raven.core.audio.sox;

/**
 * Sample format of the raw stream that SoX writes to its output pipe.
 * {@link #toString()} gives the SoX file type passed after {@code -t}.
 */
public enum SampleFormat {
    /**
     * Each constant carries its SoX file type name, which toString returns unchanged.
     */
    FLOAT_32("f32"),
    SIGNED_32("s32"),
    SIGNED_16("s16"),
    SIGNED_24("s24");

    private final String soxType;

    SampleFormat(String soxType) {
        this.soxType = soxType;
    }

    @Override
    public String toString() {
        return soxType;
    }
}
