package edu.nornedor.raven.core.windows;

import java.util.HashMap;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Region;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

/**
 * Lays out internal frames on an anchor pane above a flow pane of iconified-frame buttons, and
 * tracks each frame's state plus, while iconified or maximized, its earlier position relative to
 * the desktop size.
 */
public class DesktopPane {
        //Frame default size, (compared to desktop)
        private static final double NEW_FRAME_SIZE_PERCENT = .7;
        //Icon button in iconified pane, side length
        private static final int ICONIFIED_WINDOW_SIZE = 60;
        //Defines clear space on all sides of the desktop
        static final Insets INSETS = new Insets(8);
        /**
         * With insets of 8 on every side this is (8 + 8) / 2 = 8, the gap left between stacked or
         * tiled frames.
         */
        private static final double FRAME_PADDING = (INSETS.getTop() + INSETS.getLeft()) / 2;
        private static final String ICON_BUTTON_STYLE = "frame-icon-button";
        private static final Duration ANIMATION_TIME = Duration.millis(350);
        //Offsets for new frame placement
        //They accumulate to create a cascade effect
        private static final double NEW_FRAME_X_OFFSET = 25, NEW_FRAME_Y_OFFSET = 22;
        /**
         * Position for the next added frame; it starts at the top-left inset and moves by the
         * offsets above.
         */
        private double newFrameX = INSETS.getLeft(), newFrameY = INSETS.getTop();
        /**
         * Every frame in list needs an entry here, since the state checks call equals on the
         * looked-up value and a missing entry throws NullPointerException.
         */
        private final HashMap<InternalFrame, FrameState> frameStateMap = new HashMap<>();
        /**
         * Holds entries only for frames that are iconified or maximized; restoreFrame reads and
         * removes them.
         */
        private final HashMap<InternalFrame, RelativeFramePosition> framePositionMap = new HashMap<>();
        private ObservableList<InternalFrame> list;
        private final AnchorPane desktop;
        private InternalFrameSelectionModel selectionModel;
        private final BorderPane mainPane;
        private final FlowPane iconifiedPane;

        public DesktopPane() {
            list = FXCollections.observableArrayList();
            selectionModel = new InternalFrameSelectionModel(list);
            mainPane = new BorderPane();
            iconifiedPane = new FlowPane();
            desktop = new AnchorPane();

            desktop.setPadding(INSETS);
            desktop.setMinHeight(Region.USE_COMPUTED_SIZE);
            desktop.setMinWidth(230);
            desktop.setMinHeight(200);
            mainPane.setBottom(iconifiedPane);
            mainPane.setCenter(desktop);
            iconifiedPane.setAlignment(Pos.CENTER);
            iconifiedPane.setPadding(new Insets(0, 3, 3, 3));
            iconifiedPane.setHgap(15);
            iconifiedPane.setVgap(15);
            iconifiedPane.setPrefWidth(Region.USE_COMPUTED_SIZE);
            iconifiedPane.setMinHeight(Region.USE_COMPUTED_SIZE);

            /**
             * Keep the internal frames maximized on change of the desktop pane size.
             */
            desktop.heightProperty().addListener(((observable, oldValue, newValue) -> {
                keepFramesMaximized();
            }));

            desktop.widthProperty().addListener(((observable, oldValue, newValue) -> {
                keepFramesMaximized();
            }));

            /**
             * Check if there have been any frames that slipped under the iconified frame pane.
             * If so, shrink the frames by the amount that they stuck into the iconified frame pane.
             */
            iconifiedPane.heightProperty().addListener(((observable, oldValue, newValue) -> {
                // Only growth of the iconified pane can push frames under it, so shrinking is
                // ignored.
                if (newValue.doubleValue() > oldValue.doubleValue()) {
                    for (InternalFrame frame : list) {
                        // Example: on a desktop 600 high, a pane grown to 80 gives a limit of 520;
                        // a frame whose bottom is at 560 loses 40 of its preferred height.
                        double slippageLimit = desktop.getHeight() - newValue.doubleValue();
                        Bounds bounds = frame.getBoundsInParent();
                        if (bounds.getMaxY() > slippageLimit) {
                            double delta = bounds.getMaxY() - slippageLimit;
                            frame.setPrefHeight(frame.getHeight() - delta);
                        }
                    }
                }
            }));
        }

        /**
         * Make sure that the internal frames that are supposed to be in the maximized state don't
         * resize themselves when the main window changes size.
         */
        private void keepFramesMaximized()
        {
            for (InternalFrame frame : list) {
                if (frameStateMap.get(frame).equals(FrameState.MAXIMIZED)) {
                    maximizeFrameNoAnim(frame);
                }
            }
        }

