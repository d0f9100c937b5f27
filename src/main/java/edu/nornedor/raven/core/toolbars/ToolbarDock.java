package edu.nornedor.raven.core.toolbars;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton flow pane of toolbars. Its children alternate spacer and toolbar, starting with a
 * spacer: [spacer, tb1, spacer, tb2, spacer]. A hidden toolbar is removed from the children but
 * stays in toolbarList and the menu map.
 */
public class ToolbarDock extends FlowPane {
	
	/*
	 * We have to save a list of MenuItems so we can define the
	 * right-click context menu for the ToolbarDock.
	 */
	private final List<MenuItem> menuItems = new ArrayList<>();
	
	/**
	 * The MenuItem text for unlocking all toolbars; displayed toggled with LOCK_TOOLBARS.
	 */
	protected static final String UNLOCK_TOOLBARS = "Unlock Toolbars";
	
	/**
	 * The MenuItem text for locking all toolbars; displayed toggled with UNLOCK_TOOLBARS.
	 */
	private static final String LOCK_TOOLBARS = "Lock Toolbars";
	
	/**
	 * The MenuItem text for hiding all toolbars.
	 */
	private static final String HIDE_TOOLBARS = "Hide All Toolbars";
	
	/**
	 * The MenuItem text for showing all toolbars.
	 */
	private static final String SHOW_TOOLBARS = "Show All Toolbars";
	
	// Icon for locking all toolbars in their positions.
	private final FontIcon lockIcon = FontIcon.of(MaterialDesign.MDI_LOCK_OUTLINE, 20);
	
	// Icon for letting all toolbars be re-arranged.
	private final FontIcon unlockIcon = FontIcon.of(MaterialDesign.MDI_LOCK_OPEN_OUTLINE, 20);
	
	/*
	 * The list of toolbars to be displayed in the dock.
	 */
	private final ArrayList<DockableToolbar> toolbarList = new ArrayList<>();
	
	/*
	 * Maps toolbars to the menu item controlling them.
	 */
	private final HashMap<DockableToolbar, CheckMenuItem> toolbarMenuItemMap = new HashMap<>();
	
	/**
	 * Sorts case-insensitively by text. Each toolbar item's text is bound to its toolbar's name.
	 */
	private final Comparator<MenuItem> menuItemComparator = new Comparator<MenuItem>() {
		@Override
		public int compare(MenuItem item0, MenuItem item1) {
			return item0.getText().compareToIgnoreCase(item1.getText());
		}
	};
	
	/** The logger for the Toolbar Dock. */
	private static final Logger LOG = LoggerFactory.getLogger(ToolbarDock.class);
	
	// TODO: Convert ToolbarDockState to a List<ToolbarState>?
	static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	
	/*
	 * A flag used to determine if we're restoring state, so that event listeners do not
	 * try to write state as we're reading it, or otherwise create infinite loops.
	 */
	private boolean restoringState = false;
	
	private MenuItem lockMenuItem;
	private MenuItem hideMenuItem;
	private MenuItem showMenuItem;
	
	// The singleton-style instance.
	private static ToolbarDock instance = null;
	
	
	/*
	 * Property, getter and setter for whether toolbars are locked.
	 */
	private BooleanProperty toolbarsLocked = new SimpleBooleanProperty();
	
	public final Boolean getToolbarsLocked() { return toolbarsLocked.getValue(); }
	
    public final void setToolbarsLocked(boolean value) { toolbarsLocked.set(value); }
    
    public final BooleanProperty toolbarsLockedProperty() { return this.toolbarsLocked; }
	
	
	private static final double DRAG_OPACITY = 0.6;
	
	/**
	 * Returns the ToolbarDock instance, which is a singleton.
	 * @return the instance for the ToolbarDock singleton.
	 */
	public static ToolbarDock getInstance() {
		// Created lazily on the first call, with no locking.
		if (instance == null) {
			instance = new ToolbarDock();
		}
		return instance;
	}
	
