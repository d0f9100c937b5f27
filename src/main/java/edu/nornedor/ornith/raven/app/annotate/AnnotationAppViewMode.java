/*
 * Lists the two modes offered by AnnotateAppModeSelector in menu order; each carries a plain
 * label, the resource bundle key for its localized text, and its icon.
 */
package edu.nornedor.ornith.raven.app.annotate;

import edu.nornedor.raven.core.ui.RavenIcons;

import javafx.scene.image.Image;

import lombok.Getter;

@Getter
public enum AnnotationAppViewMode {
    ANNOTATE("Selection Editor", "mode.selectionEditor", RavenIcons.getPurple()),
    REVIEW("Review Gallery", "mode.reviewGallery", RavenIcons.getOrange());

    final String label;
    final String labelKey;
    final Image icon;

    AnnotationAppViewMode(String label, String labelKey, Image icon) {
        this.label = label;
        this.labelKey = labelKey;
        this.icon = icon;
    }
}
