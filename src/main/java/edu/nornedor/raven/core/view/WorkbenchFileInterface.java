package edu.nornedor.raven.core.view;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.audio.SignalSourceResult;

import java.io.File;

import javafx.concurrent.Task;

/**
 * What a workbench application's file handler offers to the menus and to the drag handler.
 */
public interface WorkbenchFileInterface {

    /**
     * Opens a saved Raven signal file; the drag handler calls this for a single dropped signal.
     */
    void openSignalFile(File file);

    void openSignal(SignalSource signalSource);

    void openTableFile(File file);

    void openTable();

    void saveTable();

    /**
     * Runs a task that builds a signal, as the drag handler does for dropped audio.
     */
    void runSignalTask(Task<SignalSourceResult> task);
}
