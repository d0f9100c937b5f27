package edu.nornedor.raven.core.data;

import edu.nornedor.raven.core.audio.SignalSource;

import javafx.beans.property.SimpleObjectProperty;

/**
 * Observable holder of the signal source that a view, a cache or a player works on.
 */
public class SignalSourceProperty extends SimpleObjectProperty<SignalSource> {

    /**
     * The value is null until a signal source is set.
     */
    public SignalSourceProperty() {
        super();
    }
}
