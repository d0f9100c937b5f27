package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.data.SignalSourceProperty;

/**
 * Base of the classes that hold a signal source in an observable property.
 */
public abstract class SignalPossessor {

    private final SignalSourceProperty signalSource = new SignalSourceProperty();

    /**
     * The property itself is exposed so callers can bind to it or listen on it. The getter and
     * setter below read and write through the same property.
     */
    public SignalSourceProperty signalSourceProperty() {
        return signalSource;
    }

    public SignalSource getSignalSource() {
        return signalSource.get();
    }

    public void setSignalSource(SignalSource source) {
        signalSource.set(source);
    }
}