        /**
         * Select the frame and request focus for it.
         * @param frame Frame that has recently received focus.
         */
        public void activateFrame(final InternalFrame frame) {
            if (selectionModel.getselectedItem() != frame) {
                selectionModel.select(frame);
            }
            frame.requestFocus();
        }

        /**
         * Switches to the next open window and iconifies the given window.
         *
         * @param frame Window to iconify.
         */
        public void iconifyFrame(final InternalFrame frame) {
            // Captured before the state changes; a maximized frame keeps the position stored when
            // it was maximized, so restoring returns it to its pre-maximized place.
            RelativeFramePosition relativeFramePosition = RelativeFramePosition.forFrame(this, frame);
            if (!frameStateMap.get(frame).equals(FrameState.MAXIMIZED)) {
                framePositionMap.put(frame, relativeFramePosition);
            }
            frameStateMap.put(frame, FrameState.ICONIFIED);
            int w = ICONIFIED_WINDOW_SIZE;
            int h = ICONIFIED_WINDOW_SIZE;
            // The icon keeps the frame's aspect ratio with its longer side at 60, e.g. a 400×300
            // frame gives a 60×45 icon.
            if (frame.getWidth() >= frame.getHeight()) {
                h = (int) (ICONIFIED_WINDOW_SIZE * (frame.getHeight() / frame.getWidth()));
            } else {
                w = (int) (ICONIFIED_WINDOW_SIZE * (frame.getWidth() / frame.getHeight()));
            }

            //Take a snapshot
            WritableImage snapshot = new WritableImage(w, h);
            SnapshotParameters snapshotParameters = new SnapshotParameters();
            // The same factor on both axes, 60 over the longer side: 60 / 400 = 0.15 for that
            // frame.
            snapshotParameters.setTransform(new Scale(
                    ((double) ICONIFIED_WINDOW_SIZE) / Math.max(frame.getWidth(), frame.getHeight()),
                    ((double) ICONIFIED_WINDOW_SIZE) / Math.max(frame.getWidth(), frame.getHeight())));
            frame.snapshot(snapshotParameters, snapshot);

            ImageView imageView = new ImageView(snapshot);
            Button button = new Button("", imageView);
            button.getStyleClass().add(ICON_BUTTON_STYLE);
            button.setTooltip(new Tooltip("Restore " + frame.getTitle()));
            button.setOnAction((ActionEvent e) -> {
                // The button is hidden at once and removed only after the restore has been
                // started.
                button.setOpacity(0);
                restoreFrame(frame);
                iconifiedPane.getChildren().remove(button);
            });

            iconifiedPane.getChildren().add(button);
            // Selection and focus move to the next frame before the animation runs.
            selectionModel.selectNext();
            activateFrame(selectionModel.getselectedItem());

            button.setOpacity(1);
            Timeline scaleDown = new Timeline();

            // Scale the frame to match the button icon and send it off to the button
            KeyValue[] keyValues = framePositionKeyValues(frame, 0, 0, desktop.getWidth() / 2, desktop.getHeight());
            KeyFrame kf = new KeyFrame(ANIMATION_TIME, keyValues[0], keyValues[1], keyValues[2], keyValues[3],
                    new KeyValue(button.opacityProperty(), 1), new KeyValue(frame.opacityProperty(), 0));

            scaleDown.getKeyFrames().add(kf);
            scaleDown.setAutoReverse(false);
            scaleDown.setCycleCount(1);
            scaleDown.playFromStart();

            // Attaching this after play still works because the animation finishes later on the
            // same FX thread. The opacity goes back to 1 so the frame shows fully once restored.
            scaleDown.setOnFinished(event -> {
                frame.setVisible(false);
                frame.setOpacity(1);
            });
        }

        /**
         * Restore an iconified or maximized window to its stored size and position.
         *
         * @param frame Window to restore.
         */
        public void restoreFrame(final InternalFrame frame) {
            RelativeFramePosition relativeFramePosition = framePositionMap.get(frame);
            FrameState state = frameStateMap.get(frame);
            // Only frames with a stored position that are not FREE are animated back; any other
            // frame is just raised and activated.
            if (relativeFramePosition != null && !(state.equals(FrameState.FREE))) {
                frameStateMap.put(frame, FrameState.FREE);
                framePositionMap.remove(frame);
                Timeline scaleUp = new Timeline();
                KeyFrame kf = new KeyFrame(ANIMATION_TIME,
                        framePositionKeyValues(frame,
                                relativeFramePosition.getWidth() * desktop.getWidth(),
                                relativeFramePosition.getHeight() * desktop.getHeight(),
                                relativeFramePosition.getX() * desktop.getWidth(),
                                relativeFramePosition.getY() * desktop.getHeight())
                );
                scaleUp.getKeyFrames().add(kf);
                scaleUp.setCycleCount(1);
                scaleUp.setAutoReverse(false);
                scaleUp.playFromStart();
                frame.setVisible(true);
                frame.setResizable(true);
                frame.setMovable(true);
            }
            frame.toFront();
            activateFrame(frame);
        }

