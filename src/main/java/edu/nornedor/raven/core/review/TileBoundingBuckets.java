package edu.nornedor.raven.core.review;

import edu.nornedor.raven.core.table.EventTableEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the events of a table into buckets of similar frequency range and keeps the average duration and
 * frequency range of each bucket, so that the Review Gallery can show events of one bucket at one scale.
 */
public class TileBoundingBuckets {
    private static final int NUM_BUCKETS = 10;

    /** The extents a tile shows: duration in nanoseconds, frequency range in Hz. */
    public static class TileBounds {
        public double duration;
        public double freqRange;
        int count;
    }

    private List<EventTableEntry> tableEntries = new ArrayList<>();
    private final List<TileBounds> buckets = new ArrayList<>();
    private double minRange;
    private double bucketWidth;

    public void setTableEntries(List<EventTableEntry> entries) {
        tableEntries = entries;
    }

    public void buildAverageBounds() {
        buckets.clear();
        // A null or empty table leaves no buckets, so every lookup returns null.
        if (tableEntries == null || tableEntries.isEmpty()) return;
        minRange = tableEntries.stream().mapToDouble(e -> range(e)).min().orElse(0);
        double maxRange = tableEntries.stream().mapToDouble(e -> range(e)).max().orElse(0);
        // The floor on the width keeps the division in bucketIndex finite when every range is
        // equal. In that case every entry lands in bucket 0.
        bucketWidth = Math.max((maxRange - minRange) / NUM_BUCKETS, 1e-9);
        for (int i = 0; i < NUM_BUCKETS; ++i) buckets.add(new TileBounds());
        for (EventTableEntry e : tableEntries) {
            TileBounds b = buckets.get(bucketIndex(range(e)));
            b.duration += e.getDefinition().getMaxTime() - e.getDefinition().getMinTime();
            b.freqRange += range(e);
            b.count++;
        }
        // Only filled buckets are averaged. Empty ones keep count 0 and are reported as null by
        // getFrequencyBucketBounds.
        for (TileBounds b : buckets) {
            if (b.count > 0) {
                b.duration /= b.count;
                b.freqRange /= b.count;
            }
        }
    }

    /** @return the average bounds of the bucket the given frequency range falls in, or null if none */
    public TileBounds getFrequencyBucketBounds(double frequencyRange) {
        if (buckets.isEmpty()) return null;
        TileBounds b = buckets.get(bucketIndex(frequencyRange));
        return b.count > 0 ? b : null;
    }

    private int bucketIndex(double range) {
        // Clamps to [0, NUM_BUCKETS-1]. With ranges 100 to 1100 Hz the width is 100, so 350 Hz
        // maps to index 2, and the maximum, 1100 Hz, computes to 10 and is clamped into bucket 9.
        return Math.max(0, Math.min(NUM_BUCKETS - 1, (int) ((range - minRange) / bucketWidth)));
    }

    private static double range(EventTableEntry e) {
        return e.getDefinition().getMaxFreq() - e.getDefinition().getMinFreq();
    }
}
