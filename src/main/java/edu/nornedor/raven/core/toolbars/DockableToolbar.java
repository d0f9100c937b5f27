/*
 * Builds a toolbar as a BorderPane that holds a striped drag handle and a box of controls, laid
 * out for either orientation. Callers add nodes through addControl and addSeparator into the
 * observable items list. Every change to that list, and every setOrientation call, runs update,
 * which builds a fresh HBox or VBox from items and moves the handle to the left or top edge. The
 * locked property hides the handle and removes its drag handler. HandleDragHandler starts a move
 * drag that carries the toolbar's label text and a scaled snapshot.
 */
package edu.nornedor.raven.core.toolbars;

import edu.nornedor.ornith.raven.product.Application;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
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
import javafx.scene.control.Separator;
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

public class DockableToolbar extends BorderPane {
	
	private static final double BUTTON_SPACING = 3;
	private static final double TOOLBAR_MARGIN = 2;
	/**
	 * A JavaFX CSS expression for the base color darkened by 15%, used for the handle's stroke
	 * while the pointer is not over it.
	 */
	public static final String NORMAL_COLOR = "derive(-fx-base,-15%)";
	public static final double SNAPSHOT_SCALE = 0.9;
	private static final Insets LABEL_INSETS = new Insets(0, TOOLBAR_MARGIN, 0,
			TOOLBAR_MARGIN);
	/**
	 * Gradient stops for the handle: dim gray at both ends and light gray in the middle, filled in
	 * once by the constructor.
	 */
	private final ArrayList<Stop> stops = new ArrayList<>();
	private static final double HANDLE_WIDTH = 10;
	private static final double SLIDER_WIDTH = 150;
	
	private final Pane handle = new Pane();
	private final ReadOnlyStringWrapper nameWrapper;
	private final ReadOnlyStringProperty nameProperty;
	private final Rectangle handleRectangle;
	private final ObservableList<Node> items = FXCollections
			.observableArrayList();
	private Orientation orientation = Orientation.HORIZONTAL;
	private final EventHandler<MouseEvent> handleDragHandler;
	/**
	 * Loaded once when the class is initialized, so the language manager must be able to supply
	 * the raven-core bundle before the first toolbar is created.
	 */
	private static final ResourceBundle resources = Application.getLanguageManager().
	getResourceBundle("raven-core");
	
	/**
	 * Used as both the tooltip text and the drag content: the name followed by the bundle's
	 * "toolbar" string.
	 */
	private String getLabel() {
		return getName() + " " + resources.getString("toolbar");
	}

	private final BooleanProperty locked = 
			new SimpleBooleanProperty(false);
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
	 * Construct a toolbar.
	 * 
	 * @param name The name of the toolbar to be
	 * displayed on the toolbar handle.
	 */
	public DockableToolbar(String name) {
		// Set the root CSS styleclass name
		getStyleClass().add("container");
		handle.getStyleClass().add("container");
		stops.add(new Stop(0, Color.DIMGRAY));
		stops.add(new Stop(0.5, Color.LIGHTGRAY));
		stops.add(new Stop(1, Color.DIMGRAY));
		nameWrapper = new ReadOnlyStringWrapper(name);
		nameProperty = nameWrapper.getReadOnlyProperty();
		// Initialize the handle on the toolbar. We'll add
		// it to this container depending on its orientation.
		handleRectangle = new Rectangle();
		handleRectangle.setStrokeType(StrokeType.INSIDE);
		handleRectangle.setStrokeWidth(TOOLBAR_MARGIN);
		handleRectangle.setStyle("-fx-stroke: " + NORMAL_COLOR + ";");
		
		handleRectangle.setOnMouseEntered(e -> {
			handleRectangle.setStyle("-fx-stroke: -fx-accent;");
		});

		handleRectangle.setOnMouseExited(e -> {
			handleRectangle.setStyle("-fx-stroke: " + NORMAL_COLOR + ";");
		});
		
		handle.getChildren().add(handleRectangle);
		// -1 is Region.USE_COMPUTED_SIZE, so the handle's maximum height follows its computed
		// size.
		handle.setMaxHeight(-1);
		Tooltip.install(handle, new Tooltip(getLabel()));
		
		handleDragHandler = new HandleDragHandler(DockableToolbar.this);
		handle.setOnDragDetected(handleDragHandler);
		
		// If we're locked, make handle invisible.
		// If we're not, make it visible.
		handle.visibleProperty().bind(lockedProperty().not());
		// The first layout uses the default HORIZONTAL orientation while items is still empty.
		update();
		// lay out every control added, also on a toolbar that no dock lays out
		items.addListener((ListChangeListener<Node>) change -> update());
		// Remove the drag handler while locked, reinstall it when unlocked.
		lockedProperty().addListener((obs, oldV, newV) -> {
			// if newV is true, we ARE locked.
			if(newV) {
				handle.setOnDragDetected(null);
			} else {
				handle.setOnDragDetected(handleDragHandler);
			}
		});
		Tooltip.install(handle, new Tooltip(getLabel()));
	}
	
