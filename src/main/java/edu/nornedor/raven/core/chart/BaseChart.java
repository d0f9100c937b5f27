package edu.nornedor.raven.core.chart;

import java.io.IOException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Side;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.Axis;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Region;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the Raven charts: a chart with an x and a y axis around a plot area, like
 * {@link javafx.scene.chart.XYChart}, but whose data may be of any type (sample arrays,
 * spectrogram frames). Sub classes lay out their plot children in {@link #layoutPlotChildren()}
 * and draw their data in {@link #onLayoutChartChildren()}.
 *
 * @param <X> x axis value type
 * @param <Y> y axis value type
 * @param <T> type of the chart data
 */
public abstract class BaseChart<X, Y, T> extends javafx.scene.chart.Chart {

    private static final Logger LOG = LoggerFactory.getLogger(BaseChart.class);

    private final Axis<X> xAxis;
    private final Axis<Y> yAxis;

    /** Background of the plot area, below the data. */
    protected final Region plotBackground = new Region();
    private final Path horizontalGridLines = new Path();
    private final Path verticalGridLines = new Path();
    private final Group plotContent = new Group();
    private final Rectangle plotClip = new Rectangle();

    /**
     * Constructs a chart given the two axes; the x axis is placed at the bottom, the y axis on the left.
     */
    protected BaseChart(Axis<X> xAxis, Axis<Y> yAxis) {
        this.xAxis = xAxis;
        this.yAxis = yAxis;
        // A side the caller already set on an axis is kept. Only an unset side gets the default.
        if (xAxis.getSide() == null) {
            xAxis.setSide(Side.BOTTOM);
        }
        if (yAxis.getSide() == null) {
            yAxis.setSide(Side.LEFT);
        }
        plotBackground.getStyleClass().setAll("chart-plot-background");
        horizontalGridLines.getStyleClass().setAll("chart-horizontal-grid-lines");
        verticalGridLines.getStyleClass().setAll("chart-vertical-grid-lines");
        // The group does not resize its children to their preferred size. Plot children keep the
        // size that layoutPlotChildren gives them.
        plotContent.setAutoSizeChildren(false);
        // The clip keeps plot nodes from drawing over the axes. Its size follows the plot area in
        // layoutChartChildren.
        plotContent.setClip(plotClip);
        setLegendVisible(false);
        // This order is the stacking order, from the background at the bottom to the axes on top.
        // BaseCanvasChart inserts its canvas right after plotBackground, so the background must be
        // in this list.
        getChartChildren().addAll(plotBackground, verticalGridLines, horizontalGridLines, plotContent, xAxis, yAxis);
    }

    /** The border a chart shown as a Review Gallery tile gets when (multi-)selected. */
    public enum SelectBorderStyle { NOT_SELECTED, SELECTED_TILE_BORDER, MULTI_SELECTED_TILE_BORDER }

    public void setBorderStyle(SelectBorderStyle style) {
        // setStyle replaces the whole inline style of the chart. The width stays 3 for every
        // state, so a transparent border keeps the chart the same size as a coloured one.
        setStyle("-fx-border-width: 3; -fx-border-color: " + switch (style) {
            case NOT_SELECTED -> "transparent;";
            case SELECTED_TILE_BORDER -> "orange;";
            case MULTI_SELECTED_TILE_BORDER -> "dodgerblue;";
        });
    }

    public Axis<X> getXAxis() {
        return xAxis;
    }

    public Axis<Y> getYAxis() {
        return yAxis;
    }

    /** @return the nodes drawn in the plot area, positioned relative to its top left corner */
    protected ObservableList<Node> getPlotChildren() {
        return plotContent.getChildren();
    }

    /** @return the pane holding the plot area and the axes (the chart without its title) */
    public Parent getChartContent() {
        // plotBackground is a direct chart child, so its parent is the pane that holds the axes
        // and the plot.
        return plotBackground.getParent();
    }

    /** @return the region the user draws selections in */
    public abstract SelectionRegion getSelectionArea();

    public abstract T getData();

    protected abstract void setData(T data);

    public abstract ObjectProperty<T> dataProperty();

    /** Lays out the plot children after the axes and the plot area have their size. */
    protected abstract void layoutPlotChildren();

    /** Called at the end of each chart layout, to (re)draw the data. */
    protected void onLayoutChartChildren() {
    }

    /** Called once the plot area has its place in the chart content, before its children are laid out. */
    protected void layoutPlotArea(double left, double top, double width, double height) {
    }

    public void setHorizontalGridLinesVisible(boolean visible) {
        horizontalGridLines.setVisible(visible);
    }

    public void setVerticalGridLinesVisible(boolean visible) {
        verticalGridLines.setVisible(visible);
    }

    /** Chart layout may be asked for from worker threads; it is always done on the FX thread. */
    @Override
    protected void requestChartLayout() {
        // On the FX thread the layout is requested at once. From any other thread the request is
        // queued to run on the FX thread later.
        if (Platform.isFxApplicationThread()) {
            super.requestChartLayout();
        } else {
            Platform.runLater(super::requestChartLayout);
        }
    }

    @Override
    protected void layoutChartChildren(double top, double left, double width, double height) {
        top = snapPositionY(top);
        left = snapPositionX(left);
        // Each axis gets its preferred thickness rounded up to whole pixels, and the plot gets
        // what is left. For example, a width of 400 with a y axis preferring 37.2 gives 38 and a
        // plot width of 362.
        double yAxisWidth = Math.ceil(yAxis.prefWidth(-1));
        double xAxisHeight = Math.ceil(xAxis.prefHeight(-1));
        // The plot size is clamped at zero when the axes need more room than the chart has.
        double plotWidth = Math.max(0, snapSizeX(width - yAxisWidth));
        double plotHeight = Math.max(0, snapSizeY(height - xAxisHeight));
        double plotLeft = left + yAxisWidth;

        // The x axis sits directly under the plot, and the y axis directly to its left, with the
        // same height as the plot.
        xAxis.resizeRelocate(plotLeft, top + plotHeight, plotWidth, xAxisHeight);
        yAxis.resizeRelocate(left, top, yAxisWidth, plotHeight);
        // the axes compute their scale for the new size and range now, before the plot is drawn on it
        xAxis.requestAxisLayout();
        xAxis.layout();
        yAxis.requestAxisLayout();
        yAxis.layout();

        plotBackground.resizeRelocate(plotLeft, top, plotWidth, plotHeight);
        plotClip.setWidth(plotWidth);
        plotClip.setHeight(plotHeight);
        plotContent.relocate(plotLeft, top);
        // This hook runs once the background and clip have their new size, before the grid lines
        // and plot children are laid out.
        layoutPlotArea(plotLeft, top, plotWidth, plotHeight);

        // Tick positions are only valid after the axis layouts above, so the grid lines must
        // follow them.
        layoutGridLines(plotLeft, top, plotWidth, plotHeight);
        layoutPlotChildren();
        onLayoutChartChildren();
    }

    private void layoutGridLines(double left, double top, double width, double height) {
        verticalGridLines.getElements().clear();
        for (Axis.TickMark<X> tick : xAxis.getTickMarks()) {
            // Tick positions are relative to the axis origin, which is the plot's left or top
            // edge. Adding 0.5 puts the one-pixel line on a pixel centre, so a tick at 120 is
            // drawn at 120.5.
            double x = snapPositionX(left + tick.getPosition()) + 0.5;
            // The comparisons are strict, so lines that fall on or outside the plot edges are
            // skipped.
            if (x > left && x < left + width) {
                verticalGridLines.getElements().addAll(new MoveTo(x, top), new LineTo(x, top + height));
            }
        }
        horizontalGridLines.getElements().clear();
        for (Axis.TickMark<Y> tick : yAxis.getTickMarks()) {
            double y = snapPositionY(top + tick.getPosition()) + 0.5;
            if (y > top && y < top + height) {
                horizontalGridLines.getElements().addAll(new MoveTo(left, y), new LineTo(left + width, y));
            }
        }
    }

    /**
     * Writes an image of this chart to a PNG file. May be called from any thread; returns when
     * the file is written.
     *
     * @param pngPath the file to write
     */
    public void exportToPNG(java.nio.file.Path pngPath) {
        // snapshot must run on the FX thread. The FutureTask lets a caller on any other thread
        // wait for the file and see its failure.
        FutureTask<Void> export = new FutureTask<>(() -> {
            WritableImage image = snapshot(null, null);
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", pngPath.toFile());
            return null;
        });
        if (Platform.isFxApplicationThread()) {
            // On the FX thread the task runs directly. Queuing it and then waiting in get() would
            // block the thread the task needs.
            export.run();
        } else {
            Platform.runLater(export);
        }
        try {
            export.get();
            LOG.info("Chart image saved to {}", pngPath);
        } catch (InterruptedException e) {
            // When interrupted, nothing is logged and the outcome is unknown. The interrupt flag
            // is restored for the caller.
            Thread.currentThread().interrupt();
        } catch (java.util.concurrent.ExecutionException e) {
            LOG.error("Failed to export image {}", pngPath, e.getCause());
            // A failure in the snapshot or the write reaches the caller as an unchecked exception
            // wrapping an IOException.
            throw new RuntimeException(new IOException("Failed to export image " + pngPath, e.getCause()));
        }
    }
}
