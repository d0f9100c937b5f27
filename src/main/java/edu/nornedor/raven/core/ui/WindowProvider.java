package edu.nornedor.raven.core.ui;

import javafx.stage.Window;

/**
 * Something that can hand out the window to own its dialogs (e.g. {@link SignalSetupDialog}).
 */
public interface WindowProvider {
    /**
     * The window handed out here owns the dialogs opened for this provider.
     */
    Window getWindow();
}
