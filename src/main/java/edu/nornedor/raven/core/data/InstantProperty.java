package edu.nornedor.raven.core.data;

import java.time.Instant;

import javafx.beans.property.SimpleObjectProperty;

/**
 * Property holding an {@link Instant}, e.g. the begin time of a table row as a date and time.
 */
public class InstantProperty extends SimpleObjectProperty<Instant> {
}
