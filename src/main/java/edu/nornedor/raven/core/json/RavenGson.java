/*
 * Builds Gson instances that write pretty-printed JSON, allow NaN and infinities, and use custom
 * adapters for audio formats, time values, patterns, colours, zones, paths and runtime versions.
 * Both accessors wrap the shared builder with fx-gson support for JavaFX properties and its
 * extras.
 */
package edu.nornedor.raven.core.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.regex.Pattern;

import javafx.scene.paint.Color;

import javax.sound.sampled.AudioFormat;

import org.hildan.fxgson.FxGsonBuilder;

public class RavenGson {

    /**
     * The hierarchy adapters for ZoneId and Path also cover their concrete subclasses, such as
     * ZoneOffset or a platform Path class, which a plain type adapter would miss.
     */
    private static final GsonBuilder builder = new GsonBuilder()
            .setPrettyPrinting()
            .serializeSpecialFloatingPointValues()
            .registerTypeAdapter(AudioFormat.class, new AudioFormatTypeAdapter())
            .registerTypeAdapter(Instant.class, new InstantTypeAdapter())
            .registerTypeAdapter(Duration.class, new DurationTypeAdapter())
            .registerTypeAdapter(Pattern.class, new PatternTypeAdapter())
            .registerTypeAdapter(Color.class, new ColorTypeAdapter())
            .registerTypeHierarchyAdapter(ZoneId.class, new ZoneIdTypeAdapter())
            .registerTypeHierarchyAdapter(Path.class, new PathTypeAdapter())
            .registerTypeAdapter(Runtime.Version.class, new RuntimeVersionTypeAdapter());

    public static Gson getGson() {
        return new FxGsonBuilder(builder).withExtras().builder().create();
    }

    /**
     * Returns a builder so callers can register further adapters before creating their own Gson.
     */
    public static GsonBuilder getBuilder() {
        return new FxGsonBuilder(builder).withExtras().builder();
    }
}
