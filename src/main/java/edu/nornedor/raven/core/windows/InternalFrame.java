/*
 * Builds a window-like node that lives on a DesktopPane, with a platform-chosen title bar above
 * the content pane. Each mouse move over the frame records which edges the pointer is near and the
 * frame's bounds in parent coordinates, and sets a matching cursor. A later drag on the frame
 * reads that recorded state to resize, while a drag on the title bar moves the frame, clamped
 * inside the desktop. A press on the title bar must come before its drag, because it stores the
 * grab offset the move uses. The minimize, maximize and close buttons hand the frame to the
 * DesktopPane.
 */
package edu.nornedor.raven.core.windows;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.SystemUtils;

public class InternalFrame extends BorderPane {
    private final Pane content;
    private final DesktopPane parent;

    /**
     * Offset from the pointer's screen position to the frame's layout origin, taken on title-bar
     * press, so the grab point stays under the pointer: layoutX 100 and screenX 400 give -300, and
     * a drag to screenX 450 puts layoutX at 150.
     */
    private class SimplePoint { double x, y; }
    final SimplePoint dragOrigin = new SimplePoint();

    /**
     * Set on every mouse move, so during a drag they keep the values from the last move before the
     * press.
     */
    private boolean resizeTop, resizeBottom, resizeRight, resizeLeft;
    /**
     * Frame bounds in parent coordinates at the last mouse move; its bottom and right edges stay
     * fixed while the top or left edge is dragged.
     */
    private Bounds boundsForResize;
    /**
     * Pointer distance from an edge that counts as on it: on a frame 300 wide, x = 296 gives |296
     * - 300| = 4 < 6, so the right edge.
     */
    private final static double MOUSE_BORDER_WIDTH = 6;

    private final BooleanProperty resizable = new SimpleBooleanProperty(true);
    public boolean isResizable() { return resizable.getValue(); }
    final void setResizable(boolean value) { resizable.set(value); }
    public final BooleanProperty resizableProperty() { return resizable; }

    private final BooleanProperty movable = new SimpleBooleanProperty(true);
    public boolean isMovable() { return movable.getValue(); }
    final void setMovable(boolean value) { movable.set(value); }
    public final BooleanProperty movableProperty() { return movable; }

    private final StringProperty title = new SimpleStringProperty();
    public final String getTitle() { return title.getValue(); }
    final void setTitle(String value) { title.set(value); }
    public final StringProperty titleProperty() { return title; }

    public InternalFrame(DesktopPane parent, Pane content) {
        this.content = content;
        this.parent  = parent;
        // These minimums also limit how far a top or left drag can shrink the frame.
        setMinWidth(130); setMinHeight(100);
        setClip(getParent());

        /* Set Title Bar */
        final InternalFrameDecorator decorator;
        // Windows and every other non-Mac system get the same decorator.
        if (SystemUtils.IS_OS_MAC)   decorator = new InternalFrameDecoratorMac();
        else if (SystemUtils.IS_OS_WINDOWS) decorator = new InternalFrameDecoratorWin();
        else                                decorator = new InternalFrameDecoratorWin();

        getStyleClass().add(decorator.getFrameClass());
        decorator.titleProperty().bind(title);
        decorator.setOnMinimize(event -> parent.iconifyFrame(this));
        decorator.setOnMaximize(event -> parent.maximizeFrame(this));
        decorator.setOnClose(event -> parent.closeFrame(this));
        // Keeps the title bar's look in step with keyboard focus.
        focusedProperty().addListener((value, oldValue, newValue) -> {
            decorator.indicateFocus(newValue);
        });

        final Pane titleBar = decorator.getTitleBar();
        setTop(titleBar);
        setCenter(this.content);

        // The title bar's press handler does not consume its event, so a press there also reaches
        // this one and focuses the frame.
        setOnMousePressed(event -> { requestFocus(); toFront(); });
        titleBar.setOnMousePressed(event -> {
            dragOrigin.x = getLayoutX() - event.getScreenX();
            dragOrigin.y = getLayoutY() - event.getScreenY();
            toFront();
        });

        // Title-bar drags also bubble up to the frame's resize handler unless consumed.
        titleBar.setOnMouseDragged(new FrameRepositionHandler());
        setOnMouseMoved(new FrameEdgeHandler());
        setOnMouseDragged(new EdgeResizeHandler());
    }

    private class FrameRepositionHandler implements EventHandler<MouseEvent> {
        @Override public void handle(MouseEvent event) {
            // Consuming here stops the drag from reaching the resize handler as well.
            if (!isMovable()) { event.consume(); return; }

            // The top edge lies inside the title bar, so this same drag also reaches
            // EdgeResizeHandler, which handles the top resize.
            if (resizeTop) return; // If you were resizing the top, don't reposition.
            Bounds layoutBounds = parent.getDesktop().getLayoutBounds();

            double x, y;
            x = event.getScreenX() + dragOrigin.x;
            y = event.getScreenY() + dragOrigin.y;

            // Width and height are subtracted so the far edge stays inside: a desktop 800 wide
            // with no insets and a frame 200 wide gives maxX 600, and a target x of 700 becomes
            // 600.
            double maxX = layoutBounds.getMaxX() - parent.getDesktop().getInsets().getRight() -
                    getWidth();
            double maxY = layoutBounds.getMaxY() - parent.getDesktop().getInsets().getBottom() -
                    getHeight();
            double minX = layoutBounds.getMinX() + parent.getDesktop().getInsets().getLeft();
            double minY = layoutBounds.getMinY() + parent.getDesktop().getInsets().getTop();

            // Minimums are applied last, so a frame wider than the desktop ends up with its left
            // edge at the left inset.
            if (x > maxX) x = maxX;
            if (y > maxY) y = maxY;
            if (x < minX) x = minX;
            if (y < minY) y = minY;

            setLayoutX(x);
            setLayoutY(y);
        }
    }

