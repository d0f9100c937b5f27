/*
 * Shows the events of one event table as a paged gallery of spectrogram tiles in a non-modal
 * dialog. The constructor takes the tab pane's current table, builds a toolbar (table selector,
 * refresh, previous/next page, grid size) and fills a grid with one GramTile per event on the
 * current page, keyed by event definition in gramTileMap. startEvent is the list index of the
 * first tile on the page and curEvent the selected event. Page moves rebuild the tiles and
 * re-enable the buttons at once, while tile extents and labels are refreshed later through
 * Platform.runLater. Arrow keys move the selection; other keys go to an annotation key handler,
 * after which the selection advances.
 */
package edu.nornedor.raven.core.review;

import edu.nornedor.raven.core.annotation.AnnotationKeyHandler;
import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.chart.GramTile;
import edu.nornedor.raven.core.chart.overlay.AnnotationDataOverlay;
import edu.nornedor.raven.core.chart.overlay.ChartOverlay;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.table.EventTabPaneController;
import edu.nornedor.raven.core.table.EventTableController;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.ui.GridSizeSelector;
import edu.nornedor.raven.core.ui.RavenDialog;
import edu.nornedor.raven.core.view.ChartDisplayWindow;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.SetChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.stage.Modality;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.coreui.CoreUiFree;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign.MaterialDesign;

@Slf4j
public class ReviewWindow {
    /**
     * Root node holding the toolbar and the scrolled grid; it becomes the dialog content and
     * receives the key presses.
     */
    @Getter   private final BorderPane                  pane;
    /**
     * Created on the first showAndWait call and reused afterwards.
     */
    private       RavenDialog<ButtonType>               dialog;
    private final SignalChartWindow                     parent;

    /**
     * The parent window's color map property, passed to every tile that is built.
     */
    @Getter   private final ObjectProperty<InterpolatedColorMap> tileColorMapProperty;
    private final GramParameters                        params;
    @Getter   private final SimpleObjectProperty<GramParameters> gramParamsProperty;
    /**
     * Registered with the parent window in the constructor; selectTile and
     * setOverlayPropertyVisible use it as an AnnotationDataOverlay.
     */
    private final ChartOverlay mainReviewOverlay;
    private final EventTabPaneController                eventTabPaneController;
    @Setter   private ReviewGalleryToolboxPanel         galleryToolbox;
              /**
               * Current grid size; a page holds rows*cols events, e.g. 4 x 5 = 20.
               */
              int                                       rows = 4, cols = 5;
    /**
     * Tiles built for the current table, by event; buildTiles only adds or replaces entries, so
     * tiles from pages shown earlier stay until switchToTable sees a different list.
     */
    @Getter   private final HashMap<EventDefinition, GramTile> gramTileMap = new HashMap<>();
              /**
               * List index of the first event shown; setEventList can set it to a value that is
               * not a multiple of the page size.
               */
              int                                       startEvent = 0;
              /**
               * Index of the selected event, moved by the goto*Selection methods and by
               * selectEvent.
               */
              int                                       curEvent   = startEvent;
              /**
               * Null while no table is selected.
               */
              @Getter private ObservableList<EventTableEntry>      eventList;
    private       String                                tableName;
    private       EventTableController                  eventTableController;
    private final GridPane                              grid = new GridPane();
    private       Button                                btnNext;
    private       Button                                btnPrev;
    private       ComboBox<String>                      tableSelector;
    @Getter
    private final ReviewGalleryMultiSelectListener      reviewGalleryMultiSelectListener;
    @Getter
    private       String                                idLabelColumn;
    private       boolean                               useLabelAsId = false;
    private       Boolean                               alsoShowIdNum = false;
    @Getter
    @Setter
    private       boolean                               rescaleTiles = false;
    /**
     * Rebuilt from the table's entries whenever a non-empty table is selected.
     */
    private final TileBoundingBuckets tileBoundingBuckets = new TileBoundingBuckets();
    /**
     * Built on first use by getAnnotationKeyHandler.
     */
    private       AnnotationKeyHandler                  annotationKeyHandler;

