/*
 * Pairs an icon, a slider and an integer text field that mirror one value. The value property is
 * bound both ways to the slider. Slider moves rewrite the text at once. Text reaches the slider
 * only on Enter or when the field loses focus, and blank text or text ending in a dot is reset to
 * the slider's current value. One tooltip property is shared by the icon and the slider, while the
 * text field has its own range hint.
 */
package edu.nornedor.raven.core.ui;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;

import org.kordamp.ikonli.Ikon;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SliderTextControl extends HBox {
    private static final Logger LOG = LoggerFactory.getLogger(SliderTextControl.class);

    private final Slider slider = new Slider();
    private final TextField textField = new TextField();
    /**
     * Bound both ways to the slider's double value, so a fractional slider position is narrowed to
     * an int here.
     */
    private final IntegerProperty value = new SimpleIntegerProperty();

    private final ObjectProperty<Tooltip> tooltip = new SimpleObjectProperty<>();

    public final void setTooltip(final Tooltip tooltip) {
        this.tooltip.setValue(tooltip);
    }

    /**
     * The slider spans 0 to sliderMax, and the text filter uses the same upper limit.
     */
    public SliderTextControl(final int sliderMax, Ikon ikon) {
        slider.setMin(0.0);
        slider.setMax(sliderMax);
        TextFields.addNonNegativeIntegerFilterWithUpperLimit(textField, sliderMax);
        Label icon = new Label("");
        icon.setGraphic(FontIcon.of(ikon, 25));

        // textfield properties
        textField.setPrefHeight(25);
        // Sizes the field by digit count. sliderMax 100 has 3 digits, giving 39 px and 3 columns.
        int numDigits = Integer.toString(sliderMax).length();
        textField.setPrefWidth(numDigits * 13);
        textField.setMaxWidth(numDigits * 13);
        textField.setPrefColumnCount(numDigits);

        // textfield event handling
        textField.setOnAction(event -> updateSliderFromTextField());

        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                updateSliderFromTextField();
            }
        });
        // slider event handling

        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Fractions are dropped, so a slider at 12.7 shows "12".
            int v = newValue.intValue();
            textField.textProperty().setValue(String.valueOf(v));
        });


        // Bound before the initial setValue so the midpoint also reaches value. With sliderMax 25
        // the slider sits at 12.5 and the text shows "12".
        slider.valueProperty().bindBidirectional(value);

        slider.setValue(sliderMax / 2.0);

        icon.tooltipProperty().bind(tooltip);
        slider.tooltipProperty().bind(tooltip);

        textField.tooltipProperty()
                .set(new Tooltip("Enter an integer value 0-" + sliderMax));

        getChildren().addAll(icon, slider, textField);
    }

    /**
     * The minimum is set after the other constructor has run, so its midpoint and the text field's
     * tooltip are based on sliderMax and 0.
     */
    public SliderTextControl(final int sliderMin, final int sliderMax, Ikon ikon) {
        this(sliderMax, ikon);
        slider.setMin(sliderMin);
    }

    public IntegerProperty valueProperty() {
        return value;
    }

    private void updateSliderFromTextField() {
        String txt = textField.getText();
        if ((txt == null || txt.isEmpty())
                || txt.endsWith(".")) {

            LOG.error("invalid int entered for TextField, not set to: {}" +
                            "reset to original value {}",
                    textField.getText(), slider.getValue());
            textField.textProperty().setValue(String.valueOf((int) slider.getValue()));
            return;
        }

        try {
            int v = Integer.parseInt(txt);
            // When this changes the slider value, the slider listener rewrites the text in
            // normalized form, so "007" becomes "7".
            slider.setValue(v);
        } catch (NumberFormatException e) {
            LOG.error("invalid int entered for textField, not set to: {}", textField.getText());
        }

    }
}
