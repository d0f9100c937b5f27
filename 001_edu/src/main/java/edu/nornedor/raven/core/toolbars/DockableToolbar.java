/*
 * Lays out a list of controls in a row or a column next to a striped handle, and lets the user
 * drag the whole toolbar by that handle as a MOVE drag-and-drop gesture. The items list is the
 * master copy of the controls: update() builds a fresh VBox or HBox from it whenever the
 * orientation changes, and addControl() appends to it and then copies it into the current box.
 * Dragging puts the name plus " Toolbar" on the dragboard as a string, with a 0.9-scaled snapshot
 * of the toolbar as the drag image. The locked property hides the handle through a binding and
 * detaches the drag handler through a listener.
 */
package edu.nornedor.raven.core.toolbars;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.scene.transform.Scale;

/**
 * A toolbar with a drag handle by which it can be moved with drag and drop.
 */
public class DockableToolbar extends BorderPane {

    /**
     * BUTTON_SPACING is the gap between items in the box; TOOLBAR_MARGIN is the unit for the
     * handle margins and box padding, used once or doubled.
     */
    private static final double BUTTON_SPACING = 2.0,
            TOOLBAR_MARGIN = 2.0;
    /**
     * The style-string for the handle rectangle "normal" state.
     */
    public static final String NORMAL_COLOR = "derive(-fx-base,-15%)";

    /**
     * The snapshot scaling factor for the dragged toolbar.
     */
    public static final double SNAPSHOT_SCALE = 0.90;
    /**
     * Dark-light-dark stops for the handle stripes; they are filled in the constructor before
     * update() runs, because update() builds the gradient from them.
     */
    private final ArrayList<Stop> stops = new ArrayList<>();

    /**
     * Width of the drag handle.
     */
    private static final double HANDLE_WIDTH = 10.0;

    /**
     * Suffix appended to the name for the handle tooltip and for the dragged string content.
     */
    private static final String _TOOLBAR = " Toolbar";

    private static final double SLIDER_WIDTH = 150.0;
    /**
     * Replaced by a new VBox or HBox on every update(), so no reference to it should be kept
     * across an orientation change.
     */
    private Pane box;
    private final Pane handle = new Pane();
    private final ReadOnlyStringWrapper nameWrapper;
    private final ReadOnlyStringProperty nameProperty;
    private final Rectangle handleRectangle;
    /**
     * Holds the nodes independently of the box, so a rebuild can copy them into the new box with
     * setAll.
     */
    private final ObservableList<Node> items = FXCollections.observableArrayList();
    private Orientation orientation = Orientation.HORIZONTAL;
    /**
     * Kept in a field so that the lock listener can reattach the same handler instance after an
     * unlock.
     */
    private final EventHandler<MouseEvent> handleDragHandler;

    /**
     * Locked property. A locked toolbar hides its handle and cannot be
     * dragged.
     */
    private BooleanProperty locked = new SimpleBooleanProperty(false);

    public final Boolean getLocked() {
        return locked.getValue();
    }

    public final void setLocked(boolean value) {
        locked.set(value);
    }

    public final BooleanProperty lockedProperty() {
        return locked;
    }

    /**
     * Creates a toolbar with the given name.
     *
     * @param toolbarName the name used in the handle tooltip and drag content
     */
    public DockableToolbar(String toolbarName) {
        getStyleClass().add("container");
        handle.getStyleClass().add("container");

        stops.add(new Stop(0.0, Color.DIMGRAY));
        stops.add(new Stop(0.5, Color.LIGHTGRAY));
        stops.add(new Stop(1.0, Color.DIMGRAY));

        nameWrapper = new ReadOnlyStringWrapper(toolbarName);
        nameProperty = nameWrapper.getReadOnlyProperty();

        handleRectangle = new Rectangle();
        handleRectangle.setStrokeType(StrokeType.INSIDE);
        handleRectangle.setStrokeWidth(2);
        handleRectangle.setStyle("-fx-stroke: " + NORMAL_COLOR + ";");
        handleRectangle.setOnMouseEntered(me
                -> handleRectangle.setStyle("-fx-stroke: -fx-accent;"));
        handleRectangle.setOnMouseExited(me
                -> handleRectangle.setStyle("-fx-stroke: "
                        + NORMAL_COLOR + ";"));
        handle.getChildren().add(handleRectangle);
        // -1 is Region.USE_COMPUTED_SIZE, so the handle's maximum height follows its computed
        // size.
        handle.setMaxHeight(-1);
        Tooltip.install(handle, new Tooltip(getName() + _TOOLBAR));

        // The handler is given this toolbar as the region it snapshots and starts the drag from.
        handleDragHandler = new HandleDragHandler(this);

        handle.setOnDragDetected(handleDragHandler);

        // The state of the handle rendering depends on the locked property and this binding
        // handles it
        handle.visibleProperty().bind(lockedProperty().not());
        // Must run after stops, handleRectangle and handle are set up; items is still empty here,
        // so the first box has no children.
        update();

        // Unlocking a toolbar will allow the drag gesture on the handle, and
        // vice versa
        lockedProperty().addListener(((ObservableValue<? extends Boolean> observable,
                Boolean oldValue, Boolean newValue) -> {
                    // Locking only removes the drag gesture; hiding the handle is done by the
                    // visibility binding above.
                    if (newValue) {
                        handle.setOnDragDetected(null);
                    } else {
                        handle.setOnDragDetected(handleDragHandler);
                    }
                }));
        Tooltip.install(handle, new Tooltip(toolbarName + _TOOLBAR));
    }