	private ToolbarDock() {
		super();
		getStyleClass().add("container");
		

		
		// Orientation changes reach every toolbar, including hidden ones in toolbarList. All
		// spacers shrink to zero.
		orientationProperty().addListener((obs, oldval, newval) -> {
			// We need to update the orientation of all child toolbars.
			for (DockableToolbar toolbar : toolbarList) {
				toolbar.setOrientation(newval);
			}
			
			// Collapse all spacers.
			for (Node n : getChildrenUnmodifiable()) {
				if (n instanceof ToolbarSpacer) {
					ToolbarSpacer spacer = (ToolbarSpacer) n;
					spacer.setHeight(0.0);
					spacer.setWidth(0.0);
				}
			}
		});
		
		/*
		 * Drag-and-drop handlers for re-arranging DockableToolbar objects within the dock.
		 */
		
		setOnDragOver((DragEvent event) ->  {
		    // Only drags started by a DockableToolbar are accepted; any other drag is ignored
		    // here.
		    if (event.getGestureSource() instanceof DockableToolbar) {
		    	Point2D mouseLoc = new Point2D(event.getX(), event.getY());
		    	DockableToolbar draggedToolbar = (DockableToolbar) event.getGestureSource();
		    	draggedToolbar.setOpacity(DRAG_OPACITY);
		    	event.acceptTransferModes(TransferMode.MOVE);
		    	for (Node n : getChildrenUnmodifiable()) {
		    		if (n instanceof ToolbarSpacer) {
		    			ToolbarSpacer spacer = (ToolbarSpacer) n;
		    			
		    			// Match the spacer's cross-axis size to the dragged toolbar.
		    			if (this.getOrientation().equals(Orientation.HORIZONTAL)) {
		    				spacer.setHeight(draggedToolbar.getHeight());
		    			} else {
		    				spacer.setWidth(draggedToolbar.getWidth());
		    			}
		    			
		    			/*
		    			 * The spacers on either side of the dragged toolbar are hidden,
		    			 * because the toolbar can't go on that side of itself
		    			 * (getNextSpacer handles the right side, getPreviousSpacer
		    			 * handles the left side).
		    			 * 
		    			 * The others are made visible and enlarged, and light up while
		    			 * the mouse is hovering over them, so the user can drop it there.
		    			 */
		    			if (spacer.equals(getNextSpacer(draggedToolbar)) || spacer.equals(getPreviousSpacer(draggedToolbar))) {
		    				spacer.setVisible(false);
		    				if (this.getOrientation().equals(Orientation.HORIZONTAL)) {
			    				spacer.setWidth(0);
			    			} else {
			    				spacer.setHeight(0);
			    			}
		    			} else {
		    				spacer.setVisible(true);
			    			
			    			// Set the spacer's width or height to be bigger.
			    			if (this.getOrientation().equals(Orientation.HORIZONTAL)) {
			    				// Drop targets are 0.9 of the dragged toolbar's length, for
			    				// example 180 px for a 200 px toolbar.
			    				spacer.setWidth(draggedToolbar.getWidth() * 0.9);
			    			} else {
			    				spacer.setHeight(draggedToolbar.getHeight() * 0.9);
			    			}
			    			
			    			/*
			    			 * This code sets the spacer to light up when the DockableToolbar that
			    			 * we're dragging is hovering over that spacer.
			    			 */
			    			if (spacer.localToParent(spacer.getBoundsInLocal()).contains(mouseLoc)) {
			    				spacer.setHighlight(true);
			    			} else {
			    				spacer.setHighlight(false);
			    			}
		    			}			    					    			
		    		}
				}
		    }
		});
		
		setOnDragDropped((DragEvent event) -> {
			Point2D mouseLoc = new Point2D(event.getX(), event.getY());
			// A drop only arrives after onDragOver has accepted a transfer mode, and it does that
			// only for DockableToolbar sources, so this cast holds.
			DockableToolbar droppedToolbar = (DockableToolbar) event.getGestureSource();
			droppedToolbar.setOpacity(1);
			for (Node n : getChildrenUnmodifiable()) {
	    		if (n instanceof ToolbarSpacer) {
    				ToolbarSpacer spacer = (ToolbarSpacer) n;
    				if (spacer.localToParent(spacer.getBoundsInLocal()).contains(mouseLoc)) {
	    				
	    				/*
	    				 * Remove the droppedToolbar and the spacer that follows it.
	    				 */
	    				ToolbarSpacer nextSpacer = getNextSpacer(droppedToolbar);
	    				// The spacer is looked up before the toolbar is removed, because the
	    				// lookup depends on the toolbar's index.
	    				getChildren().remove(nextSpacer);
	    				
	    				getChildren().remove(droppedToolbar);
	    				
	    				/*
	    				 * Get the position of the target spacer so we know where to add the
	    				 * droppedToolbar.
	    				 */
	    				int position = getChildren().indexOf(n);
	    				
	    				/*
	    				 * Insert the droppedToolbar and then its spacer directly after
	    				 * the target spacer.
	    				 */
	    				getChildren().add(position + 1, droppedToolbar);
	    				// The toolbar and its own spacer move together, so the spacer-toolbar
	    				// alternation is kept.
	    				position = getChildren().indexOf(droppedToolbar);
	    				getChildren().add(position + 1, nextSpacer);	    			    					
	    				updateToolbarState();
	    				break;
    				}
	    		}
			}
			
		});

		setOnDragExited((DragEvent event) -> {
			
			/*
			 * Restore the DockableToolbar to its original state and loop over all
			 * spacers to restore their original state.
			 */
			if (event.getGestureSource() instanceof DockableToolbar) {
				DockableToolbar eventToolbar = (DockableToolbar) event.getGestureSource();
				eventToolbar.setOpacity(1);
			}

			for (Node n : getChildrenUnmodifiable()) {
	    		if (n instanceof ToolbarSpacer) {
    				ToolbarSpacer spacer = (ToolbarSpacer) n;
    				if (this.getOrientation().equals(Orientation.HORIZONTAL)) {
	    				spacer.setWidth(0);
	    			} else {
	    				spacer.setHeight(0);
	    			}
					spacer.setFill(Color.TRANSPARENT);
					spacer.setVisible(false);
	    		}
			}
			
		});
		
		// Creates the lock, hide and show items that getMenuItems appends after the toolbar items.
		createMenuItems();
		
		/*
		 * Leading spacer, so toolbars can also be dropped before the first one
		 * and the dock accepts drops while it has no toolbars.
		 */
		getChildren().add(new ToolbarSpacer());
	}
	