    private class EdgeResizeHandler implements EventHandler<MouseEvent> {
        @Override public void handle(MouseEvent event) {
            if (!isResizable()) { event.consume(); return; }
            // Converts to parent coordinates, the same space as layoutX/layoutY and
            // boundsForResize.
            Point2D point = localToParent(new Point2D(event.getX(), event.getY()));

            Bounds layoutBounds = parent.getDesktop().getLayoutBounds();
            // Resizing is limited by the desktop's padding, while moving uses its insets.
            double minY = layoutBounds.getMinY() + parent.getDesktop().getPadding().getTop();
            double maxX = layoutBounds.getMaxX() - parent.getDesktop().getPadding().getRight();
            double maxY = layoutBounds.getMaxY() - parent.getDesktop().getPadding().getBottom();
            double minX = layoutBounds.getMinX() + parent.getDesktop().getPadding().getLeft();

            // The bottom edge stays fixed and the top follows the pointer: with bounds 100..400
            // and the pointer at 150, height becomes 250 and layoutY 150; a pointer above minY
            // pins the top at minY.
            if (resizeTop) {
                setPrefHeight(point.getY() > minY ? boundsForResize.getMaxY() - point.getY() :
                        boundsForResize.getMaxY() - minY);

                if (point.getY() > minY) {
                    // Stops the top before it comes within the minimum height of the bottom: maxY
                    // 400, min height 100 and the pointer at 350 give layoutY 300.
                    if (point.getY() + getMinHeight() < boundsForResize.getMaxY())
                        setLayoutY(point.getY());
                    else setLayoutY(boundsForResize.getMaxY() - getMinHeight());
                }
                else setLayoutY(minY);
            }
            // event.getY() is local, so it equals the new height; past maxY the height becomes the
            // distance from the frame's top to maxY.
            if (resizeBottom) setPrefHeight(point.getY() < maxY ? event.getY() :
                    maxY - boundsForResize.getMinY());

            // Mirrors the top case along the x axis, keeping the right edge fixed.
            if (resizeLeft) {
                setPrefWidth(point.getX() > minX ? boundsForResize.getMaxX() - point.getX() :
                        boundsForResize.getMaxX() - minX);

                if (point.getX() > minX) {
                    if (point.getX() + getMinWidth() < boundsForResize.getMaxX())
                        setLayoutX(point.getX());
                    else setLayoutX(boundsForResize.getMaxX() - getMinWidth());
                }
                else setLayoutX(minX);
            }
            // Mirrors the bottom case: local x is the new width.
            if (resizeRight) setPrefWidth(point.getX() < maxX ? event.getX() :
                    maxX - boundsForResize.getMinX());

            event.consume();
        }
    }

    private class FrameEdgeHandler implements EventHandler<MouseEvent> {
        @Override public void handle(MouseEvent event) {
            double x = event.getX(), y = event.getY();
            final double minx = getLayoutBounds().getMinX();
            final double maxx = getLayoutBounds().getMaxX();
            final double miny = getLayoutBounds().getMinY();
            final double maxy = getLayoutBounds().getMaxY();

            // Saved for EdgeResizeHandler, which only receives drags.
            boundsForResize = localToParent(getLayoutBounds());

            // The flags are set even when resizing is off, and the move handler still reads
            // resizeTop.
            resizeRight  = Math.abs(x - maxx) < MOUSE_BORDER_WIDTH;
            resizeLeft   = Math.abs(x - minx) < MOUSE_BORDER_WIDTH;
            resizeTop    = Math.abs(y - miny) < MOUSE_BORDER_WIDTH;
            resizeBottom = Math.abs(y - maxy) < MOUSE_BORDER_WIDTH;

            if (isResizable()) {
                // Corners are tested before single edges so that two set flags give a diagonal
                // cursor.
                if      (resizeRight  && resizeBottom) setCursor(Cursor.SE_RESIZE);
                else if (resizeLeft   && resizeBottom) setCursor(Cursor.SW_RESIZE);
                else if (resizeRight  &&  resizeTop  ) setCursor(Cursor.NE_RESIZE);
                else if (resizeLeft   &&  resizeTop  ) setCursor(Cursor.NW_RESIZE);
                else if (resizeTop                   ) setCursor(Cursor.N_RESIZE);
                else if (resizeBottom                ) setCursor(Cursor.S_RESIZE);
                else if (resizeLeft                  ) setCursor(Cursor.W_RESIZE);
                else if (resizeRight                 ) setCursor(Cursor.E_RESIZE);
                else                                   setCursor(Cursor.DEFAULT);
            }
            else setCursor(Cursor.DEFAULT);

            event.consume();
        }
    }

    public final Pane getContent() { return content; }
    public final DesktopPane getDesktopPane() { return parent; }
}
