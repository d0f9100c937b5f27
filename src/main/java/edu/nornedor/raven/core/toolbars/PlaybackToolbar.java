/*
 * Plays the sound of a signal chart window through a SoundPlayer, choosing the active selection if
 * there is one and otherwise the visible time span. It also builds a dockable toolbar whose play,
 * pause and stop actions call into this class and the player. Each start goes through one private
 * method, which stops the player, sets the time range and signal, and then plays.
 */
package edu.nornedor.raven.core.toolbars;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.sound.SoundPlayer;
import edu.nornedor.raven.core.ui.RavenAction;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Play, pause and stop of the sound of a signal chart window: plays the active selection, or else the
 * visible range.
 */
public class PlaybackToolbar {

    private static final Logger LOG = LoggerFactory.getLogger(PlaybackToolbar.class);
    /**
     * This is read once when the class loads, so the language manager must be ready before this
     * class is first used.
     */
    private static final ResourceBundle coreBundle = Application.getLanguageManager().getResourceBundle("raven-core");

    private final SoundPlayer soundPlayer;
    private final SignalChartWindow chartWindow;

    public PlaybackToolbar(SoundPlayer soundPlayer, SignalChartWindow chartWindow) {
        this.soundPlayer = soundPlayer;
        this.chartWindow = chartWindow;
    }

    public void play() {
        // Without a signal source there is nothing to play, and the player is left untouched.
        if (chartWindow.getSignalSource() == null) {
            return;
        }
        final EventDefinition selection = chartWindow.getActiveSelection();
        if (selection != null) {
            play(selection);
        } else {
            play(chartWindow.getVisibleStartTime(), chartWindow.getVisibleEndTime());
        }
    }

    public void play(EventDefinition selection) {
        play(selection.getMinTime(), selection.getMaxTime());
    }

    /**
     * Stopping first ends any running playback before the range changes; failures in setSignal and
     * play are only logged, so a toolbar click does not raise them.
     */
    private void play(long startTime, long stopTime) {
        soundPlayer.stop();
        soundPlayer.setStartTime(startTime);
        soundPlayer.setStopTime(stopTime);
        try {
            soundPlayer.setSignal(chartWindow.getSignalSource());
            soundPlayer.play();
        } catch (Exception e) {
            LOG.error("Error during sound playback.", e);
        }
    }

    public DockableToolbar buildDockableToolbar() {
        final DockableToolbar toolbar = new DockableToolbar(coreBundle.getString("playback"));
        final RavenAction playAction = new RavenAction(coreBundle.getString("play"), new FontIcon(BootstrapIcons.PLAY_FILL));
        // Space runs play, which chooses between the selection and the visible range at the moment
        // the key is pressed.
        playAction.setAccelerator(new KeyCodeCombination(KeyCode.SPACE));
        playAction.setOnAction(e -> play());
        final RavenAction pauseAction = new RavenAction(coreBundle.getString("pause"), new FontIcon(BootstrapIcons.PAUSE_FILL));
        // Pause and stop act on the player directly and do not check for a signal source.
        pauseAction.setOnAction(e -> soundPlayer.pause());
        final RavenAction stopAction = new RavenAction(coreBundle.getString("stop"), new FontIcon(BootstrapIcons.STOP_FILL));
        stopAction.setOnAction(e -> soundPlayer.stop());
        final ArrayList<RavenAction> actions = new ArrayList<>();
        actions.add(playAction);
        actions.add(pauseAction);
        actions.add(stopAction);
        // The actions are handed over in the order play, pause, stop.
        RavenAction.populateToolbar(actions, toolbar);
        return toolbar;
    }
}