	/**
	 * Uses proportional coordinates that end at 3/21, about 0.143 of the rectangle, with REPEAT,
	 * so the dim-light-dim stripe repeats about seven times along the handle's long side. That
	 * side runs vertically for a horizontal toolbar and horizontally for a vertical one.
	 */
	private Paint getHandleGradient() {
		LinearGradient gradient;
		if (getOrientation().equals(Orientation.HORIZONTAL)) {
			gradient = new LinearGradient(0.5, 0, 0.5, BUTTON_SPACING / 21,
					true, CycleMethod.REPEAT, stops);
		} else {
			gradient = new LinearGradient(0, 0.5, BUTTON_SPACING / 21, 0.5,
					true, CycleMethod.REPEAT, stops);
		}
		return gradient;
	}

	/**
	 * Rebuilds the whole layout from items on each call. A new box replaces the previous one, and
	 * setAll moves every item node out of the old box into the new one.
	 */
	private void update() {
		Pane container;
		if (getOrientation().equals(Orientation.VERTICAL)) {
			// Vertical layout: the handle goes on top with margins 4, 4, 3, 4, and the VBox is
			// padded 0, 2, 5, 2 so the buttons stack under it.
			BorderPane.setMargin(handle, new Insets(2 * TOOLBAR_MARGIN,
					2 * TOOLBAR_MARGIN, BUTTON_SPACING, 2 * TOOLBAR_MARGIN));
			container = new VBox(BUTTON_SPACING);
			container.setPadding(new Insets(0, TOOLBAR_MARGIN,
					TOOLBAR_MARGIN * 2.5, TOOLBAR_MARGIN));
			container.getChildren().setAll(items);
			((VBox) container).setAlignment(Pos.TOP_CENTER);
			// Unbinding is required first, because the horizontal layout bound the height and
			// setting a bound property throws.
			handleRectangle.heightProperty().unbind();
			handleRectangle.setHeight(HANDLE_WIDTH);
			handleRectangle.widthProperty().bind(handle.widthProperty());
			getChildren().clear();
			setTop(handle);
			setCenter(container);
		} else {
			// Horizontal layout: the handle goes on the left with margins 4, 3, 4, 4, and the HBox
			// is padded 2, 5, 2, 0.
			BorderPane.setMargin(handle, new Insets(2 * TOOLBAR_MARGIN, 3,
					2 * TOOLBAR_MARGIN, 2 * TOOLBAR_MARGIN));
			container = new HBox(BUTTON_SPACING);
			((HBox) container).setAlignment(Pos.CENTER_LEFT);
			container.setPadding(new Insets(TOOLBAR_MARGIN,
					TOOLBAR_MARGIN * 2.5, TOOLBAR_MARGIN, 0));
			container.getChildren().setAll(items);
			// Unbinding is required first, because the vertical layout bound the width.
			handleRectangle.widthProperty().unbind();
			handleRectangle.setWidth(HANDLE_WIDTH);
			handleRectangle.heightProperty().bind(handle.heightProperty());
			getChildren().clear();
			setLeft(handle);
			setCenter(container);
		}
		// Turns separators already in items across the new layout direction, so a horizontal
		// toolbar gets vertical separators.
		for(var item : items) {
			if (item instanceof Separator s) 
				s.setOrientation(rotated());
		}
		handleRectangle.setFill(getHandleGradient());
	}

