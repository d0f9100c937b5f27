/*
 * Builds the colour toolbar of a signal chart window: a colour-map list taken from
 * ColorMapProvider, plus brightness and contrast sliders that each pass their value straight to
 * the window. Choosing a map stores its id in the preference and applies the map to the window. It
 * then sets the map into the caller's colour-map property and into the local one, in that order.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.ornith.raven.prefs.StringPreference;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.raven.core.colormap.ColorMapProvider;
import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.toolbars.DockableToolbar;
import edu.nornedor.raven.core.view.SignalChartWindow;

import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;

import lombok.Getter;

/**
 * The colour toolbar of a signal chart window: colour map, brightness and contrast. The chosen colour map
 * is applied through the chart window and set into the colour map property it is given, offered in {@link #getLocalColorMapProperty()} and kept
 * in the last-colour-map preference.
 */
public class RavenChartConfigController {

    private final SignalChartWindow chartWindow;
    private final ObjectProperty<GramParameters> gramParamsProperty;
    private final ObjectProperty<InterpolatedColorMap> colorMapProperty;
    private final StringPreference lastColorMap;
    @Getter
    private final ObjectProperty<InterpolatedColorMap> localColorMapProperty = new SimpleObjectProperty<>();

    public RavenChartConfigController(SignalChartWindow chartWindow,
                                      ObjectProperty<GramParameters> gramParamsProperty,
                                      ObjectProperty<InterpolatedColorMap> colorMapProperty,
                                      StringPreference lastColorMap) {
        this.chartWindow = chartWindow;
        this.gramParamsProperty = gramParamsProperty;
        this.colorMapProperty = colorMapProperty;
        this.lastColorMap = lastColorMap;
    }

    public DockableToolbar createColorToolbar() {
        final ResourceBundle bundle = Application.getLanguageManager().getResourceBundle("raven-core");
        final DockableToolbar toolbar = new DockableToolbar(bundle.getString("color"));
        final ComboBox<String> boxColorMap = new ComboBox<>();
        // The items are map id strings; a choice is turned back into a map through getColorMap.
        ColorMapProvider.getAllColorMaps().forEach(map -> boxColorMap.getItems().add(map.getId().toString()));
        // The stored choice is selected before the listener is added, so building the toolbar
        // neither applies nor stores a map.
        boxColorMap.getSelectionModel().select(lastColorMap.getValue());
        boxColorMap.getSelectionModel().selectedItemProperty().addListener((obs, ov, nv) -> {
            // A cleared selection arrives as null and is ignored, which leaves the last map in
            // place.
            if (nv != null) {
                lastColorMap.setValue(nv);
                // The preference is stored before the map is looked up, so it is already saved if
                // a later step throws.
                Application.getPreferenceManager().storePreference(lastColorMap);
                final InterpolatedColorMap map = ColorMapProvider.getColorMap(nv);
                chartWindow.setColorMap(map); // gives the map the window's brightness and contrast
                colorMapProperty.set(map);
                localColorMapProperty.set(map);
            }
        });
        // Both sliders run from 0 to 1 and start at 0.5; their listeners fire only on a change, so
        // the starting value is not sent to the window.
        final Slider brightness = new Slider(0, 1, 0.5);
        brightness.valueProperty().addListener((obs, ov, nv) -> chartWindow.setBrightness(nv.doubleValue()));
        final Slider contrast = new Slider(0, 1, 0.5);
        contrast.valueProperty().addListener((obs, ov, nv) -> chartWindow.setContrast(nv.doubleValue()));
        // Controls are added in this order: map list, brightness label and slider, contrast label
        // and slider.
        toolbar.addControl(boxColorMap, new Label(bundle.getString("brightness")), brightness,
            new Label(bundle.getString("contrast")), contrast);
        return toolbar;
    }
}
