/*
 * Column of event start instants, shown and parsed through a date-time template. The template
 * starts as a fixed year-to-millisecond layout and is replaced by the instant format dialog's
 * format string once a deferred JavaFX task runs. The header is a graphic holding the column name
 * above an empty, smaller units label. Cells are RavenInstantTableCell instances that read this
 * column's template, and an accepted edit is submitted as an undoable change of the entry's
 * absolute start.
 */
package edu.nornedor.raven.core.controls;

import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.data.InstantProperty;
import edu.nornedor.raven.core.table.EventTableEntry;
import edu.nornedor.raven.core.ui.InstantFormatDialog;
import edu.nornedor.raven.core.undo.UndoController;
import edu.nornedor.raven.core.undo.UndoableEdit;
import edu.nornedor.raven.core.undo.UndoableEditGroup;
import edu.nornedor.raven.core.utils.DateTimeParseTemplate;

import java.text.ParseException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

public class RavenInstantColumn extends RavenTableColumn<Instant> implements UndoController {

    /**
     * Shared by every cell of this column, so a new format string changes both how values render
     * and how typed text is parsed.
     */
    private final DateTimeParseTemplate parseTemplate = new DateTimeParseTemplate();
    private static final String UNITS_STYLE = "-fx-font-size: 10px;";
    private InstantFormatDialog instantFormatDialog;

    public RavenInstantColumn(Builder builder) {
        super(builder);
        // A template that fails to parse is rethrown as an unchecked exception, so construction
        // fails instead of continuing.
        try {
            parseTemplate.setTemplate("<YYYY>-<MM>-<DD> at <HH>:<mm>:<SS>.<sss>");
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }

        Platform.runLater(() -> {
            instantFormatDialog = new InstantFormatDialog(builder.resources);
            setFormatString(instantFormatDialog.getController().getFormatString());
        });

        final Label label = new Label(builder.columnName);
        final VBox vBox = new VBox();
        // Mouse-transparent header nodes let clicks pass through to the column header instead of
        // being captured by the labels.
        vBox.setMouseTransparent(true);
        vBox.setAlignment(Pos.TOP_CENTER);
        label.setMouseTransparent(true);
        final Label timeUnit = new Label("");
        timeUnit.setMouseTransparent(true);
        timeUnit.setStyle(UNITS_STYLE);
        vBox.getChildren().addAll(label, timeUnit);
        // A Group lays the VBox out at its preferred size.
        final Group group = new Group();
        group.getChildren().add(vBox);
        setGraphic(group);

        setCellValueFactory(cellValue -> {
            EventTableEntry entry = cellValue.getValue();
            return builder.propertyCallback.call(entry);
        });

        setCellFactory(column -> {
            RavenInstantTableCell cell = new RavenInstantTableCell(this);
            cell.setOnCommitProcess(item -> {
                EventTableEntry entry = cell.getTableRow().getItem();
                if (builder.validator.test(item, entry)) {
                    // Store the edited instant as seconds from the entry's reference instant
                    long seconds =
                            entry.getReferenceInstant().until(item, ChronoUnit
                                    .SECONDS);
                    // The seconds come from Instant.until, which drops fractions: a reference of
                    // 12:00:00 and an edited value of 12:01:30.700 give 90. The old value is read
                    // from getStartAbsolute(), so undo restores the previous start.
                    UndoableEditGroup editGroup = new UndoableEditGroup(this, new
                            UndoableEdit(entry.startAbsoluteProperty(),
                            entry.getStartAbsolute(), seconds));
                    Application.getUndoManager().executeEditGroup(editGroup);

                    return true;
                }
                return false;
            });
            cell.addEventHandler(MouseEvent.MOUSE_CLICKED, builder.cellClickedHandler);

            return cell;
        });

        setOnEditCommit(builder.onEditCommit);
    }

    /**
     * Replaces the template shared by all cells, and cells pick up the new layout the next time
     * they render. A string the template cannot parse is rethrown as a RuntimeException.
     */
    public void setFormatString(final String formatString) {
        try {
            parseTemplate.setTemplate(formatString);
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
    }

    public DateTimeParseTemplate getParseTemplate() {
        return parseTemplate;
    }

    public InstantFormatDialog getInstantFormatDialog() {
        return instantFormatDialog;
    }

    public static class Builder extends RavenTableColumn.Builder<Instant, Builder> {

        private final Callback<EventTableEntry, InstantProperty> propertyCallback;

        public Builder(String columnTitle,
                       Callback<EventTableEntry, InstantProperty> propertyCallback,
                       ResourceBundle resources) {
            super(columnTitle, resources);
            this.propertyCallback = propertyCallback;
        }

        @Override
        protected Builder self() {
            return this;
        }

        @Override
        public RavenInstantColumn build() {
            return new RavenInstantColumn(this);
        }
    }
}
