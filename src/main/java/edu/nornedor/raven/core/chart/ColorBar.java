package edu.nornedor.raven.core.chart;

import edu.nornedor.raven.core.colormap.InterpolatedColorMap;

import java.util.stream.IntStream;

import javafx.scene.control.Control;
import javafx.scene.control.SkinBase;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * Class that represents a graphical color bar for FFT spectrogram color maps.
 */
public class ColorBar extends Control {

  /**
   * Read by the skin in its constructor and on every layout pass, so it must be set before the
   * skin is created.
   */
  private InterpolatedColorMap colorMap; // The color map used by the color bar

  /**
   * Constructs a color bar using the specified color map.
   *
   * @param colorMap The color map used by the color bar
   */
  public ColorBar(InterpolatedColorMap colorMap) {
    this.colorMap = colorMap;
    // The skin constructor reads colorMap, so this has to follow the assignment above.
    setSkin(new ColorBarSkin(this));
  }

  public InterpolatedColorMap getColorMap() {
    return colorMap;
  }

  /**
   * Nothing is redrawn here; the new map's colors and limits appear at the next layoutChildren
   * pass.
   */
  public void setColorMap(InterpolatedColorMap colorMap) {
    this.colorMap = colorMap;
  }

  /**
   * Inner class for the skeletal graphical look of the color bar.
   */
  private class ColorBarSkin extends SkinBase<ColorBar> {

    private static final double RECT_WIDTH = 30;
    private static final double LEFT_PADDING = 5;
    private static final double TEXT_LEFT_PADDING = 5;
    private static final double TEXT_WIDTH = 25;
    private static final double RIGHT_PADDING = 5;
    /**
     * 30 + 5 + 5 + 25 + 5 = 70.
     */
    private static final double PREFERRED_WIDTH = RECT_WIDTH
            + LEFT_PADDING
            + TEXT_LEFT_PADDING
            + TEXT_WIDTH
            + RIGHT_PADDING;

    private final Rectangle colorRect; // The icon for the color bar
    private final Text minValueText; // The text box for the minimum level cell
    private final Text midValueText; // The text box for the middle level cell
    private final Text maxValueText; // The text box for the maximum level cell

    /**
     * Constructor for color bar skin.
     *
     * @param cb The color bar resulting skin will be used for.
     */
    protected ColorBarSkin(ColorBar cb) {
      super(cb);

      ColorBar.this.setPrefWidth(PREFERRED_WIDTH);

      final Pane colorBarPane = new Pane();

      // Rectangle that will have the color bar
      colorRect = new Rectangle(RECT_WIDTH, ColorBar.this.getPrefHeight());
      colorRect.setLayoutX(LEFT_PADDING);
      updateColorBar();

      // Set up the text for the minimum, middle and maximum levels
      minValueText = createTickText(0, "");
      midValueText = createTickText(0, "\n (dB FS)");
      maxValueText = createTickText(0, "");

      // Create the color bar
      colorBarPane.getChildren().addAll(colorRect, minValueText, midValueText, maxValueText);
      getChildren().add(colorBarPane);
    }

    /**
     * Method that causes the colored bar of the gui to be updated.  This method
     * takes the internal color map and adjusts the color values accordingly.
     */
    private void updateColorBar() {
      // Get the colors
      final Color[] binColors = ColorBar.this.colorMap.getBinColors();

      // Create the color stops
      final Stop[] stops = IntStream.range(0, binColors.length)
              .mapToObj(i -> new Stop(
                      (double) i / (binColors.length - 1),
                      binColors[binColors.length - 1 - i]))
              .toArray(Stop[]::new);

      // Proportional coordinates stretch the gradient over whatever height the rectangle has, top
      // to bottom.
      final LinearGradient gradient = new LinearGradient(
              0.0, 0.0, 0.0, 1.0,
              true, CycleMethod.NO_CYCLE,
              stops);

      colorRect.setFill(gradient);
    }

    /**
     * Method that creates a text node holding a numerical value and adds it to the children.
     *
     * @param value  The value for the text
     * @param suffix A suffix to add to the end of the label
     * @return The node created in this method
     */
    private Text createTickText(double value, String suffix) {
      // Create and add to the children
      final Text text = new Text();
      updateTickText(text, value, suffix);
      getChildren().add(text);
      return text;
    }

    private void updateTickText(Text text, double value, String suffix) {
      text.setText(String.format("%.1f", value) + suffix);
      text.setTextAlignment(TextAlignment.CENTER);
      // Labels start right of the bar: 30 + 5 + 5 = 40.
      text.setX(RECT_WIDTH + LEFT_PADDING + TEXT_LEFT_PADDING);
    }

    /**
     * Method that occurs upon updating of the graphic panel layout.
     *
     * @param x      Layout bounds x-offset
     * @param y      Layout bounds y-offset
     * @param width  Layout bounds width
     * @param height Layout bounds height
     */
    @Override
    protected void layoutChildren(double x, double y, double width, double height) {
      super.layoutChildren(x, y, width, height);

      // The height is set before the gradient is rebuilt, so the fill covers the new size.
      colorRect.setHeight(height);
      updateColorBar();

      updateTickText(maxValueText, colorMap.getUpperLimit(), "");
      updateTickText(midValueText, (colorMap.getLowerLimit() + colorMap.getUpperLimit()) / 2f, "\n (dB FS)");
      updateTickText(minValueText, colorMap.getLowerLimit(), "");

      // Layout the numerical labels on the color bar
      minValueText.setY(y + height);
      midValueText.setY(y + (height / 2.0));
      maxValueText.setY(y + maxValueText.getBoundsInLocal().getHeight());
    }
  }
}