        /**
         * Maximize or restore the given window.
         *
         * @param frame Window to maximize or restore.
         */
        public void maximizeFrame(final InternalFrame frame) {
            // Acts as a toggle: a maximized frame is restored, a free one is maximized, and an
            // iconified one is left alone.
            if (frameStateMap.get(frame).equals(FrameState.MAXIMIZED)) {
                restoreFrame(frame);
            }
            else if (frameStateMap.get(frame).equals(FrameState.FREE)) {
                // The state is set before the animation, so a desktop resize during it already
                // re-sizes the frame through keepFramesMaximized.
                frameStateMap.put(frame, FrameState.MAXIMIZED);
                framePositionMap.put(frame, RelativeFramePosition.forFrame(this, frame));
                Insets margin = desktop.getInsets();
                Timeline maximize = new Timeline();
                KeyFrame kf = new KeyFrame(ANIMATION_TIME,
                        framePositionKeyValues(frame, desktop.getWidth() - (margin.getLeft() + margin.getRight()),
                                desktop.getHeight() - (margin.getLeft() + margin.getRight()),
                                margin.getLeft(), margin.getTop())
                );
                maximize.getKeyFrames().add(kf);
                maximize.setCycleCount(1);
                maximize.setAutoReverse(false);
                maximize.playFromStart();
                // A maximized frame can be neither moved nor resized until it is restored.
                frame.setResizable(false);
                frame.setMovable(false);
            }
        }

        /**
         * If the window is just supposed to stay maximized (as opposed to actually being maximized) then it is
         * just resized and it's location set to the top-left of the desktop. No animations!
         *
         * @param frame Frame to maximize with no animations involved.
         */
        private void maximizeFrameNoAnim(final InternalFrame frame) {
            Insets margin = desktop.getInsets();
            // Fills the desktop minus its insets, without animation, because this runs on every
            // desktop size change.
            frame.setPrefWidth(desktop.getWidth() - (margin.getLeft() + margin.getRight()));
            frame.setPrefHeight(desktop.getHeight() - (margin.getTop() + margin.getBottom()));
            frame.setLayoutX(margin.getLeft());
            frame.setLayoutY(margin.getRight());
        }

        /**
         *
         * Provides animation build blocks for resizing and repositioning the given window.
         *
         * @param frame Frame to animate the transformation for.
         * @param w Final width of the bounding box of the frame.
         * @param h Final height of the bounding box of the frame.
         * @param x Final x position of the frame (top-left bounding box corner).
         * @param y Final y position of the frame (top-left bounding box corner).
         * @return The array of 4 Key Values for each of the values (prefwidth, prefheight, layoutX, layoutY).
         */
        private KeyValue[] framePositionKeyValues(final InternalFrame frame, double w, double h, double x, double y) {
            // The order is fixed as width, height, x, y; iconifyFrame reads the entries by index.
            KeyValue[] keyValues = new KeyValue[4];
            keyValues[0] = new KeyValue(frame.prefWidthProperty(), w);
            keyValues[1] = new KeyValue(frame.prefHeightProperty(), h);
            keyValues[2] = new KeyValue(frame.layoutXProperty(), x);
            keyValues[3] = new KeyValue(frame.layoutYProperty(), y);

            return keyValues;
        }

        /**
         * Close the given window.
         *
         * @param frame Window to close and remove from the desktop.
         */
        public void closeFrame(final InternalFrame frame) {
            desktop.getChildren().remove(frame);
            // There must be a selected item here, and the selection moves on before the frame
            // leaves the list.
            if (selectionModel.getselectedItem().equals(frame)) {
                selectionModel.selectNext();
            }
            list.remove(frame);
            frameStateMap.remove(frame);
        }

