package edu.nornedor.raven.core.data;

import java.time.ZoneId;

import javafx.beans.property.SimpleObjectProperty;

/**
 * A property holding a time zone (e.g. bound to a calendar view's zone id).
 */
public class ZoneIdProperty extends SimpleObjectProperty<ZoneId> {
}