    public ReviewWindow(SignalChartWindow p, EventTabPaneController eventTabPaneController) {
        parent = p;
        this.eventTabPaneController = eventTabPaneController;

        // With no current table the list stays null, so buildTiles leaves the grid empty and
        // updateButtons disables both buttons (0 + 20 >= 0 and 0 - 20 < 0).
        if (eventTabPaneController.getCurrentTable() == null) {
            tableName = "(none)";
            eventList = null;
        } else {
            eventTableController = eventTabPaneController.getCurrentTable();
            tableName = eventTableController.getName();
            eventList = eventTableController.getEvents();
            tileBoundingBuckets.setTableEntries(eventTableController.getEvents());
            tileBoundingBuckets.buildAverageBounds();
        }
        reviewGalleryMultiSelectListener = new ReviewGalleryMultiSelectListener(this);

        tileColorMapProperty = parent.getColorMapProperty();
        params = new GramParameters();
        gramParamsProperty = parent.getGramParamsProperty();

        // Create an independent annotation overlay and register it with SignalChartWindow.
        mainReviewOverlay = new AnnotationDataOverlay();
        p.setReviewOverlay(mainReviewOverlay);

        // Build the pane.
        ScrollPane pane = new ScrollPane();
        grid.setVgap(0);
        grid.setHgap(0);
        grid.setPadding(new Insets(0));

        pane.setContent(grid);
        this.pane = new BorderPane();
        this.pane.setId("reviewPane");
        this.pane.setTop(buildToolbar());
        // Must follow buildToolbar: setRowsCols calls updateButtons, which uses btnNext and
        // btnPrev created there.
        setRowsCols(rows, cols);
        // Runs after setRowsCols so the tile loop uses the final page size.
        buildTiles();
        this.pane.setCenter(pane);

        // Watch for resize events.
        this.pane.layoutBoundsProperty().addListener(
                (ChangeListener<Bounds>) (observable, oldBounds, newBounds) -> {
                    setGalleryLayoutSize(newBounds);
                });

        // Key presses on the whole pane feed the selection and annotation logic.
        this.pane.setOnKeyPressed(event -> handleReviewKeyPressed((KeyEvent) event));

        updateButtons();
    }

    private void setGalleryLayoutSize(Bounds newBounds) {
        double w = newBounds.getWidth();
        double h = newBounds.getHeight();
        // Skips empty bounds, such as zero size before the first layout; otherwise it subtracts
        // fixed margins, e.g. 820x660 gives a grid of 800x600.
        if (w*h > 1.0) {
            w -= 20;
            h -= 60;
            log.info("Resizing grid area to {}x{}", w, h);
            grid.setMaxWidth(w);
            grid.setMaxHeight(h);
            grid.setPrefWidth(w);
            grid.setPrefHeight(h);
        }
    }

    /**
    *  Request a new layout of the pane and then re-select the grid size to fit it.
    */
    public void refreshLayout() {
        pane.requestLayout();
        // Deferred so the grid size is picked from sizes measured after the requested layout pass.
        Platform.runLater(this::autoSelectGridSize);
    }

    /**
    *  Toggle overlay visibility.
    */
    public void setOverlayVisible(boolean b) {
        mainReviewOverlay.setVisible(b);
        mainReviewOverlay.refreshOverlay();
    }

