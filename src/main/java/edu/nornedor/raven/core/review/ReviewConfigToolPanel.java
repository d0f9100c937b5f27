/*
 * Builds a tab of controls that set how review gallery tiles and annotation overlays are drawn,
 * and pushes each change straight to the ReviewWindow through property listeners. The constructor
 * stacks the tile section above the overlay section. The overlay section creates
 * listOfAnnotationColumns and labelControl before it calls refreshAnnotationOverlayCheckboxList,
 * which needs both. One checkbox per annotation column is cached by column name, so a column that
 * shows up again after a table change keeps its checkbox and checked state. The padding opacity
 * value lives in a static bounded integer preference shared by every instance of this panel.
 */
package edu.nornedor.raven.core.review;

import edu.nornedor.ornith.raven.prefs.IntegerPreference;
import edu.nornedor.ornith.raven.prefs.PreferenceCategory;
import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.annotation.ToolPanelInterface;
import edu.nornedor.raven.core.colormap.ColorMapID;
import edu.nornedor.raven.core.table.EventTableController;
import edu.nornedor.raven.core.ui.RavenChartConfigController;
import edu.nornedor.raven.core.ui.RavenComboBox;
import edu.nornedor.raven.core.ui.SliderTextControl;

import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.kordamp.ikonli.materialdesign2.MaterialDesignO;

@Slf4j
public class ReviewConfigToolPanel extends Tab implements ToolPanelInterface {
    protected static final ResourceBundle coreBundle = Application.getResourceBundle();
    private static final String PREF_TILE_PADDING_OPACITY = "tilePaddingOpacity";

    /**
     * Bounded to 0..100 with a default of 50; the slider below reads it once at build time and
     * writes it back on every change.
     */
    private static final IntegerPreference tilePaddingOpacityPreference =
        Application.getPreferenceManager().createBoundedIntegerPreference(PREF_TILE_PADDING_OPACITY,
            PREF_TILE_PADDING_OPACITY, PreferenceCategory.PRIVATE, "", 50, 0, 100);

    private final ReviewWindow reviewWindow;
    private final ReviewGalleryToolboxPanel reviewGalleryToolboxPanel;
    private RavenComboBox labelControl;
    private VBox listOfAnnotationColumns;
    /**
     * Keyed by column name, and entries are only ever added, so checkboxes for columns missing
     * from the current list stay cached but are not shown.
     */
    private final HashMap<String, CheckBox> annotationCheckBoxMap = new HashMap<>();

    public ReviewConfigToolPanel(ReviewWindow reviewWindow,
                                 ReviewGalleryToolboxPanel reviewGalleryToolboxPanel) {
        this.reviewWindow = reviewWindow;
        this.reviewGalleryToolboxPanel = reviewGalleryToolboxPanel;
        setGraphic(FontIcon.of(BootstrapIcons.GEAR, 15));

        setClosable(false);

        VBox toolBox = new VBox();
        toolBox.setSpacing(5.0);
        toolBox.getChildren().addAll(buildTileConfigControl(), buildOverlayConfigControl());

        setContent(toolBox);
    }