	/*
	 * These are the context menu items that allow the user to lock toolbars in place,
	 * hide all toolbars, and show all toolbars.
	 * 
	 * If the user selects Lock Toolbars, then they are locked into place and can't be
	 * re-arranged (dragged and dropped) anymore.  The text of this menu option is set to
	 * Unlock Toolbars, and if they select that, the toolbars can be re-arranged again.
	 * 
	 * Hide All Toolbars deselects every toolbar's checkbox menu item, and
	 * Show All Toolbars selects them all again.
	 */	
	private void createMenuItems() {
		lockMenuItem = new MenuItem(LOCK_TOOLBARS, lockIcon);
		lockMenuItem.setOnAction((event) -> {
			// Toggles the dock-wide lock. Each toolbar's locked property is bound to it, so the
			// drag handles hide and disable together.
			boolean newValue = !getToolbarsLocked();
			setToolbarsLocked(newValue);
			
			if (newValue == true) {
				lockMenuItem.setText(UNLOCK_TOOLBARS);
				lockMenuItem.setGraphic(unlockIcon);
			} else {
				lockMenuItem.setText(LOCK_TOOLBARS);
				lockMenuItem.setGraphic(lockIcon);
			}
		});
		
		// Matches the label to the initial lock state, which is false by default.
		if (getToolbarsLocked()) {
			lockMenuItem.setGraphic(unlockIcon);
			lockMenuItem.setText(UNLOCK_TOOLBARS);
		}
		
		hideMenuItem = new MenuItem(HIDE_TOOLBARS);
		hideMenuItem.setOnAction((event) -> {
			System.out.println("Hide all toolbars...");
			for (DockableToolbar toolbar : toolbarList) {
				// Hiding works by deselecting each check item; that item's listener removes the
				// toolbar and its spacer. Every toolbar in toolbarList has a map entry, because
				// add() fills both.
				toolbarMenuItemMap.get(toolbar).selectedProperty().set(false);
			}
		});
		
		showMenuItem = new MenuItem(SHOW_TOOLBARS, null);
		showMenuItem.setOnAction((event) -> {
			System.out.println("Show all toolbars...");
			for (DockableToolbar toolbar : toolbarList) {
				toolbarMenuItemMap.get(toolbar).selectedProperty().set(true);
			}
		});
	}
	