        public void addFrame(final InternalFrame frame) {
            frame.setManaged(true);
            desktop.getChildren().add(frame);
            list.add(frame);
            frameStateMap.put(frame, FrameState.FREE);

            // New frames get 70% of the desktop in each direction; the cascade position wraps to 0
            // once it reaches the last 30%, e.g. at x ≥ 300 on a 1000-wide desktop.
            frame.setPrefSize(desktop.getWidth() * NEW_FRAME_SIZE_PERCENT, desktop.getHeight() * NEW_FRAME_SIZE_PERCENT);
            frame.relocate(newFrameX, newFrameY);
            newFrameX += NEW_FRAME_X_OFFSET;
            newFrameY += NEW_FRAME_Y_OFFSET;
            if (newFrameX >= desktop.getWidth() * (1.0 - NEW_FRAME_SIZE_PERCENT)) {
                newFrameX = 0;
            }
            if (newFrameY >= desktop.getHeight() * (1.0 - NEW_FRAME_SIZE_PERCENT)) {
                newFrameY = 0;
            }

            selectionModel.select(frame);

            /**
             * A property on the frame will control whether or not it is the active frame, and thus managed by
             * the internal frame selection model.
             */
            frame.focusedProperty().addListener(((observable, oldValue, newValue) -> {
                // Giving a frame focus by any means also makes it the selected frame.
                if (newValue) {
                    activateFrame(frame);
                }
            }));
        }

        /**
         * Counts only the FREE and MAXIMIZED frames; iconified ones are left out.
         */
        int numFramesVisible() {
            int count = 0;
            for (InternalFrame frame : list) {
                FrameState frameState = frameStateMap.get(frame);
                if (frameState.equals(FrameState.FREE) || frameState.equals(FrameState.MAXIMIZED)) {
                    ++count;
                }
            }
            return count;
        }

        /**
         * Stack all currently opened frames in the horizontal or vertical direction without intersection.
         * The only exceptions are all iconified frames that are open, but have not been shown to the user.
         *
         * @param orientation
         *            The direction in which all frames should be tiled. May be either {@code
         *            HORIZONTAL} for horizontal or {@code VERTICAL} for vertical stacking.
         */
        public void stackFrames(Orientation orientation) {
            ObservableList<InternalFrame> frames = getVisibleFrames();
            int numFrames = frames.size();

            double width = desktop.getWidth() - (INSETS.getLeft() + INSETS.getRight());
            double height = desktop.getHeight() - (INSETS.getTop() + INSETS.getBottom());

            if (orientation.equals(Orientation.HORIZONTAL)) {
                // One padding is added to the divided side and taken off each frame, leaving gaps
                // only between frames. Example: 800 usable + 8 over 2 frames gives slots of 404,
                // frames 396 wide at x 8 and 412, and the last one ends at 808.
                width += FRAME_PADDING;
            }
            else {
                height += FRAME_PADDING;
            }

            // Flooring can leave up to one pixel per frame unused at the far edge.
            double frameWidth = Math.floor(width / numFrames);
            double frameHeight = Math.floor(height / numFrames);
            double x = INSETS.getLeft();
            double y = INSETS.getTop();
            // Captured before the loop so that the same frame can be raised and re-activated once
            // the animation ends.
            InternalFrame activeFrame = selectionModel.getselectedItem();

            // Setup the animation structures:

            Timeline stack = new Timeline();
            KeyFrame kf;

            // Assign x, y positions and dimensions for each frame.
            for (InternalFrame frame : frames) {
                if (orientation == Orientation.HORIZONTAL) {
                    kf = new KeyFrame(ANIMATION_TIME, framePositionKeyValues(frame, frameWidth - FRAME_PADDING, height, x, y));

                    stack.getKeyFrames().add(kf);
                    x += frameWidth;
                }
                else if (orientation == Orientation.VERTICAL) {
                    kf = new KeyFrame(ANIMATION_TIME, framePositionKeyValues(frame, width, frameHeight - FRAME_PADDING, x, y));

                    stack.getKeyFrames().add(kf);
                    y += frameHeight;
                }

                frame.setVisible(true);
                frame.setResizable(true);
                frame.setMovable(true);
                // Every visible frame, maximized ones included, becomes FREE, movable and
                // resizable.
                frameStateMap.put(frame, FrameState.FREE);
            }

            stack.setAutoReverse(false);
            stack.setCycleCount(1);
            stack.playFromStart();

            stack.setOnFinished((event -> {
                activeFrame.toFront();
                activateFrame(activeFrame);
            }));
        }