    /**
     * Lays the toolbar out in three equal columns: table controls in the first, navigation and
     * grid size in the second, the third left empty.
     */
    private GridPane buildToolbar() {

        Label lblSource = new Label("Source Table:");
        tableSelector = new ComboBox<>();
        // Called after the ComboBox exists, because it fills the combo box and attaches listeners
        // to it.
        buildTableSelector();

        Button refreshButton = new Button(null, FontIcon.of(MaterialDesign.MDI_REFRESH, 20));
        refreshButton.setId("refreshButton");
        refreshButton.setOnAction(e -> {
            // Tiles are rebuilt now; their extents and labels are refreshed on a later pulse, the
            // same pattern as the paging and size buttons below.
            buildTiles();
            Platform.runLater(this::refreshPage);
        });

        HBox tableBox = new HBox(20, lblSource, tableSelector, refreshButton);
        tableBox.setPadding(new Insets(10));
        tableBox.setAlignment(Pos.CENTER_LEFT);

        btnPrev = new Button(null, FontIcon.of(CoreUiFree.ARROW_LEFT, 25));
        btnPrev.setOnAction(event -> {
            gotoPreviousPage();
            Platform.runLater(this::refreshPage);
        });
        btnPrev.getStyleClass().add("raven-button");

        btnNext = new Button(null, FontIcon.of(CoreUiFree.ARROW_RIGHT, 25));
        btnNext.setOnAction(event -> {
            gotoNextPage();
            Platform.runLater(this::refreshPage);
        });
        btnNext.getStyleClass().add("raven-button");

        GridSizeSelector sizeSelector = new GridSizeSelector(4, 5, 10, 15);
        sizeSelector.setOnSizeSelected(() -> {
            // A new size rebuilds the current page with the new row and column counts.
            setRowsCols(sizeSelector.getSelectedRows(), sizeSelector.getSelectedColumns());
            buildTiles();
            Platform.runLater(this::refreshPage);
        });
        HBox buttonContainer = new HBox(20, btnPrev, btnNext, sizeSelector);
        buttonContainer.setAlignment(Pos.CENTER);
        buttonContainer.setSpacing(15);
        buttonContainer.setPadding(new Insets(10));

        GridPane toolbarContainer = new GridPane();
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(33);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(33);
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setPercentWidth(33);
        toolbarContainer.getColumnConstraints().addAll(col1, col2, col3);
        toolbarContainer.add(tableBox, 0, 0);
        toolbarContainer.add(buttonContainer, 1, 0);

        return toolbarContainer;

    }

    /**
     * Uses the first tile's layout size as the cell size, e.g. a 1000x600 pane with 200x150 tiles
     * gives 4 rows and 5 columns. It only sets the dimensions; the tiles are rebuilt only when a
     * caller runs buildTiles afterwards, as switchToTable does. With an empty grid the dimensions
     * stay as they are.
     */
    private void autoSelectGridSize() {
        if (grid.getChildren().isEmpty()) return;

        double pw = ((Node) grid.getChildren().get(0)).getLayoutBounds().getWidth();
        double pH = ((Node) grid.getChildren().get(0)).getLayoutBounds().getHeight();
        double w = pane.getWidth();
        double h = pane.getHeight();

        setRowsCols(Math.max(1, (int)(h / pH)), Math.max(1, (int)(w / pw))); // one tile at least, also on a small pane
    }

    public void handleReviewKeyPressed(KeyEvent event) {
        log.info("KeyPressed: {}", event.getCode());
        // Arrow keys are consumed so they move the gallery selection; any other key goes to the
        // annotation handler for the current table and then advances to the next event.
        if (event.getCode().isArrowKey()) {
            switch (event.getCode()) {
                case LEFT  -> gotoPrevSelection();
                case RIGHT -> gotoNextSelection();
                case UP    -> gotoPrevRowSelection();
                case DOWN  -> gotoNextRowSelection();
                default    -> {}
            }
            event.consume();
        } else {
            getAnnotationKeyHandler().handleKeyPressed(event, eventTableController);
            if (eventList != null) gotoNextSelection();
        }
    }

    /**
     * Keeps the combo box in step with the tab pane: picking a name switches table, a change in
     * the set of names refills the list and re-applies the selected name, and a new current table
     * (null ignored) switches to it.
     */
    private void buildTableSelector() {
        tableSelector.getItems().setAll(eventTabPaneController.getTableNames());
        tableSelector.getSelectionModel().selectedItemProperty().addListener(
            (ChangeListener<String>) (observable, oldName, newName) -> switchToTable(newName)
        );

        // Handle changes from the event tab pane.
        eventTabPaneController.getTableNames().addListener((SetChangeListener<String>) change -> {
            log.info("Refreshing table list");
            tableSelector.getItems().clear();
            tableSelector.getItems().setAll(eventTabPaneController.getTableNames());
            switchToTable(tableSelector.getSelectionModel().getSelectedItem());
        });

        // Handle changes from the chart display window.
        eventTabPaneController.getCurrentTableProperty().addListener(
                (ChangeListener<EventTableController>) (observable, oldTable, newTable) -> {
                    if (newTable != null) switchToTable(newTable.getName());
                });

    }