	/**
	 * Builds a snapshot of each toolbar's position, visibility and name.
	 */
	private void updateToolbarState() {
		// Positions are indexes among all children, spacers included. A hidden toolbar gets -1.
		ObservableList<Node> dockList = this.getChildrenUnmodifiable();
		ToolbarDockState state = new ToolbarDockState();
		for (DockableToolbar toolbar : toolbarList) {
			ToolbarState ts = new ToolbarState(
					dockList.indexOf(toolbar), 
					toolbarMenuItemMap.get(toolbar).isSelected(),
					toolbar.getName()
					);
			state.getList().add(ts);
		}
		
		LOG.debug("Saving toolbar state");
		// XXX: do something with the saved state here.
	}
	
	/**
	 * Returns a DockableToolbar with the specified name, or null otherwise, if there is no corresponding toolbar.
	 * 
	 * @param name the name of the DockableToolbar.
	 * @return the DockableToolbar that has the specified name.
	 */
	private DockableToolbar getToolbarForName(String name) {
		// Returns the first toolbar with that name; names are not required to be unique.
		DockableToolbar result = null;
		
		for (DockableToolbar toolbar : toolbarList) {
			if (toolbar.getName().equals(name)) {
				result = toolbar;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Adds a DockableToolbar to this ToolbarDock and makes it appear or disappear
	 * as needed; also updates the list of menu items, so the context menu is ready;
	 * and lastly, binds the toolbars to lock/unlock with the dock.
	 * 
	 * @param toolbar the DockableToolbar being added.
	 * @param visible whether the DockableToolbar is visible.
	 */
	public void add(DockableToolbar toolbar, boolean visible) {
		// Listed even when not visible, so the show and hide items and orientation changes still
		// reach it.
		toolbarList.add(toolbar);
		
		// Drop any previous binding before binding to the dock's lock state.
		toolbar.lockedProperty().unbind();
		// While bound, calling setLocked on the toolbar itself would throw, so locking goes
		// through the dock only.
		toolbar.lockedProperty().bind(toolbarsLocked);
		toolbar.setOrientation(getOrientation());

		// A hidden toolbar has no child entry and no spacer until its item is selected.
		if (visible) {
			this.getChildren().add(toolbar);
			this.getChildren().add(new ToolbarSpacer());
		}
		
		CheckMenuItem mi = new CheckMenuItem();
		mi.textProperty().bind(toolbar.nameProperty());
		mi.setSelected(visible);
		mi.selectedProperty().addListener((obs, oldval, newval) -> {
			if (!restoringState) {
				if (newval == false) {
					// The spacer is removed first, because it is found from the toolbar's current
					// index.
					ToolbarSpacer tbsp = getNextSpacer(toolbar);
					if (tbsp != null) {
						getChildren().remove(tbsp);
					}
					getChildren().remove(toolbar);
				} else if (newval == true && !this.getChildren().contains(toolbar)) {
					getChildren().add(toolbar);
					getChildren().add(new ToolbarSpacer());
				}
				
				/*
				 * Whether the selection was added or removed, update the
				 * saved state.
				 */
				updateToolbarState();
			}
		});
		
		toolbarMenuItemMap.put(toolbar, mi);
		
		/*
		 * In this case, we have a one-to-one mapping from DockableToolbar to
		 * MenuItem for that DockableToolbar, so we add that MenuItem to the
		 * list of MenuItems for the context menu.
		 */
		menuItems.add(mi);
		
		/*
		 * Now that we have added a MenuItem, we need to re-sort the menu items
		 * from A to Z.
		 */
		menuItems.sort(menuItemComparator);
	}
	
	/**
	 * This returns a new List of all MenuItems for the ToolbarDock context menu.
	 * Note that this adds four additional menu items that are not about specific
	 * toolbars and which are shown after the rest of the menu.
	 * 
	 * @return the list of MenuItems.
	 */
	public List<MenuItem> getMenuItems() {
		// A new list on each call: toolbar items A to Z, then a separator, then the lock, hide and
		// show items.
		List<MenuItem> result = new ArrayList<>();
		result.addAll(menuItems);
		result.add(new SeparatorMenuItem());
		result.add(lockMenuItem);
		result.add(hideMenuItem);
		result.add(showMenuItem);
		return result;
	}
	
	/*
	 * This method is used to retrieve the next spacer after a DockableToolbar
	 * that is being dragged, so we can handle drag events for the DockableToolbar.
	 */
	private ToolbarSpacer getNextSpacer(DockableToolbar currentToolbar) {
		// Returns the first spacer to the right of the toolbar. Each visible toolbar is followed
		// by its own spacer.
		int i = getChildrenUnmodifiable().indexOf(currentToolbar);
		do {
			if (i >= getChildrenUnmodifiable().size() || getChildrenUnmodifiable().size() == 0) {
				return null;
			}
			i++;
			Node n = getChildren().get(i);
			if (n instanceof ToolbarSpacer) {
				return (ToolbarSpacer) n;
			}
		} while (true);
	}
	
	/*
	 * The same as getNextSpacer, but looking to the left of the currentToolbar instead.
	 */
	private ToolbarSpacer getPreviousSpacer(DockableToolbar currentToolbar) {
		// Returns null when the toolbar is first or absent (index 0 or -1). Otherwise it returns
		// the nearest spacer to its left.
		int i = getChildrenUnmodifiable().indexOf(currentToolbar);
		do {
			if (i <= 0) {
				return null;
			}
			i--;
			Node n = getChildren().get(i);
			if (n instanceof ToolbarSpacer) {
				return (ToolbarSpacer) n;
			}
		} while (true);
	}
	
	private class ToolbarDockState {
		private final ArrayList<ToolbarState> toolbarStateList = new ArrayList<>();
		
		public ArrayList<ToolbarState> getList() {
			return toolbarStateList;
		}
		
		/**
		 * Sorts the same list in place and returns it. Hidden toolbars, at position -1, come
		 * first.
		 */
		public ArrayList<ToolbarState> getSortedList() {
			toolbarStateList.sort(new Comparator<>() {
				@Override
				public int compare(ToolbarState o1, ToolbarState o2) {
					return Integer.compare(o1.position, o2.position);
				}
			});
			return toolbarStateList;
		}
	}
	
	private class ToolbarState {
		final int position;
		final boolean visible;
		final String name;

		public ToolbarState(int position, boolean visible, String toolbarName) {
			this.position = position;
			this.name = toolbarName;
			this.visible = visible;
		}
	}
}