        /**
         * Tile all active frames in the given shape or divide each dimension by ~sqrt(n) where n is the number of open
         * frames. Frames cannot intersect.
         */
        public void tileFrames() {
            ObservableList<InternalFrame> frames = getVisibleFrames();
            int numFrames = frames.size();

            // Example: 5 frames give 2 rows and 3 columns, and 10 frames give 3 rows and 4
            // columns; the last row may be partly empty.
            int rows = (int) Math.sqrt(numFrames);
            int columns = (int) Math.ceil(((double) numFrames) / rows);

            // The same padding scheme as in stackFrames, applied on both axes.
            double width = desktop.getWidth() - (INSETS.getLeft() + INSETS.getRight()) + FRAME_PADDING;
            double height = desktop.getHeight() - (INSETS.getTop() + INSETS.getBottom()) + FRAME_PADDING;
            double frameWidth = Math.floor(width / columns);
            double frameHeight = Math.floor(height / rows);
            double leftX = INSETS.getLeft();
            double topY = INSETS.getTop();

            int tileX = 0;
            int tileY = 0;

            InternalFrame activeFrame = selectionModel.getselectedItem();

            //Setup the animation
            Timeline padding = new Timeline();
            KeyFrame kf;

            // Assign x, y positions and dimensions for each frame.
            for (InternalFrame frame : frames) {
                kf = new KeyFrame(ANIMATION_TIME, framePositionKeyValues(frame, frameWidth - FRAME_PADDING,
                        frameHeight - FRAME_PADDING, leftX + tileX * frameWidth, topY + tileY * frameHeight));
                // Tiles are filled row by row, left to right.
                ++tileX;
                if (tileX >= columns) {
                    tileX = 0;
                    ++tileY;
                }
                padding.getKeyFrames().add(kf);
                frame.setVisible(true);
                frame.setResizable(true);
                frame.setMovable(true);
                frameStateMap.put(frame, FrameState.FREE);
            }

            padding.setAutoReverse(false);
            padding.setCycleCount(1);
            padding.playFromStart();

            /**
             * After animation is done bring the active frame to top.
             */
            padding.setOnFinished(event -> {
                activeFrame.toFront();
                activateFrame(activeFrame);
            });
        }

        /**
         * Arrange frames in a staircase fashion.
         */
        public void cascadeFrames() {
            ObservableList<InternalFrame> frames = getVisibleFrames();
            double x = INSETS.getLeft();
            double y = INSETS.getTop();

            Timeline cascade = new Timeline();
            KeyFrame kf;

            InternalFrame activeFrame = selectionModel.getselectedItem();

            for (InternalFrame frame : frames) {
                // Uses the same 70% size and wrapping as addFrame, but starts again at the
                // top-left inset on every call, leaves newFrameX and newFrameY untouched, and
                // wraps to 0 rather than to the inset.
                kf = new KeyFrame(ANIMATION_TIME, framePositionKeyValues(frame, desktop.getWidth() * NEW_FRAME_SIZE_PERCENT,
                        desktop.getHeight() * NEW_FRAME_SIZE_PERCENT, x, y));
                cascade.getKeyFrames().add(kf);
                x += NEW_FRAME_X_OFFSET;
                y += NEW_FRAME_Y_OFFSET;
                if (x >= desktop.getWidth() * (1.0 - NEW_FRAME_SIZE_PERCENT)) {
                    x = 0;
                }
                if (y >= desktop.getHeight() * (1.0 - NEW_FRAME_SIZE_PERCENT)) {
                    y = 0;
                }
                frame.setVisible(true);
                frame.setResizable(true);
                frame.setMovable(true);
                // Raised in list order so the last frame ends up on top until the active frame is
                // raised after the animation.
                frame.toFront();
                frameStateMap.put(frame, FrameState.FREE);
            }

            cascade.setAutoReverse(false);
            cascade.setCycleCount(1);
            cascade.playFromStart();

            cascade.setOnFinished(event -> {
                activeFrame.toFront();
                activateFrame(activeFrame);
            });
        }

        /**
         * Returns a new read-only list built now, so later state changes do not show up in it.
         */
        public ObservableList<InternalFrame> getVisibleFrames() {
            ObservableList<InternalFrame> frames = FXCollections.observableArrayList();

            for (InternalFrame frame : list) {
                FrameState frameState = frameStateMap.get(frame);
                if (frameState.equals(FrameState.FREE) || frameState.equals(FrameState.MAXIMIZED)) {
                    frames.add(frame);
                }
            }

            return FXCollections.unmodifiableObservableList(frames);
        }

        public ObservableList<InternalFrame> getFramesUnmodifiable() {
            // A read-only view backed by the live list, so it does reflect frames that are added
            // or closed later.
            return FXCollections.unmodifiableObservableList(list);
        }

        public BorderPane getPane() {
            return mainPane;
        }

        AnchorPane getDesktop() {
            return desktop;
        }
}
