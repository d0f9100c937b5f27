/*
 * Receives logback events, counts errors and warnings in atomic counters, and formats each event
 * as a time-stamped line. Once a console is set, each line is added to it as coloured text on the
 * JavaFX thread. Counting happens on the logging thread for every event, so the counts are kept
 * whether or not a console exists. The debug property drives the root logger level through a
 * listener set up in the constructor.
 */
package edu.nornedor.raven.core.ui;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.slf4j.Logger;

/**
 * A logback appender (named "textarea" in logback.xml) that writes the log to a TextFlow console and counts
 * the warnings and errors. Its debug property switches the root logger between DEBUG and INFO.
 */
public class TextAreaAppender extends AppenderBase<ILoggingEvent> {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private final AtomicInteger errorCount = new AtomicInteger();
    private final AtomicInteger warningCount = new AtomicInteger();
    /**
     * Starts as false; the listener runs only on a change, so creating the appender leaves the
     * root level as configured.
     */
    private final BooleanProperty debug = new SimpleBooleanProperty(false);
    private volatile TextFlow textArea;

    public TextAreaAppender() {
        // getContext returns the context that logback gave this appender, and the cast requires it
        // to be a LoggerContext.
        debug.addListener((obs, oldValue, newValue) -> ((LoggerContext) getContext())
                .getLogger(Logger.ROOT_LOGGER_NAME).setLevel(newValue ? Level.DEBUG : Level.INFO));
    }

    public BooleanProperty debugProperty() {
        return debug;
    }

    public int getErrorCount() {
        return errorCount.get();
    }

    public int getWarningCount() {
        return warningCount.get();
    }

    public void resetCounts() {
        errorCount.set(0);
        warningCount.set(0);
    }

    /**
     * Sets the console to write to; until then lines are only counted.
     * @param textArea the console
     */
    public void setTextArea(TextFlow textArea) {
        this.textArea = textArea;
    }

    @Override
    protected void append(ILoggingEvent event) {
        // Events are counted before formatting, so they are tallied even while no console is set.
        if (event.getLevel() == Level.ERROR) {
            errorCount.incrementAndGet();
        } else if (event.getLevel() == Level.WARN) {
            warningCount.incrementAndGet();
        }
        final StringBuilder line = new StringBuilder()
                .append(LocalTime.ofInstant(Instant.ofEpochMilli(event.getTimeStamp()), ZoneId.systemDefault())
                        .format(TIME))
                .append(' ').append(event.getLevel()).append(' ')
                .append(event.getFormattedMessage());
        // Only the exception's class and message are added, not the stack trace, e.g.
        // "(java.io.IOException: disk full)".
        final IThrowableProxy thrown = event.getThrowableProxy();
        if (thrown != null) {
            line.append(" (").append(thrown.getClassName()).append(": ").append(thrown.getMessage()).append(')');
        }
        // textArea is read once into a local, so the queued task writes to the console that was
        // set when the event arrived.
        final TextFlow target = textArea;
        if (target != null) {
            final Level level = event.getLevel();
            // Text nodes must be added on the JavaFX thread, while log events can come from any
            // thread.
            Platform.runLater(() -> {
                final Text text = new Text(line.append('\n').toString());
                // INFO and any other level keep the default fill.
                if (level == Level.ERROR) {
                    text.setFill(Color.RED);
                } else if (level == Level.WARN) {
                    text.setFill(Color.DARKORANGE);
                } else if (level == Level.DEBUG) {
                    text.setFill(Color.GRAY);
                }
                target.getChildren().add(text);
            });
        }
    }
}