    /**
     * A null name returns at once. An unknown name leaves eventTableController null and returns
     * without touching the list or tiles.
     */
    private void switchToTable(String tableName) {
        if (tableName == null) return;
        log.info("Switching table to {}", tableName);
        eventTableController = eventTabPaneController.getTableController(tableName);
        if (eventTableController == null) return;
        this.tableName       = eventTableController.getName();
        // The old map is dropped only when the list object changes; reselecting the same table
        // keeps it, and buildTiles then replaces its entries.
        if (eventList != eventTableController.getEvents()) gramTileMap.clear(); // the tiles of the table shown before
        eventList            = eventTableController.getEvents();
        // A table switch always starts on the first page with the first event selected.
        curEvent             = 0;
        startEvent           = 0;
        if (eventList == null || eventList.isEmpty()) {
            log.debug("switchToTable: no events");
            buildTiles();
            updateButtons();
        } else {
            // Buckets are rebuilt before any tile is laid out. autoSelectGridSize measures the
            // tiles still in the grid, because buildTiles has not yet replaced them.
            tileBoundingBuckets.setTableEntries(eventTableController.getEvents());
            tileBoundingBuckets.buildAverageBounds();
            autoSelectGridSize();
            buildTiles();
            updateButtons();
            // galleryToolbox is dereferenced here, so its setter must have been called before a
            // non-empty table is selected.
            galleryToolbox.setSelectedEventsTable(eventTableController);
            Platform.runLater(this::refreshTileLayouts);
        }
    }

    /**
     * Walks the indices of the current page and sets each tile's extents. A start past the end
     * resets to 0, e.g. 12 events with startEvent 20. A short last page stops the loop early, e.g.
     * 23 events from start 20 covers indices 20 to 22.
     */
    public void refreshTileLayouts() {
        if (eventList == null || eventList.isEmpty()) {
            log.debug("refreshTileLayouts(): no events");
            return;
        }
        if (eventList.size() < startEvent+1) startEvent = 0;    // Reset to the start.
        log.debug("refreshTileLayouts(): # events = {}, rescale = {}", eventList.size(), rescaleTiles);
        for (int i = startEvent; i < startEvent + rows*cols; ++i) {
            EventDefinition eventDef;
            GramTile gramTile;
            try {
                eventDef = eventList.get(i).getDefinition();
            } catch (IndexOutOfBoundsException e) { break; }
            gramTile = gramTileMap.get(eventDef);
            // Events without a built tile come back null from the map and are skipped by
            // refreshSingleTileLayout.
            refreshSingleTileLayout(gramTile, eventDef);
        }
    }

    /**
     * In rescale mode the event's frequency span picks a bucket (2000 to 5000 Hz gives 3000), and
     * the tile is scaled to that bucket's duration and frequency range; with no bucket the tile is
     * left unchanged.
     */
    public void refreshSingleTileLayout(GramTile gramTile, EventDefinition eventDef) {
        if (gramTile == null) return;
        if (rescaleTiles) {
            double frequencyRange = eventDef.getMaxFreq() -  eventDef.getMinFreq();
            TileBoundingBuckets.TileBounds bounds = tileBoundingBuckets.getFrequencyBucketBounds(frequencyRange);
            if (bounds != null) {
                gramTile.rescaleExtents(eventDef, bounds.duration, bounds.freqRange);
            }
        } else {
            gramTile.buildExtents(eventDef);
        }
    }

