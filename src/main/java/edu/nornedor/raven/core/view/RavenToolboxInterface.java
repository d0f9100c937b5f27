package edu.nornedor.raven.core.view;

import javafx.scene.Node;

/**
 * A toolbox shown in the side stack of a workbench application.
 */
public interface RavenToolboxInterface {

    /**
     * The node placed in the side stack for this toolbox.
     */
    Node getToolboxPane();

    void gainFocus();

    void lostFocus();
}
