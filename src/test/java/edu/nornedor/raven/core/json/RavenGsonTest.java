/*
 * Round-trips a Pattern, a Runtime.Version, an AudioFormat and a ZoneId through the Gson from
 * RavenGson. Each object must come back as it went in. Pattern and AudioFormat do not override
 * equals, so they are compared by pattern() and toString(). The other two are compared directly.
 */
package edu.nornedor.raven.core.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.time.ZoneId;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class RavenGsonTest {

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