    /**
     * Uses proportional coordinates with the end point at 1/7 and CycleMethod.REPEAT, so the
     * stripe pattern repeats 7 times along the long side of the handle: down its height when
     * horizontal, across its width when vertical.
     */
    private Paint getHandleGradient() {
        final LinearGradient gradient;
        if (getOrientation().equals(Orientation.HORIZONTAL)) {
            gradient = new LinearGradient(0.5, 0.0, 0.5, 1.0 / 7,
                    true, CycleMethod.REPEAT, stops);
        } else {
            gradient = new LinearGradient(0.0, 0.5, 1.0 / 7,
                    0.5, true, CycleMethod.REPEAT, stops);
        }
        return gradient;
    }

    private void update() {
        if (getOrientation().equals(Orientation.VERTICAL)) {
            setMargin(handle,
                    new Insets(2 * TOOLBAR_MARGIN, 2 * TOOLBAR_MARGIN,
                            TOOLBAR_MARGIN,
                            2 * TOOLBAR_MARGIN));
            box = new VBox(BUTTON_SPACING);
            box.setPadding(new Insets(0.0, TOOLBAR_MARGIN, 2 * TOOLBAR_MARGIN, TOOLBAR_MARGIN));
            ((Pane) box).getChildren().setAll(items);
            ((VBox) box).setAlignment(Pos.TOP_CENTER);
            // The height must be unbound before setHeight, since setting a bound property throws;
            // the same holds for the width in the other branch.
            handleRectangle.heightProperty().unbind();
            handleRectangle.setHeight(HANDLE_WIDTH);
            handleRectangle.widthProperty().bind(handle.widthProperty());
            // Removes the previous handle and box placement before the handle is placed at the top
            // and the new box in the center.
            getChildren().clear();
            setTop(handle);
            setCenter((VBox) box);
        } else {
            setMargin(handle,
                    new Insets(2 * TOOLBAR_MARGIN,
                            TOOLBAR_MARGIN, 2 * TOOLBAR_MARGIN,
                            2 * TOOLBAR_MARGIN));
            box = new HBox(BUTTON_SPACING);
            ((HBox) box).setAlignment(Pos.CENTER_LEFT);
            box.setPadding(new Insets(TOOLBAR_MARGIN, 2 * TOOLBAR_MARGIN,
                    TOOLBAR_MARGIN, 0.0));
            ((Pane) box).getChildren().setAll(items);
            handleRectangle.widthProperty().unbind();
            handleRectangle.setWidth(HANDLE_WIDTH);
            handleRectangle.heightProperty().bind(handle.heightProperty());
            getChildren().clear();
            setLeft(handle);
            setCenter((HBox) box);
        }
        // Set on every rebuild because the gradient direction depends on the orientation.
        handleRectangle.setFill(getHandleGradient());
    }

    /**
     * Sets the orientation of the toolbar to HORIZONTAL or VERTICAL and
     * rebuilds its layout.
     *
     * @param newOrientation This must be one of the two values of the
     * {@link Orientation} enumeration.
     */
    protected final void setOrientation(Orientation newOrientation) {
        // The old box is dropped by update(), but the controls survive in items and are copied
        // into the new box.
        this.orientation = newOrientation;
        update();
    }

    /**
     * Gets the orientation, which will be either HORIZONTAL or VERTICAL.
     *
     * @return The directionality.
     */
    public final Orientation getOrientation() {
        return orientation;
    }

    public ReadOnlyStringProperty nameProperty() {
        return nameProperty;
    }

    public String getName() {
        return nameWrapper.get();
    }

    /**
     * Each ComboBox gets a 30 px preferred height and is wrapped in a centered HBox with 6 px side
     * padding; sliders are fixed at 150 px; labels are taken out of focus traversal; anything else
     * is added unchanged.
     */
    public void addControl(Control... controls) {
        for (Control control : controls) {
            if (control instanceof ComboBox) {
                control.setPrefHeight(30.0);

                HBox box = new HBox();
                box.setAlignment(Pos.CENTER);
                box.setSpacing(0.0);
                box.setPadding(new Insets(0.0, 6.0, 0.0, 6.0));
                box.getChildren().add(control);
                items.add(box);
            } else if (control instanceof Slider) {
                control.setPrefWidth(SLIDER_WIDTH);
                control.setMaxWidth(SLIDER_WIDTH);
                items.add(control);
            } else if (control instanceof Label) {
                control.setFocusTraversable(false);
                items.add(control);
            } else {
                items.add(control);
            }
        }
        // Copies the whole list, so earlier controls keep their order ahead of the new ones.
        this.box.getChildren().setAll(items);
    }

    private class HandleDragHandler implements EventHandler<MouseEvent> {

        private final Region parent;

        public HandleDragHandler(Region region) {
            parent = region;
        }

        @Override
        public void handle(MouseEvent mouseEvent) {
            final SnapshotParameters parms = new SnapshotParameters();
            parms.setTransform(new Scale(SNAPSHOT_SCALE, SNAPSHOT_SCALE));
            // Takes the snapshot before the drag starts, scaled to 90% in both directions.
            final WritableImage image = parent.snapshot(parms, null);
            final Dragboard dragboard = parent.startDragAndDrop(TransferMode.MOVE);
            final ClipboardContent cc = new ClipboardContent();
            // The dragboard carries only this text, e.g. "Zoom Toolbar" for a toolbar named
            // "Zoom".
            cc.putString(getName() + _TOOLBAR);
            dragboard.setContent(cc);
            /*
             * Center the snapshot horizontally over the handle.
             */
            double imageOffset = (parent.getWidth() / 2)
                    - handle.getLayoutX() - (handle.getWidth() / 2);
            dragboard.setDragView(image, imageOffset, 0);
            // Consumed so that the drag-detected event does not propagate further.
            mouseEvent.consume();
        }
    }
}
