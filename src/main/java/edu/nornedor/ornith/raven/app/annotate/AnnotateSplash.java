/*
 * JavaFX preloader named in AnnotateApp.main; it shows the workbench splash with the purple
 * application icon.
 */
package edu.nornedor.ornith.raven.app.annotate;

import edu.nornedor.raven.core.ui.RavenIcons;
import edu.nornedor.raven.core.ui.WorkbenchSplash;

import javafx.scene.image.Image;

public class AnnotateSplash extends WorkbenchSplash {
    @Override
    public Image getRavenIcon() {
        return RavenIcons.getPurple();
    }
}