    /**
     * Places a new tile for each event on the page in row-major order; with 5 columns, offset 6
     * from startEvent lands in column 1 of row 1. An existing tile for the same event is replaced
     * in the map.
     */
    private void buildTiles() {
        grid.getChildren().clear();

        if (eventList == null || eventList.isEmpty()) {
            return;
        }
        if (eventList.size() < startEvent+1) startEvent = 0;    // Reset to the start, as refreshTileLayouts does.

        int r = 0, c = 0;
        for(int i=startEvent; i < startEvent+rows*cols; ++i) {
            EventDefinition def;
            try {
                def = eventList.get(i).getDefinition();
            } catch (IndexOutOfBoundsException e) { break; }
            log.info("creating gram for {}", def);
            GramTile gram = new GramTile(parent, def, tileColorMapProperty, gramParamsProperty);
            grid.add(gram, c, r);
            gramTileMap.put(def, gram);

            // Increment the row and column counters.
            ++c;
            if (c >= cols) {
                c = 0;
                ++r;
            }
            // Reached when the last cell of the page is filled, at the same point where the loop
            // bound is reached.
            if (r >= rows) {
                log.info("done");
                break;
            }
        }
    }

    /**
    *  Set the event list to the specified table and start on a gallery page with the
    *  specified event as the first one.
    */
    public void setEventList(ObservableList<EventTableEntry> list, int currentSelection) {
        // The list must be non-null. The start is clamped to the list, e.g. a selection of 50 in
        // 30 events gives 29, so the page can start off a page boundary. curEvent and gramTileMap
        // are left as they are.
        eventList = list;
        startEvent = eventList.isEmpty() ? 0 : Math.max(0, Math.min(currentSelection, eventList.size()-1));
        log.info("rebuilding with {} events", eventList.size());
        buildTiles();
        updateButtons();
    }

    /**
    *  Set the event list to the specified table, keeping the current start event.
    */
    public void setEventList(ObservableList<EventTableEntry> list) {
        // Keeps the current page start, clamped to the new list's size.
        setEventList(list, startEvent);

    }

    /**
     * Next is disabled once the page end reaches the list size, e.g. 20 per page, 45 events and
     * start 40 gives 60 >= 45. Previous is disabled while a full page back would go below 0.
     */
    private void updateButtons() {
        int listSize = (eventList != null)? eventList.size() : 0;
        btnNext.setDisable(startEvent + rows * cols >= listSize);
        btnPrev.setDisable(startEvent - rows * cols < 0);
    }

    private void setRowsCols(int rows, int cols) {
        // Only checked with assertions enabled; autoSelectGridSize keeps both counts at 1 or more.
        assert rows > 0 && cols > 0;
        this.rows = rows;
        this.cols = cols;

        // Constraints are rebuilt so every row and column grows equally and tiles are centered in
        // their columns.
        grid.getRowConstraints().clear();
        grid.getColumnConstraints().clear();

        for(int i=0; i<cols; ++i) {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setHgrow(Priority.ALWAYS);
            cc.setHalignment(HPos.CENTER);
            grid.getColumnConstraints().add(cc);
        }
        for(int i=0; i<rows; ++i) {
            RowConstraints rc = new RowConstraints();
            rc.setVgrow(Priority.ALWAYS);
            grid.getRowConstraints().add(rc);
        }
        // Button states depend on the page size, so they are recomputed after the grid size
        // changes.
        updateButtons();
    }

    private void gotoNextPage() {
        // No upper bound here; buildTiles and refreshTileLayouts reset a start past the end to 0.
        startEvent += rows*cols;
        buildTiles();
        updateButtons();
    }

    private void gotoPreviousPage() {
        // Clamped at 0, so from start 10 with 20 per page it goes to 0.
        startEvent = Math.max(0, startEvent - rows*cols);
        buildTiles();
        updateButtons();
    }

    /**
    *  Determine if the specified event index, is on the current page.
    */
    public boolean isEventOnCurrentPage(int idx) {
        if (idx < 0) return false;
        int pageSize = rows*cols;
        // With start 20 and 20 per page, indices 20 to 39 are on the page.
        return (idx >= startEvent && idx < startEvent + pageSize);
    }

    /**
    *  If not currently on the page that includes the specified event index, go to that page.
    *
    *  @return  true if the page was changed
    */
    public boolean gotoPageWithEvent(int idx) {
        if (idx < 0) return false;
        int oldStart = startEvent;
        int pageSize = rows*cols;
        // Aligns the start to the page boundary that holds idx, e.g. idx 27 with 20 per page gives
        // 20. Tiles are rebuilt only when the start moves.
        startEvent = (idx/pageSize)*pageSize;
        boolean pageChanged = oldStart != startEvent;
        if (pageChanged) {
            buildTiles();
            updateButtons();
        }
        return pageChanged;
    }

