package edu.nornedor.raven.core.review;

import edu.nornedor.raven.core.annotation.AnnotationKeymapData;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * One entry of the annotation key-map in the review tool panel: a button named after the key, which
 * writes the value into the column, and the column and the value.
 */
public class AnnotationValueFieldRow extends HBox {
    /**
     * This is package-private because ReviewWindow.applyAnnotation reads the button text back as
     * the key-map key.
     */
    final Button applyBtn;

    public AnnotationValueFieldRow(AnnotationKeymapData data, ReviewWindow reviewWindow) {
        super(10);
        setAlignment(Pos.CENTER_LEFT);
        applyBtn = new Button(data.getKey());
        applyBtn.setMinWidth(30);
        // The row passes itself, so the window applies the key shown on this button.
        applyBtn.setOnAction(e -> reviewWindow.applyAnnotation(this));
        getChildren().addAll(applyBtn, new Label(data.getColumn() + " = " + data.getValue()));
    }
}
