/*
 * Builds the title bar that each internal frame shows. The constructor binds the label to the
 * title property, lets the label take up the spare width and dims it as unfocused. Subclasses then
 * add the label and the three buttons to the bar in their own order and name a style class. The
 * frame hands in its minimize, maximize and close handlers through the setters.
 */
package edu.nornedor.raven.core.windows;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

/**
 * The title bar of an {@link InternalFrame}: its title and the minimize, maximize and close buttons,
 * laid out by the platform's subclass.
 */
public abstract class InternalFrameDecorator {

    /**
     * The label's text is bound to this property, so the title has to be changed here: setting the
     * bound label text directly throws.
     */
    private final StringProperty title = new SimpleStringProperty();
    protected final Label titleLabel = new Label();
    protected final Button minimizeButton = new Button();
    protected final Button maximizeButton = new Button();
    protected final Button closeButton = new Button();
    /**
     * The spacing between children is 4; this constructor adds no children, so an empty bar
     * results unless a subclass fills it.
     */
    protected final HBox titleBar = new HBox(4);

    protected InternalFrameDecorator() {
        titleLabel.textProperty().bind(title);
        // An unbounded maximum width together with ALWAYS growth lets the label take all the spare
        // width, which pushes the buttons to the edge of the bar.
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(titleLabel, Priority.ALWAYS);
        titleBar.setAlignment(Pos.CENTER_LEFT);
        titleBar.setPadding(new Insets(3, 6, 3, 6));
        titleBar.getStyleClass().add("frame-title-bar");
        // Every frame starts dimmed at 0.6 opacity until indicateFocus(true) is called.
        indicateFocus(false);
    }

    public abstract String getFrameClass();

    public StringProperty titleProperty() {
        return title;
    }

    /**
     * setOnAction keeps one handler, so each call replaces the one set before.
     */
    public void setOnMinimize(EventHandler<ActionEvent> handler) {
        minimizeButton.setOnAction(handler);
    }

    public void setOnMaximize(EventHandler<ActionEvent> handler) {
        maximizeButton.setOnAction(handler);
    }

    public void setOnClose(EventHandler<ActionEvent> handler) {
        closeButton.setOnAction(handler);
    }

    public void indicateFocus(boolean focused) {
        titleLabel.setOpacity(focused ? 1.0 : 0.6);
    }

    public Pane getTitleBar() {
        return titleBar;
    }
}