    public Optional<ButtonType> showAndWait() {
        log.info("showing dialog");

        // The title is set once, from the table name at first display.
        if (dialog == null) {
            dialog = new RavenDialog<>(parent.getFxWindow());
            dialog.initModality(Modality.NONE);
            dialog.setResizable(true);
            dialog.setTitle("Review Events - " + tableName);
            dialog.getDialogPane().setContent(pane);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        }

        // Shown non-modally, so the method returns an empty Optional at once instead of waiting
        // for a button.
        dialog.show();
        return Optional.empty();
    }

    public void close() {
        dialog.close();
    }

    /**
     * Refreshes extents before labels for the tiles on the current page.
     */
    public void refreshPage() {
        refreshTileLayouts();
        refreshAllTileLabels();
    }

    private void refreshCurrentEvent(boolean pageChanged) {
        EventDefinition def = eventList.get(curEvent).getDefinition();
        // The parent's selection manager is updated only if another definition is active (compared
        // by reference). The deferred step refreshes extents and labels only after a page change,
        // and it returns focus to the pane so arrow keys keep arriving there.
        if (parent.getSelectionManager().getActiveSelection() != def) parent.getSelectionManager().activateSelection(def);
        Platform.runLater(() -> {
            if (pageChanged) {
                refreshTileLayouts();
                refreshAllTileLabels();
            }
            pane.requestFocus();
        });
    }

    public void gotoPrevSelection() {
        boolean pageChanged = false;
        // Stops at the first event; stepping before startEvent moves back one page.
        if (curEvent <= 0) return;
        --curEvent;
        if (curEvent < startEvent) {
            gotoPreviousPage();
            pageChanged = true;
        }
        refreshCurrentEvent(pageChanged);
    }

    public void gotoNextSelection() {
        boolean pageChanged = false;
        // Stops at the last event; with start 0 and 20 per page, moving from 19 to 20 goes past
        // the last index 19 and turns the page.
        if (curEvent >= eventList.size()-1) return;
        ++curEvent;
        int lastIdxOnPage = startEvent + rows * cols - 1;
        if (curEvent > lastIdxOnPage) {
            gotoNextPage();
            pageChanged = true;
        }
        refreshCurrentEvent(pageChanged);
    }

    public void gotoPrevRowSelection() {
        boolean pageChanged = false;
        // Moves up one row of cols events; with 5 columns an event at index 3 cannot move up.
        if (curEvent < cols) return;
        curEvent -= cols;
        if (curEvent < startEvent) {
            gotoPreviousPage();
            pageChanged = true;
        }
        refreshCurrentEvent(pageChanged);
    }

    public void gotoNextRowSelection() {
        boolean pageChanged = false;
        // Moves down one row only if a full row of events follows; with 23 events and 5 columns,
        // index 18 stays and index 17 moves to 22.
        if (curEvent >= eventList.size()-cols) return;
        curEvent += cols;
        int lastIdxOnPage = startEvent + rows * cols - 1;
        if (curEvent > lastIdxOnPage) {
            gotoNextPage();
            pageChanged = true;
        }
        refreshCurrentEvent(pageChanged);
    }

    /**
    *  Show the selected event in the overlay, positioned within the given tile, and refresh its label.
    */
    void selectTile(EventDefinition selected, Region tileOwner) {
        // The overlay reads the tab pane's current table, which can differ from
        // eventTableController after a switch made through this window's selector.
        if (mainReviewOverlay instanceof AnnotationDataOverlay aOverlay) {
            aOverlay.setEventTableController(eventTabPaneController.getCurrentTable());
            aOverlay.setPositionWithin(Pos.BOTTOM_LEFT, tileOwner);
            aOverlay.setCurrentEvent(selected);
        }
        refreshTileLabel(selected);
    }

