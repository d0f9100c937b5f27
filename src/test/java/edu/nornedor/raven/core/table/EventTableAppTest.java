/*
 * Drives the EventTableTest app's window through TestFX. It covers tabs, cell edits with
 * validation, annotation columns and fill, number and timestamp formats, column configuration, and
 * saving and reopening a table. The helpers find the table of the selected tab, a column by its
 * RavenTableColumn name, and a cell by column and row. Labels come from the raven-core bundle in
 * the default locale, so clicks match the text on screen. The edit helpers refocus the window
 * first and wait for FX events after Enter, so the assertions see committed values.
 */
package edu.nornedor.raven.core.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.raven.core.chart.EventDefinition;
import edu.nornedor.raven.core.comp.ComponentProvider;
import edu.nornedor.raven.core.controls.RavenAnnotationColumn;
import edu.nornedor.raven.core.controls.RavenTableColumn;
import edu.nornedor.raven.core.view.SelectionDisplayHandler;

import java.io.File;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/** The jobs of the event-table test app EventTableTest, run through its window. */
@ExtendWith(ApplicationExtension.class)
class EventTableAppTest {

    /**
     * The same bundle and locale as the app, so the looked-up labels are exactly the ones shown.
     */
    private final ResourceBundle rb = ResourceBundle.getBundle("raven-core", Locale.getDefault());