    private VBox buildOverlayConfigControl() {
        Label titleLabel = new Label("Overlay Configuration");
        titleLabel.setUnderline(true);
        CheckBox showOverlayCheck = new CheckBox("Show Overlay");
        CheckBox overlayIdCheck = new CheckBox("Use Column as Overlay ID");
        CheckBox alsoShowColumnId = new CheckBox("Also show ID number");
        listOfAnnotationColumns = new VBox();
        listOfAnnotationColumns.setSpacing(5.0);
        listOfAnnotationColumns.setPadding(new Insets(0, 0, 0, 30));

        // Each new combo selection is passed unchanged to setSelectionLabels; the item list is
        // replaced later by refreshAnnotationOverlayCheckboxList.
        labelControl = new RavenComboBox("Column:", this.reviewWindow.getCurrentAnnotationColumnList());
        labelControl.selectedItemProperty().addListener((ObservableValue<? extends String> observable,
                                                         String oldValue, String newValue) -> reviewWindow.setSelectionLabels(newValue));
        overlayIdCheck.selectedProperty().addListener((ObservableValue<? extends Boolean> observable,
                                                       Boolean oldValue,
                                                       Boolean newValue) -> reviewWindow.setUseColumnNameAsId(newValue));

        alsoShowColumnId.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue,
                                                         Boolean newValue) -> reviewWindow.setAlsoShowColumnId(newValue));

        // Runs only after labelControl and listOfAnnotationColumns exist, since the refresh clears
        // the one and sets the list of the other.
        refreshAnnotationOverlayCheckboxList();

        showOverlayCheck.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue
            , Boolean newValue) -> reviewWindow.setOverlayVisible(newValue));
        // Set overlay to disabled before user clicks on button.
        reviewWindow.setOverlayVisible(showOverlayCheck.isSelected());

        VBox overlayBox = new VBox();
        overlayBox.setSpacing(5.0);
        overlayBox.setPadding(new Insets(10.0));
        // Child order matters: the style calls below pick children by index, so index 1 must stay
        // the combo pane and index 2 the "Also show ID number" checkbox.
        overlayBox.getChildren().addAll(overlayIdCheck, labelControl.getContentPane(), alsoShowColumnId,
            showOverlayCheck, listOfAnnotationColumns);
        // Indent Label and Combo box.
        overlayBox.getChildren().get(1).setStyle("-fx-translate-x: 30px;");
        // Index 2 is the alsoShowColumnId checkbox, shifted by the same 30px as the combo pane.
        overlayBox.getChildren().get(2).setStyle("-fx-translate-x: 30px;");

        VBox masterBox = new VBox();
        masterBox.setPadding(new Insets(10.));
        masterBox.getChildren().addAll(titleLabel, overlayBox);
        return masterBox;
    }

    private VBox buildTileConfigControl() {
        // The last chosen color map is kept in a private string preference and falls back to JET
        // when nothing is stored; the controller links it to the window's tile charts, gram
        // parameters and color map property.
        StringPreference colorMapPreference = Application.getPreferenceManager()
            .createPrivateStringPreference("TILE_LAST_COLOR_MAP", ColorMapID.JET.toString());
        RavenChartConfigController chartConfigController =
            new RavenChartConfigController(reviewWindow.getTileCharts(),
                reviewWindow.getGramParamsProperty(),
                reviewWindow.getTileColorMapProperty(),
                colorMapPreference);

        Label tileConfigLabel = new Label("Tile Configuration");
        tileConfigLabel.setUnderline(true);
        tileConfigLabel.setPadding(new Insets(0, 0, 10, 0));

        VBox scaleOptionsBox = buildScalingOptionVBox();

        VBox tileConfigBox = new VBox();
        tileConfigBox.setSpacing(5.0);
        tileConfigBox.setPadding(new Insets(10.0));
        tileConfigBox.getChildren().addAll(tileConfigLabel, chartConfigController.createColorToolbar(), scaleOptionsBox);
        return tileConfigBox;
    }

    private VBox buildScalingOptionVBox() {
        Label scalingLabel = new Label("Tile Scaling:");
        scalingLabel.setUnderline(true);
        CheckBox autoScaleTiles = new CheckBox("Auto Scaling");
        autoScaleTiles.setPadding(new Insets(0, 0, 0, 20));
        // The initial state is set before the listener is attached, so loading it does not call
        // setRescaleTiles or force a layout refresh.
        autoScaleTiles.setSelected(reviewWindow.isRescaleTiles());
        autoScaleTiles.selectedProperty().addListener((ObservableValue<? extends Boolean> executingObservable, Boolean oldEx
            , Boolean newEx) ->
        {
            reviewWindow.setRescaleTiles(newEx);
            // Layouts are refreshed right after the flag changes so that existing tiles redraw
            // with the new scaling mode.
            reviewWindow.refreshTileLayouts();
        });

        Label paddingOpacityLabel = new Label("Padding Opacity:");
        paddingOpacityLabel.setPadding(new Insets(0, 0, 0, 20));

        SliderTextControl paddingOpacitySlider = new SliderTextControl(25, 75, MaterialDesignO.OPACITY);
        paddingOpacitySlider.setPadding(new Insets(0, 0, 0, 30));
        // The stored preference is loaded before the listener exists, so this first set neither
        // writes the preference back nor queues a refresh.
        paddingOpacitySlider.valueProperty().set(tilePaddingOpacityPreference.getValue());
        paddingOpacitySlider.valueProperty().addListener((ObservableValue<? extends Number> observable,
                                                          Number oldValue, Number newValue) -> {
            tilePaddingOpacityPreference.setValue(newValue.intValue());
            // The refresh is queued with runLater to run on the FX thread after the current event;
            // every value change queues one more refresh.
            Platform.runLater(reviewWindow::refreshTileLayouts);
        });

        VBox scalingBox = new VBox();
        scalingBox.setSpacing(5.0);
        scalingBox.setPadding(new Insets(10.0, 0.0, 0.0, 10.0));
        scalingBox.getChildren().addAll(scalingLabel, autoScaleTiles, paddingOpacityLabel, paddingOpacitySlider);
        return scalingBox;
    }

    @Override
    public void onToolPanelSelected() {

    }

    @Override
    public void onEventTableChange(EventTableController eventTableController) {
        // The toolbox calls this only while this tab is the selected one, so overlay checkboxes
        // follow the current table only when visible.
        refreshAnnotationOverlayCheckboxList();
    }

    /**
     * Clears the column box, then re-adds one checkbox per current column, reusing cached ones;
     * with a null column list it leaves the box empty and the combo list unchanged. Example:
     * columns [A, B] then [B, C] keep B's checkbox and its state, create C's, and hide A's while
     * keeping it in the cache.
     */
    public void refreshAnnotationOverlayCheckboxList() {
        listOfAnnotationColumns.getChildren().clear();
        var columns = reviewWindow.getCurrentAnnotationColumnList();
        if (columns == null) {
            return;
        }
        columns.forEach((colName) -> {
            if (!annotationCheckBoxMap.containsKey(colName)) {
                CheckBox check = new CheckBox(colName);
                check.selectedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue,
                                                      Boolean newValue) -> {
                    // The checkbox text is the column name it was created for, which is also its
                    // key in annotationCheckBoxMap.
                    String colName1 = check.getText();
                    reviewWindow.setOverlayPropertyVisible(colName1, newValue);
                });
                annotationCheckBoxMap.put(colName, check);
            }
            listOfAnnotationColumns.getChildren().add(annotationCheckBoxMap.get(colName));
        });
        labelControl.setList(columns);
    }
}