    public AnnotationKeyHandler getAnnotationKeyHandler() {
        // Built once with the parent window's selection manager and the multi-select listener,
        // then cached.
        if (annotationKeyHandler == null) {
            annotationKeyHandler = new
                    AnnotationKeyHandler(eventTabPaneController,
                    getTileCharts().getSelectionManager(),
                    reviewGalleryMultiSelectListener);
        }
        return annotationKeyHandler;
    }

    public void applyAnnotation(AnnotationValueFieldRow row) {
        EventTableController currentTable = eventTableController;
        if (currentTable == null) return;
        // The button's text is the annotation key applied to the selected events of this window's
        // table.
        String key = row.applyBtn.getText();
        getAnnotationKeyHandler().applyAnnotationKeyMap(currentTable, key);

        refreshAllTileLabels();

        // Goto next if not in multi-select mode.
        if (!getTileCharts().getSelectionManager().isMultiSelectMode())
            gotoNextSelection();
    }

    public List<String> getCurrentAnnotationColumnList() {
        // Returns an empty list when the tab pane has no current table.
        if (eventTabPaneController.getCurrentTable() == null) return Collections.emptyList();
        return eventTabPaneController.getCurrentTable().getAnnotationColumns();
    }

    public ChartDisplayWindow getParentWindow() {
        return parent;
    }

    public void setSelectedEventList(List<EventDefinition> selectedEvents) {
        galleryToolbox.setSelectedEventList(selectedEvents);
    }

    public void selectEvent(EventDefinition def, int eventIdx) {
        // Keeps keyboard navigation continuing from the event picked outside the keys.
        curEvent = eventIdx;
        galleryToolbox.setSelectedEvent(parent, def);
    }

    public SignalChartWindow getTileCharts() {
        return parent;
    }

    public void setOverlayPropertyVisible(String labelName, Boolean visible) {
        // The overlay is cast directly, so it must be an AnnotationDataOverlay here; after the
        // rebuild the selected tile is refreshed.
        AnnotationDataOverlay overlay = (AnnotationDataOverlay) mainReviewOverlay;
        overlay.setLabelVisible(labelName, visible);
        overlay.rebuildOverlay();

        reviewGalleryMultiSelectListener.refreshCurrentlySelectedTile();
    }

    /**
     * Each label setting relabels every tile in gramTileMap at once.
     */
    public void setSelectionLabels(String idLabelColumn) {
        this.idLabelColumn = idLabelColumn;
        refreshAllTileLabels();
    }

    public void setUseColumnNameAsId(Boolean useColumnName) {
        useLabelAsId = useColumnName;
        refreshAllTileLabels();
    }

    public void setAlsoShowColumnId(Boolean alsoShowIdNum) {
        this.alsoShowIdNum = alsoShowIdNum;
        refreshAllTileLabels();
    }

    public void refreshAllTileLabels() {
        // Covers every tile in the map, including tiles built for pages shown earlier in the same
        // table.
        for(EventDefinition def: gramTileMap.keySet()) refreshTileLabel(def);
    }

    /**
     * The label is the event's id number unless a column is chosen and useLabelAsId is on. Then
     * the entry at idNum - 1 gives the column's value, e.g. id 7 reads index 6, and with
     * alsoShowIdNum the label is "7 - value". The lookup relies on list order matching the id
     * numbers.
     */
    public void refreshTileLabel(EventDefinition def) {
        if (def == null) return;
        GramTile tile = gramTileMap.get(def);
        if (tile == null) return;

        int    idNum = def.getIdNum();
        String label;

        if (useLabelAsId && idLabelColumn != null) {
            String idStr;
            idStr = eventList.get(idNum-1).getAnnotations().get(idLabelColumn);  // event numbers start at 1.
            if (alsoShowIdNum) {
                label = String.format("%d - %s", idNum, idStr);
            } else {
                label = idStr;
            }
        } else {
            label = String.valueOf(idNum);
        }
        tile.setLabel(label);
    }

    public void invertSelections() {
        // Passes every built tile, so inversion covers the same tiles as refreshAllTileLabels.
        reviewGalleryMultiSelectListener.invertTileSelections(gramTileMap);
    }

    public void selectAll() {
        reviewGalleryMultiSelectListener.selectTiles(gramTileMap);
    }
}
