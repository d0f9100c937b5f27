package edu.nornedor.raven.core.windows;

import javafx.collections.ObservableList;

/**
 * The active frame of a {@link DesktopPane}: the selected frame is brought to the front.
 */
public class InternalFrameSelectionModel extends SimpleSelectionModel<InternalFrame> {

    public InternalFrameSelectionModel(ObservableList<InternalFrame> frames) {
        super(frames);
    }

    /**
     * A null selection only clears the selection and moves no frame.
     */
    @Override
    protected void onSelected(InternalFrame frame) {
        if (frame != null) {
            frame.toFront();
        }
    }
}
