/*
 * Describes one audio file: its path, format, start time and two durations. The raw duration comes
 * from the sample count; the expected one defaults to it but may be given or changed later.
 * getSamplesExpected turns the expected duration back into a sample count.
 */
package edu.nornedor.raven.core.audio;

import java.io.Serializable;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Setter;

/**
 * Not thread-safe!
 */
@Data
public class SignalFile implements Serializable {
    private Path filePath;
    @Setter(AccessLevel.NONE)
    private RavenAudioFileFormat fileFormat;
    private Instant startTime;
    private ZoneId zoneId;
    private final Duration durationRaw;
    private Duration durationExpected;
    private final long samplesRaw;

    public SignalFile(Path filePath,
                      RavenAudioFileFormat fileFormat,
                      Instant trueStartTime,
                      Duration trueDuration) {
        this.filePath = filePath.normalize();
        this.fileFormat = fileFormat;
        this.startTime = trueStartTime;
        float sampleRate = fileFormat.getSampleRate();
        // Example: 110250 samples at 44100 Hz give 2.5, split into 2 seconds and 500000000 nanos.
        double raw = ((double) fileFormat.getSampleLength())/sampleRate;
        double rawInt = Math.floor(raw);
        long seconds = (long)rawInt;
        long nanos = (long)((raw-rawInt)*1e9);
        durationRaw = Duration.ofSeconds(seconds, nanos);
        if(trueDuration == null){
            durationExpected = durationRaw;
        } else {
            durationExpected = trueDuration;
        }
        samplesRaw = fileFormat.getSampleLength();
    }

    /**
     * Sets the expected duration to the value supplied.
     * Requires that this instance is not shared among multiple readers.
     * @param duration the new expected duration
     */
    protected void setDurationExpected(Duration duration) {
        durationExpected = duration;
    }

    public long getSamplesExpected() {
        // Equal durations return the stored count exactly, avoiding rounding; otherwise the count
        // is floored, for example 3 seconds at 44100 Hz gives 132300.
        if(durationExpected.compareTo(durationRaw)==0) return samplesRaw;
        return (long) Math.floor((durationExpected.toSeconds()+durationExpected.toNanosPart()*(1.0e-9))*fileFormat.getSampleRate());
    }
}
