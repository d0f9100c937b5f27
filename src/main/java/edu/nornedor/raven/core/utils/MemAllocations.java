package edu.nornedor.raven.core.utils;

/**
 * The memory (in bytes) that each data cache may fill, as a share of the maximum heap size.
 * Together the caches take half of the heap; the rest is left to the application.
 */
public final class MemAllocations {

    /**
     * Read once, when the class loads. The shares add up to half: with a 4 GiB heap they are 512
     * MiB, 1 GiB and 512 MiB.
     */
    private static final long MAX_HEAP = Runtime.getRuntime().maxMemory();

    /** Decoded audio samples (WaveDataCache). */
    public static final long MEM_WAVE_CACHE = MAX_HEAP / 8;

    /** Spectrogram frames (GramDataCache). */
    public static final long MEM_GRAM_CACHE = MAX_HEAP / 4;

    /** LTSA frames (LtsaDataCache). */
    public static final long MEM_LTSA_CACHE = MAX_HEAP / 8;

    private MemAllocations() {
    }
}
