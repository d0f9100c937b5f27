package edu.nornedor.raven.core.chart;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.scene.paint.Color;

/**
 * A chart that shows a playback bar following the position of a sound player.
 */
public interface PlaybackViewer {

    /**
     * Makes the playback bar follow the given play position.
     *
     * @param timeProperty the play position in microseconds
     */
    void setPlaybackBarPositionProperty(ReadOnlyObjectProperty<Long> timeProperty);

    /**
     * Returns the property behind the playback bar's visibility, so it can be bound to or listened
     * to.
     */
    BooleanProperty getPlaybackBarVisibleProperty();

    void setPlaybackBarVisible(boolean visible);

    void setPlaybackBarColor(Color color);
}
