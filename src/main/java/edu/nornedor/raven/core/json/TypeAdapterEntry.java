package edu.nornedor.raven.core.json;

/**
 * A type adapter that an application adds to the ones that {@link RavenGson} registers: the type and its adapter
 * (a TypeAdapter, JsonSerializer or JsonDeserializer, as GsonBuilder.registerTypeAdapter takes).
 *
 * @param <T> the adapted type
 */
public record TypeAdapterEntry<T>(Class<T> type, Object adapter) {
}
