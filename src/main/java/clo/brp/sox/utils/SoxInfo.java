package clo.brp.sox.utils;

import java.time.Duration;

/**
 * Just a record for holding the output data from the soxi command.
 * @param channels from the Channels: field.
 * @param sampleRate from the Sample Rate: field.
 * @param precision from the Precision: field.
 * @param duration computed from the sample count and sample rate.
 * @param numSamples from the Duration: field.
 * @param size from the File Size: field.
 * @param encoding from the Sample Encoding: field.
 */
public record SoxInfo(
        int channels,
        double sampleRate,
        String precision,
        Duration duration,
        long numSamples,
        String size,
        String encoding) {

    @Override
    public String toString() {
        var sb = new StringBuilder();
        // No newline follows the duration because getDurationString supplies one.
        sb.append("Channels: ").append(channels).append("\n")
                .append("Sample Rate: ").append(sampleRate).append(" Hz \n")
                .append("Duration: ").append(getDurationString())
                .append("Length: ").append(numSamples).append(" samples\n");
        return sb.toString();
    }

    /**
     * @return The value in Duration converted to zero padded Hours / Minutes / Seconds format.
     */
    public String getDurationString() {
        // Hours use toHoursPart, so they wrap within 0-23 and whole days are dropped. 3725.5 s
        // gives "01:02:05.500". The string ends in a newline.
        return String.format("%02d:%02d:%02d.%03d\n",
                duration.toHoursPart(),
                duration.toMinutesPart(),
                duration.toSecondsPart(),
                duration.toMillisPart());
    }

}