    /**
     * Kept so that the save test can swap the scene root for a tab pane of its own.
     */
    private Stage stage;

    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        new EventTableTest().start(stage);
    }

    private TabPane tabPane(FxRobot robot) {
        return robot.lookup(".tab-pane").queryAs(TabPane.class);
    }

    @SuppressWarnings("unchecked")
    private TableView<EventTableEntry> table(FxRobot robot) {
        // Always the selected tab's table. After a table is opened, the new tab is the one
        // selected.
        Tab tab = tabPane(robot).getSelectionModel().getSelectedItem();
        return (TableView<EventTableEntry>) tab.getContent().lookup(".table-view");
    }

    private TableColumn<EventTableEntry, ?> column(FxRobot robot, String name) {
        // Fails the test with orElseThrow when no column has that name.
        return table(robot).getColumns().stream()
                .filter(c -> ((RavenTableColumn<?>) c).getColumnName().equals(name))
                .findFirst().orElseThrow();
    }

    private Node cell(FxRobot robot, TableColumn<EventTableEntry, ?> col, int row) {
        // Matches the TableCell of this exact column instance at this row index. TableView creates
        // cells only for the rows it shows, so the row must be on screen.
        return robot.lookup(n -> n instanceof TableCell<?, ?> c && c.getTableColumn() == col && c.getIndex() == row)
                .query();
    }

    private void addEvents(FxRobot robot) {
        // In this app the button adds ten events, the count addEventsAndEditACell checks.
        robot.clickOn("Add events");
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Under Xvfb no window manager gives the focus back to the table's window once a dialog closes. */
    private void focus(FxRobot robot) {
        // The focus request runs on the FX thread through interact.
        robot.interact(() -> table(robot).getScene().getWindow().requestFocus());
    }

    private void addAnnotationColumn(FxRobot robot, String name) {
        focus(robot);
        robot.rightClickOn(table(robot));
        robot.clickOn(rb.getString("annotation.add"));
        // Enter confirms the name dialog that the add-annotation menu item opens.
        robot.write(name).type(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void clickDefaultButton(FxRobot robot) {
        // The button is chosen by isDefaultButton rather than by label, so it does not depend on
        // the locale's wording.
        robot.clickOn(robot.lookup(".dialog-pane .button").match(n -> ((Button) n).isDefaultButton())
                .queryAs(Button.class));
    }

    private void editCell(FxRobot robot, TableColumn<EventTableEntry, ?> col, int row, String text) {
        focus(robot);
        // A double-click starts editing and Enter commits the typed text.
        robot.doubleClickOn(cell(robot, col, row));
        robot.write(text).type(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    void newTabRenameAndCloseWithSavePrompt(FxRobot robot) {
        // The + tab adds a second table, named after the bundle's table label plus its number.
        robot.clickOn("+");
        assertEquals(2, tabPane(robot).getTabs().size());
        assertEquals(rb.getString("table") + " 2", tabPane(robot).getTabs().get(1).getText());

        robot.rightClickOn(rb.getString("table") + " 2").clickOn(rb.getString("rename.table"));
        robot.write("Robins").type(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Robins", tabPane(robot).getTabs().get(1).getText());

        // a table with events asks whether to save it: Cancel keeps the tab, No closes it
        addEvents(robot);
        // The list is taken once, so the same close button of the newest tab is clicked both
        // times.
        List<Node> closeButtons = List.copyOf(robot.lookup(".tab-close-button").queryAll());
        robot.clickOn(closeButtons.get(closeButtons.size() - 1));
        robot.clickOn(rb.getString("cancel"));
        assertEquals(2, tabPane(robot).getTabs().size());
        robot.clickOn(closeButtons.get(closeButtons.size() - 1));
        robot.clickOn(rb.getString("no"));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(1, tabPane(robot).getTabs().size());
    }

    @Test
    void addEventsAndEditACell(FxRobot robot) {
        addEvents(robot);
        TableView<EventTableEntry> tv = table(robot);
        assertEquals(10, tv.getItems().size());
        EventTableEntry first = tv.getItems().get(0);
        TableColumn<EventTableEntry, ?> endCol = column(robot, rb.getString("table.col.endTime"));

        // an end time before the begin time is refused, and so is text that is no number
        double end = first.getEndTime();
        // -1 would put the end before the begin. The edit is refused: the value stays and the cell
        // leaves edit mode.
        editCell(robot, endCol, 0, "-1");
        assertEquals(end, first.getEndTime());
        assertNull(tv.getEditingCell());
        robot.type(KeyCode.ESCAPE);
        editCell(robot, endCol, 0, "abc");
        assertEquals(end, first.getEndTime());
        assertNull(tv.getEditingCell());

        // a high frequency shown with a thousands comma is edited and taken
        TableColumn<EventTableEntry, ?> highCol = column(robot, rb.getString("table.col.highFreq"));
        // HOME moves the caret to the start and "1" is put in front. For example, "12,345" becomes
        // "112,345", which counts as over 100,000 only if the comma is read as a thousands
        // separator.
        robot.doubleClickOn(cell(robot, highCol, 1)).type(KeyCode.HOME).write("1").type(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(tv.getItems().get(1).getHighFreq() > 100_000);

        editCell(robot, endCol, 0, "50");
        // 50 seconds in the entry becomes 50,000,000,000 nanoseconds as the definition's max time.
        assertEquals(50.0, first.getEndTime());
        assertEquals(50_000_000_000L, first.getDefinition().getMaxTime());
    }

    @Test
    void annotationColumnFillRenameDelete(FxRobot robot) {
        addEvents(robot);
        addAnnotationColumn(robot, "species");
        TableView<EventTableEntry> tv = table(robot);
        TableColumn<EventTableEntry, ?> col = column(robot, "species");
        assertTrue(col instanceof RavenAnnotationColumn);

        editCell(robot, col, 0, "robin");
        assertEquals("robin", tv.getItems().get(0).getAnnotations().get("species"));

        // fill down rows 0-3 from row 0, then fill up rows 5-6 from row 6
        robot.clickOn(cell(robot, col, 0));
        // Shift-click extends the selection from row 0 to row 3, and the right-click falls inside
        // that range.
        robot.press(KeyCode.SHIFT).clickOn(cell(robot, col, 3)).release(KeyCode.SHIFT);
        robot.rightClickOn(cell(robot, col, 2)).clickOn(rb.getString("table.fill"))
                .clickOn(rb.getString("table.fill.down"));
        for (int i = 0; i < 4; i++) {
            assertEquals("robin", tv.getItems().get(i).getAnnotations().get("species"));
        }
        editCell(robot, col, 6, "wren");
        robot.clickOn(cell(robot, col, 5));
        robot.press(KeyCode.SHIFT).clickOn(cell(robot, col, 6)).release(KeyCode.SHIFT);
        robot.rightClickOn(cell(robot, col, 5)).clickOn(rb.getString("table.fill"))
                .clickOn(rb.getString("table.fill.up"));
        // Fill up copies row 6, the bottom of the 5 to 6 selection, into row 5. Row 4 lies
        // outside, so it keeps the empty default.
        assertEquals("wren", tv.getItems().get(5).getAnnotations().get("species"));
        assertEquals("", tv.getItems().get(4).getAnnotations().get("species"));

        focus(robot);
        robot.rightClickOn("species").clickOn(rb.getString("menu.rename"));
        robot.write("call").type(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();
        // Renaming moves every value to the new key and drops the old one.
        assertEquals("robin", tv.getItems().get(0).getAnnotations().get("call"));
        assertFalse(tv.getItems().get(0).getAnnotations().containsKey("species"));

        // values present: deleting asks first
        focus(robot);
        robot.rightClickOn("call").clickOn(rb.getString("menu.delete.column"));
        clickDefaultButton(robot);
        WaitForAsyncUtils.waitForFxEvents();
        // Once confirmed, the column is gone and its values are removed from the entries as well.
        assertTrue(tv.getColumns().stream().noneMatch(c -> c instanceof RavenAnnotationColumn));
        assertFalse(tv.getItems().get(0).getAnnotations().containsKey("call"));
    }

    private void showColumn(FxRobot robot, String name) {
        focus(robot);
        // In the column dialog, a name is selected in the hidden list and ">" moves it to the
        // shown list.
        robot.rightClickOn(table(robot)).clickOn(rb.getString("table.col.config"));
        robot.clickOn(name).clickOn(">");
        clickDefaultButton(robot);
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    void numberAndInstantFormats(FxRobot robot) {
        addEvents(robot);
        TableColumn<EventTableEntry, ?> highCol = column(robot, rb.getString("table.col.highFreq"));
        robot.rightClickOn(rb.getString("table.col.highFreq")).clickOn(rb.getString("menu.format"));
        // the dialog opens with the format chosen last time (user preferences): untick both boxes
        for (String box : List.of("decimals", "commas")) {
            CheckBox checkBox = robot.lookup(".check-box").match(n -> ((CheckBox) n).getText().contains(box))
                    .queryAs(CheckBox.class);
            // Only ticked boxes are clicked, so whatever the saved preference was, both end up
            // unticked.
            if (checkBox.isSelected()) {
                robot.clickOn(checkBox);
            }
        }
        robot.clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
        String text = ((TableCell<?, ?>) cell(robot, highCol, 0)).getText();
        // With decimals and commas off, the cell shows bare digits. The check expects exactly five
        // of them for the first row.
        assertTrue(text.matches("\\d{5}"), text);

        String timestamp = rb.getString("table.col.startTimestamp");
        showColumn(robot, timestamp);
        focus(robot);
        robot.rightClickOn(timestamp).clickOn(rb.getString("menu.format"));
        // The chosen pattern shows whole seconds, which the following regex checks.
        robot.clickOn(".combo-box").clickOn("<YYYY>-<MM>-<DD> <HH>:<mm>:<SS>");
        robot.clickOn("OK");
        WaitForAsyncUtils.waitForFxEvents();
        text = ((TableCell<?, ?>) cell(robot, column(robot, timestamp), 0)).getText();
        assertTrue(text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), text);

        // a timestamp entered sets the begin time, in whole seconds from the reference instant
        EventTableEntry first = table(robot).getItems().get(0);
        // The shown text is entered back. Because the format drops fractions of a second, the
        // begin time snaps to whole seconds.
        editCell(robot, column(robot, timestamp), 0, text);
        assertEquals(Math.rint(first.getBeginTime()), first.getBeginTime());
        // The definition's min time, in nanoseconds, must follow the edited begin time.
        assertEquals(EventTableEntry.secToNanos(first.getBeginTime()), first.getDefinition().getMinTime());
        // text that does not fit the format is refused
        double begin = first.getBeginTime();
        editCell(robot, column(robot, timestamp), 0, "yesterday");
        assertEquals(begin, first.getBeginTime());
    }

    @Test
    void showHideAndReorderColumns(FxRobot robot) {
        String channel = rb.getString("table.col.channel");
        String timestamp = rb.getString("table.col.startTimestamp");
        // hide the channel column
        robot.rightClickOn(table(robot)).clickOn(rb.getString("table.col.config"));
        // The channel cell is matched by exact text, then "<" moves it to the hidden list.
        robot.clickOn(robot.lookup(".list-cell").match(n -> channel.equals(((ListCell<?>) n).getText()))
                .queryAs(Node.class)).clickOn("<");
        clickDefaultButton(robot);
        WaitForAsyncUtils.waitForFxEvents();
        List<String> names = columnNames(robot);
        assertFalse(names.contains(channel));
        // show the begin timestamp, then the channel again: both come last, in that order
        showColumn(robot, timestamp);
        showColumn(robot, channel);
        names = columnNames(robot);
        assertEquals(List.of(timestamp, channel), names.subList(names.size() - 2, names.size()));
    }

    private List<String> columnNames(FxRobot robot) {
        return table(robot).getColumns().stream()
                .map(c -> ((RavenTableColumn<?>) c).getColumnName()).toList();
    }

    /** A selection handler without charts, as the test app has. */
    private static SelectionDisplayHandler handler() {
        // The sample rate is 48000 with a Nyquist of 24000, half of it. The chart calls do nothing
        // and the total signal span is 0.
        return new SelectionDisplayHandler() {
            @Override public int getNyquist() { return 24000; }
            @Override public double getSampleRate() { return 48000; }
            @Override public void activateChartPane() { }
            @Override public void setSelectionsVisible(boolean visible) { }
            @Override public void updateVisibleRange() { }
            @Override public long getTotalSignalSpan() { return 0; }
        };
    }

    @Test
    void saveTableAndOpenItInANewTab(FxRobot robot, @TempDir Path dir) throws Exception {
        File file = dir.resolve("events.raventable").toFile();
        // A one-element array lets the FX-thread lambda hand the controller back to the test
        // thread.
        EventTabPaneController[] etp = new EventTabPaneController[1];
        robot.interact(() -> {
            try {
                // The pane is built from its FXML with the same bundle and initialised through
                // postInit, then becomes the scene root. All of this runs on the FX thread.
                ComponentProvider<EventTabPaneController> pane = new ComponentProvider<>(
                        EventTabPaneController.getFXML(), rb);
                etp[0] = pane.getController();
                etp[0].postInit(handler());
                stage.getScene().setRoot(pane.getRoot());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        EventTableController table = etp[0].getCurrentTable();
        robot.interact(() -> {
            for (int i = 0; i < 3; i++) {
                // Row i begins at i seconds and ends half a second later, in nanoseconds. For i =
                // 2 that is 2,000,000,000 to 2,500,000,000.
                table.addSelection(new EventDefinition(Instant.EPOCH, i * 1_000_000_000L, i * 1_000_000_000L + 500_000_000,
                        100 + i, 2000 + i, i + 1, new ArrayList<>()));
            }
            table.addAnnotation("species");
        });
        // Only row 1 gets a value, so the saved file mixes filled and empty annotations.
        editCell(robot, column(robot, "species"), 1, "robin");
        robot.interact(() -> {
            try {
                // Saving must clear the table's modified flag. Opening the file adds a second tab,
                // which becomes the current table.
                etp[0].saveCurrentTable(file);
                etp[0].openTable(file);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertFalse(table.modifiedProperty().get());
        EventTableController opened = etp[0].getCurrentTable();
        assertEquals(2, tabPane(robot).getTabs().size());
        assertEquals(3, opened.getEvents().size());
        // Each reopened event must match the saved one in id, times, high frequency and
        // annotations.
        for (int i = 0; i < 3; i++) {
            EventTableEntry was = table.getEvents().get(i);
            EventTableEntry is = opened.getEvents().get(i);
            assertEquals(was.getId(), is.getId());
            assertEquals(was.getBeginTime(), is.getBeginTime());
            assertEquals(was.getEndTime(), is.getEndTime());
            assertEquals(was.getHighFreq(), is.getHighFreq());
            assertEquals(was.getAnnotations(), is.getAnnotations());
        }
        assertEquals("robin", opened.getEvents().get(1).getAnnotations().get("species"));
        // The annotation column comes back as an annotation column, not as a plain one.
        assertTrue(column(robot, "species") instanceof RavenAnnotationColumn);
    }
}
