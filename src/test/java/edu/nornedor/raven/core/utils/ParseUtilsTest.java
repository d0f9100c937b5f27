/*
 * Checks that ParseUtils reads an instant from file names in several layouts and zones, gives null
 * when no valid time fits, and turns a nanosecond axis offset into an instant.
 */
package edu.nornedor.raven.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class ParseUtilsTest {

    private static final Instant T = Instant.parse("2020-01-31T12:30:00Z");

    private static Instant parse(String name) {
        return ParseUtils.getInstantFromFilename(Path.of("data", name));
    }

    @Test
    void readsTheRecordingTimeFromTheFileName() {
        assertEquals(T, parse("PROJ_S1_20200131_123000Z.wav"));
        assertEquals(T, parse("20200131_123000.WAV"));
        // 07:30 at -0500 is 12:30 UTC; a name with no zone, as above, is read as UTC.
        assertEquals(T, parse("S1_20200131_073000-0500.flac"));
        assertEquals(T, parse("5678.200131123000.wav"));
    }

    @Test
    void fileNameWithoutAValidTimeGivesNull() {
        assertNull(parse("recording.wav"));
        assertNull(parse("20201331_123000.wav"));
        // An extra leading digit prevents a match.
        assertNull(parse("120200131_123000.wav"));
    }

    @Test
    void axisOffsetIsNanosecondsFromTheReference() {
        // 1_500_000_000 ns is 1500 ms.
        assertEquals(T.plusMillis(1500), ParseUtils.convertToInstant(T, 1_500_000_000L));
    }
}