	/**
	 * Stores the orientation and rebuilds the layout at once; code outside subclasses can call
	 * this only from within this package.
	 */
	protected final void setOrientation(Orientation orientation) {
		this.orientation = orientation;
		update();
	}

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
	 * Controls go through addControlInt. A Pane is flattened one level: its Control children are
	 * handled the same way, any other child is added as is, and the Pane itself is not added. A
	 * Region that is neither a Control nor a Pane is not added.
	 */
	public void addControl(Region... regions) {
		for(Region region : regions) {
			if(region instanceof Control c)
				addControlInt(c);
			else if (region instanceof Pane pane) {
				// Iterates over a copy, because each add reruns update, which moves the node into
				// the new box and so removes it from the pane's child list while that list is
				// being walked.
				new ArrayList<>(pane.getChildren()).forEach(n -> {
					if (n instanceof Control c)
						addControlInt(c);
					else
						items.add(n);
				});
			}
		}
	}
	
	/**
	 * Wraps a ComboBox, set to height 30, in a centered HBox with 6-pixel side padding. Caps a
	 * Slider at 150 wide, and keeps a Label out of focus traversal with 2-pixel side insets.
	 * Anything else is added unchanged.
	 */
	private void addControlInt(Control c) {
		if(c instanceof ComboBox) {
			c.setPrefHeight(30);
			HBox enclosure = new HBox();
			enclosure.setAlignment(Pos.CENTER);
			enclosure.setSpacing(0);
			enclosure.setPadding(new Insets(0, TOOLBAR_MARGIN * 3, 0, TOOLBAR_MARGIN * 3));
			enclosure.getChildren().add(c);
			items.add(enclosure);
		}
		else if(c instanceof Slider) {
			c.setPrefWidth(SLIDER_WIDTH);
			c.setMaxWidth(SLIDER_WIDTH);
			items.add(c);
		}
		else if(c instanceof Label) {
			c.setFocusTraversable(false);
			c.setPadding(LABEL_INSETS);
			items.add(c);
		}
		else
			items.add(c);
	}
	
	public void addSeparator() {
		// The separator runs across the current layout direction, with padding of 3 on top and
		// bottom and 7 (2 * 2 + 3) on left and right.
		Separator sep = new Separator(rotated());
		sep.setPadding(new Insets(BUTTON_SPACING, 
				2 * TOOLBAR_MARGIN + BUTTON_SPACING, 
				BUTTON_SPACING,
				2 * TOOLBAR_MARGIN + BUTTON_SPACING));
		items.add(sep);
	}
	
	private Orientation rotated() {
		if(orientation == Orientation.VERTICAL)
			return Orientation.HORIZONTAL;
		else
			return Orientation.VERTICAL;
	}
	
	/**
	 * Handles the event when the drag handle is dragged.
	 *
	 */
	private class HandleDragHandler implements EventHandler<MouseEvent> {
		private final Region parent;
		
		/**
		 * Create a <code>HandleDragHandler</code>.
		 * 
		 * @param parent
		 *            The toolbar being dragged.
		 */
		public HandleDragHandler(Region parent) {
			this.parent = parent;
		}
		
		@Override
		public void handle(MouseEvent event) {
			// Uses a snapshot at 0.9 scale as the drag image, starts a MOVE drag with the label
			// text as string content, and offsets the image horizontally. For a toolbar 200 wide
			// whose handle sits at x 4 with width 10, the offset is 100 - 4 - 5 = 91.
			SnapshotParameters sp = new SnapshotParameters();
			sp.setTransform(new Scale(SNAPSHOT_SCALE, SNAPSHOT_SCALE));
			WritableImage snap = parent.snapshot(sp, null);
			Dragboard db = parent.startDragAndDrop(TransferMode.MOVE);
			ClipboardContent cc = new ClipboardContent();
			cc.putString(getLabel());
			db.setContent(cc);
			db.setDragView(snap, (parent.getWidth() / 2) - handle.getLayoutX() - (handle.getWidth() / 2), 0);
			// Consumed so the drag-detected event goes no further up the scene graph.
			event.consume();
		}	
	}
}
