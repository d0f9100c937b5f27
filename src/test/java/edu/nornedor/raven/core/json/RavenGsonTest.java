package edu.nornedor.raven.core.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import edu.nornedor.raven.core.audio.RavenAudioFileFormat;
import edu.nornedor.raven.core.audio.SignalFile;
import edu.nornedor.raven.core.audio.SignalSource;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RavenGsonTest {

    @Test
    void savedSignalLoadsBackEqual(@TempDir Path dir) throws Exception {
        RavenAudioFileFormat format = new RavenAudioFileFormat();
        format.setType("wav");
        format.setEncoding("Signed Integer PCM");
        format.setNumChannels(2);
        format.setSampleRate(48000f);
        format.setSampleSizeInBits(16);
        format.setSampleLength(72000);
        format.setDuration(Duration.ofMillis(1500));
        SignalSource signal = new SignalSource(null, true);
        signal.addSignalFile(new SignalFile(dir.resolve("a_20200131_123000Z.wav"), format,
                Instant.parse("2020-01-31T12:30:00.123456789Z"), Duration.ofSeconds(2)));
        signal.addSignalFile(new SignalFile(dir.resolve("a_20200131_123002Z.wav"), format,
                Instant.parse("2020-01-31T12:30:02Z"), null));
        signal.setZoneId(ZoneId.of("America/New_York"));
        Path file = dir.resolve("test" + SignalSource.EXT);

        signal.save(file);

        assertEquals(signal, SignalSource.load(file));
    }

    @Test
    void registeredTypesRoundTrip() {
        Gson gson = RavenGson.getGson();
        assertEquals("^a(\\d+)_.*$",
                gson.fromJson(gson.toJson(Pattern.compile("^a(\\d+)_.*$")), Pattern.class).pattern());
        Runtime.Version version = Runtime.Version.parse("1.2.3");
        assertEquals(version, gson.fromJson(gson.toJson(version), Runtime.Version.class));
        AudioFormat audio = new AudioFormat(44100f, 24, 2, true, true);
        AudioFormat loaded = gson.fromJson(gson.toJson(audio), AudioFormat.class);
        assertEquals(audio.toString(), loaded.toString());
        assertEquals(ZoneId.of("+05:30"), gson.fromJson(gson.toJson(ZoneId.of("+05:30")), ZoneId.class));
    }
}
