package edu.nornedor.raven.core.colormap;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableFloatArray;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Color map whose control points are expanded into a fixed table of bin colors; data values map
 * linearly to bins between the lower and upper limits and are clamped outside them.
 */
public class InterpolatedColorMap extends ColorMap {

   private static final Logger LOG = LoggerFactory.getLogger(InterpolatedColorMap.class);

   private ColorMapID id;

   /**
    * Default number of bins for color quantization.
    */
   public static final int DEFAULT_NUM_BINS = 200;

   /**
    * Control point array
    */
   private List<ControlPoint> controlPoints;

   /**
    * Number of color bins to divide the range into
    */
   private int numColorBins;

   /**
    * Type of interpolation to use in creating this color map.
    */
   private InterpolationType interpolationType;

   /**
    * color bins storing discrete Color object
    */
   private Color[] binColors;

   /**
    * color bins converted to packed int RGB values
    */
   private int[] packedBinColors;

   /**
    * a real value can be converted to a bin number by taking
    * the integral part of binNumScale*(value - lowerLimit). binNumOffset
    * is thus -binNumScale*lowerLimit.
    */
   private float binNumOffset;
   /**
    * Together these map a value v to bin (int)(binNumScale*v + binNumOffset). The top bin is
    * reached only at or above the upper limit, where callers clamp.
    */
   private float binNumScale;

   /**
    * Returns a new ColorMap that is the inverse of the one specified.
    *
    * @param oldMap  the old ColorMap
    * @return a color map that is the inverse of oldMap
    * @see InterpolatedColorMap#invert
    */
   public static InterpolatedColorMap createInvertedColorMap(InterpolatedColorMap oldMap) {
      // The copy has its own control point objects, so inverting it leaves oldMap unchanged.
      InterpolatedColorMap newMap = new InterpolatedColorMap(oldMap);
      newMap.invert();
      newMap.setName("Inverted " + newMap.getName());
      return newMap;
   }

   /**
    * @return a new Jet Black color map, the default of the spectrogram and LTSA charts
    */
   public static InterpolatedColorMap createJetBlackColorMap() {
      return JetBlackColorMapFactory.create();
   }

   /**
    * @return new copies of all the available color maps
    */
   public static List<InterpolatedColorMap> createColorMaps() {
      // Each map goes through the copy constructor, so callers may invert or re-limit the results
      // without touching the source maps' points or bin arrays.
      return ColorMapProvider.getAllColorMaps().stream().map(InterpolatedColorMap::new).toList();
   }

   /**
    * Constructs a ColorMap from a control point array.
    * It generates an array of color bins from the list of control points.
    *
    * @param controlPointArray  array of control points
    * @param type    type of interpolation
    * @param numBins number of color bins to use
    * @param id      calling program's id name for the map
    * @throws IllegalArgumentException value of numBins is invalid
    */
   public InterpolatedColorMap(List<ControlPoint> controlPointArray,
                               InterpolationType type,
                               int numBins, ColorMapID id) {
      super();
      this.id = id;
      // binColors must exist before initialize, because makeTables locks on it and writes bins
      // into it by index. A negative numBins fails here with NegativeArraySizeException; zero is
      // rejected by checkNumColorBins.
      binColors = new Color[numBins];
      initialize(controlPointArray, type, numBins);
   }

   /**
    * Construct a ColorMap with one color mapping to each control point,
    * ignoring the color-interpolation positions - control point color is used directly.
    *
    * @param cpa  array of control points
    * @param id   calling program's id name for the map
    */
   public InterpolatedColorMap(List<ControlPoint> cpa, ColorMapID id) {
      super();
      this.id = id;
      // makeTablesNoInterpolation requires exactly one bin per control point and throws otherwise.
      binColors = new Color[cpa.size()];
      initialize(cpa, InterpolationType.NONE, cpa.size());
   }

   /**
    * Checks the control points and the number of bins, sets the object fields
    * and generates the color map tables.
    *
    * @param cpa  array of control points
    * @param type type of interpolation
    * @param nb   number of color bins to use
    */
   private void initialize(List<ControlPoint> cpa, InterpolationType type, int nb) {
      // Control point problems are only logged. An empty list still fails at cp.get(0) with an
      // index exception, and a single point fails when the cubic spline slopes read the second
      // point.
      checkControlPoints(cpa);
      checkNumColorBins(nb);
      controlPoints = new ArrayList<>();
      // Points are copied, so invert, which moves positions in place, never alters the caller's
      // list or another map's points.
      cpa.forEach(cp -> controlPoints.add(new ControlPoint(cp.getPosition(), cp.getColor())));
      interpolationType = type;
      numColorBins = nb;
      makeTables();
   }

   /**
    * Copy constructor.
    *
    * @param m  a ColorMap to be duplicated.
    */
   public InterpolatedColorMap(InterpolatedColorMap m) {
      // Cloned rather than shared, because makeTables locks on this array and writes new bin
      // colors into it during initialize below.
      binColors = m.binColors.clone();
      // makeTables allocates a fresh packed array during initialize, so this reference is replaced
      // before the constructor returns.
      packedBinColors = m.packedBinColors;
      binNumOffset = m.binNumOffset;
      binNumScale = m.binNumScale;
      id = m.id;

      initialize(m.getControlPoints(), m.getInterpolationType(), m.getNumColorBins());
      setDynamicRange(m.getDynamicRange());
      setBrightnessAndContrast(m.getBrightnessOffset(), m.getBrightnessRange(),
                               m.getContrastRange(), m.getBrightness(),
                               m.getContrast());
      setName(m.getName());
   }

   /**
    * Special class-specific equality test to match clone() method.
    *
    * @param o  an object to be compared.
    * @return true if and only if the control points, limits, interpolation type,
    *          and number of color bins are identical.
    */
   @Override
   public boolean equals (Object o) {
      if (o instanceof InterpolatedColorMap m) {
         // Name and id are not compared, so maps differing only in those are equal.
         return controlPoints.equals(m.getControlPointArrayList())
                 && getLowerLimit() == m.getLowerLimit()
                 && getUpperLimit() == m.getUpperLimit()
                 && interpolationType == m.getInterpolationType()
                 && numColorBins == m.getNumColorBins();
      }
      else {
         return false;
      }
   }

   /**
    * Returns a copy of this color map as an InterpolatedColorMap object.
    *
    * @return a duplicate copy of this color map
    */
   @Override
   public Object clone () {
      return new InterpolatedColorMap(this);
   }

    /**
    * Copy a ColorMap.
    *
    * @param colorMap  The source ColorMap.
    */
   public void copy (InterpolatedColorMap colorMap) {
      // Limits are set before makeTables below, which derives binNumScale and binNumOffset from
      // them.
      setLowerLimit(colorMap.getLowerLimit());
      setUpperLimit(colorMap.getUpperLimit());
      controlPoints = new ArrayList<>();
      colorMap.getControlPoints().forEach(cp -> controlPoints.add(new ControlPoint(cp.getPosition(), cp.getColor())));
      interpolationType = colorMap.getInterpolationType();
      numColorBins = colorMap.getNumColorBins();
      // The table builders write by index into binColors, so it must hold exactly numColorBins
      // entries before makeTables.
      if (binColors.length != numColorBins) {
         binColors = new Color[numColorBins];
      }
      setName(colorMap.getName());
      makeTables();
   }

   /**
    * Set the lower and upper limits of the map.
    *
    * @param lowerLimit  a lower limit value
    * @param upperLimit  an upper limit value
    */
   @Override
   public void setLimits(float lowerLimit,float upperLimit) {
      // Tables are rebuilt only when a limit actually changes, since makeTables recomputes every
      // bin color.
      if (lowerLimit != getLowerLimit() || upperLimit != getUpperLimit()) {
         checkLimits(lowerLimit, upperLimit);
         setLowerLimit(lowerLimit);
         setUpperLimit(upperLimit);
         makeTables();
      }
   }

   /**
    * Returns the control points in this color map.
    *
    * @return the control points
    */
   public ArrayList<ControlPoint> getControlPointArrayList() {
      ArrayList<ControlPoint> l = new ArrayList<>(controlPoints.size());
      // The list is new, but the ControlPoint objects are shared; moving one changes this map
      // without rebuilding its tables.
      l.addAll(controlPoints);
      return l;
   }

   /**
    * Inverts the color map by moving each control point to 1.0-position
    * and reversing the order of the control points.
    *
    * @see #createInvertedColorMap
    */
   public void invert() {
      // reverse the positions
      for (ControlPoint controlPoint : controlPoints) {
         // Example: positions 0.0, 0.8 and 1.0 become 1.0, 0.2 and 0.0. The reversal below
         // restores the ascending order 0.0, 0.2, 1.0 that the spline's bracket search relies on.
         controlPoint.setPosition(1.0 - controlPoint.getPosition());
      }

      // reverse the order
      final int N = controlPoints.size();
      List<ControlPoint> inverted = new ArrayList<>(N);
      for (int i = 0; i != N; i++) {
         inverted.add(controlPoints.get(N - i - 1));
      }
      // Replaces the list, so a list previously returned by getControlPoints keeps the old order
      // even though its points hold the new positions.
      controlPoints = inverted;

      // Make new look-up tables
      makeTables();
   }

   /**
    * Get the color that this data would map to.
    *
    * If the data is larger/smaller than the min/max data range, a simple clipping is done.
    *
    * @param  value a real number to convert
    * @return a Color from the color map
    */
   @Override
   public Color getColor(float value) {
      int binNum;
      if (value <= getLowerLimit()) {
         binNum = 0;
      }
      else if (value >= getUpperLimit()) {
         binNum = numColorBins - 1;
      }
      else {
         // NaN fails both comparisons above and (int)NaN is 0, so NaN maps to bin 0.
         binNum = (int)(binNumScale*value + binNumOffset);
      }

      // binNum should be in range, but just in case (e.g. floating point error), clamp it.
      if (binNum >= numColorBins) {
         binNum = numColorBins - 1;
      }
      else if (binNum < 0) {
         binNum = 0;
      }

      return binColors[binNum];
   }

   /**
    * Given an array of data, an available color array, and the output offset,
    * calculate the generated set of colors for the color map as integers
    * in packed RGB format suitable for use in Image objects.
    *
    * @param data    array containing data values
    * @param colors  color array to receive colors corresponding to each data value
    * @param offset  offset in the colors array at which to start populating the color values
    * @deprecated should use ObservableFloatArray version
    */
   @Override
   @Deprecated
   public void getColors (float[] data, int[] colors, int offset) {
      // Writes data.length colors starting at offset, so colors needs room for offset +
      // data.length entries.
      int cInd = offset;
      final int N = data.length;
      for (int iter = 0;  iter != N;  iter++) {
         final float value = data[iter];
         int binNum;
         if (value <= getLowerLimit()) {
            binNum = 0;
         }
         else if (value >= getUpperLimit()) {
            binNum = numColorBins - 1;
         }
         else {
            binNum = (int)(binNumScale*value + binNumOffset);
            if (binNum == numColorBins) {
               binNum--;
            }
         }
         colors[cInd++] = packedBinColors[binNum];
      }
   }

   /**
    * Given an array of data, a new color IntBuffer, and the output sizes,
    * calculate the color image data for the array data.
    *
    * The method is optimized for use to generate a full Image size color image.
    *
    * @param data      array containing data values
    * @param rows      number of rows of the output color image
    * @param cols      number of columns of the output color image
    * @param colors    IntBuffer for output color image data
    */
   @Deprecated
   public void getColors (float[][] data,
                          int rows, int cols,
                          IntBuffer colors) {

      // limit throws IllegalArgumentException if colors has less capacity than rows*cols. The
      // absolute puts below never move the position.
      colors.position(0);
      colors.limit (rows*cols);

      // loop over color image output
      for (int rInd = 0; rInd < rows; rInd++) {
         // rInd runs fastest in the output. For rows=2 and cols=3, data[0][2] goes to index 0,
         // data[1][2] to 1 and data[0][1] to 2, so the last data column comes first.
         for (int cInd = 0; cInd < cols; cInd++) {
            // output image has height "rows" and width "cols"
            final int iind = cInd*rows + rInd;

            // input data is read with the column index reversed
            final float value = data[rInd][cols - 1 - cInd];

            int binNum;
            if (value <= getLowerLimit()) {
               binNum = 0;
            }
            else if (value >= getUpperLimit()) {
               binNum = numColorBins - 1;
            }
            else {
               binNum = (int)(binNumScale*value + binNumOffset);
               if (binNum == numColorBins) {
                  binNum--;
               }
            }

            colors.put(iind, packedBinColors[binNum]);
         }
      }
   }

   /**
    * Given a 1D array of data, a new color IntBuffer, and the output sizes,
    * calculate the color image data for the array data.
    *
    * The method is optimized for use to generate a full Image size color image.
    *
    * @param data     1D array containing data values
    * @param rows     number of rows of the output color image
    * @param cols     number of columns of the output color image
    * @param colors   IntBuffer for output color image data
    */
   @Deprecated
   public void getColorsWithoutInterpolation (float[] data,
                                              int    rows,
                                              int    cols,
                                              IntBuffer colors) {
      // Same output layout as the 2D version, but data is one row-major array holding rows*cols
      // values.
      colors.position(0);
      colors.limit (rows*cols);

      // loop over color image output
      for (int rInd = 0; rInd < rows; rInd++) {
         for (int cInd = 0; cInd < cols; cInd++) {
            // output image has height "rows" and width "cols"
            final int iind = cInd*rows + rInd;

            // input data is read with the column index reversed
            final float value = data[rInd * cols + cols - 1 - cInd];

            int binNum;
            if (value <= getLowerLimit()) {
               binNum = 0;
            }
            else if (value >= getUpperLimit()) {
               binNum = numColorBins - 1;
            }
            else {
               binNum = (int) (binNumScale * value + binNumOffset);
               if (binNum == numColorBins) {
                  binNum--;
               }
            }

            colors.put(iind, packedBinColors[binNum]);
         }
      }
   }

   /**
    * Special version for JavaFX.
    * Given a 1D array of data, a new color IntBuffer, and the output sizes,
    * calculate the color image data for the array data, interpolating linearly
    * between neighbouring color bins.
    *
    * The method is optimized for use to generate a full Image size color image.
    *
    * @param data      1D array containing data values
    * @param rows      number of rows of the output color image
    * @param cols      number of columns of the output color image
    * @param colors    IntBuffer for output color image data
    */
   public void getColors (float[] data,
                          int    rows,
                          int    cols,
                          IntBuffer colors) {
      // Unlike the other versions, this one blends the two nearest bins instead of truncating to
      // one.
      colors.position(0);
      colors.limit (rows*cols);

      // loop over color image output
      for (int rInd = 0; rInd < rows; rInd++) {
         for (int cInd = 0; cInd < cols; cInd++) {
            // output image has height "rows" and width "cols"
            final int oIndex = cInd*rows + rInd;

            // Data is read with the column index reversed
            final int dIndex = rInd*cols + cols - 1 - cInd;
            final float value = data[dIndex];

            int packedColor;
            if (value <= getLowerLimit()) {
               packedColor = packedBinColors[0];
            }
            else if (value >= getUpperLimit()) {
               packedColor = packedBinColors[numColorBins-1];
            }
            else {
               float index = binNumScale * value + binNumOffset; // corresponding "index" in the discrete color map array

               // linear interpolation
               int lowerBin = (int) Math.floor(index);
               // Strictly between the limits, index stays below numColorBins - 1, so ceil cannot
               // leave binColors. When index is whole, both bins coincide and the weight is 0.
               int upperBin = (int) Math.ceil(index);
               // Example: an index of 12.25 blends bins 12 and 13 with weight 0.25 toward bin 13.
               Color interploatedColor = getInterpolatedColorLinear(binColors[lowerBin], binColors[upperBin], index - lowerBin);

               int r, g, b;
               r = (int) Math.round(interploatedColor.getRed() * 255);
               g = (int) Math.round(interploatedColor.getGreen() * 255);
               b = (int) Math.round(interploatedColor.getBlue() * 255);
               // Packed as opaque ARGB with alpha 0xFF, the same layout as packedBinColors.
               packedColor = (0xFF << 24) | (r << 16) | (g << 8) | b;
            }

            colors.put(oIndex, packedColor);
         }
      }
   }

   /**
    * helper method for linear interpolation of two colors
    * @param color1 left color
    * @param color2 right color
    * @param bias [0, 1)
    * @return Color after linear interpolation
    */
   private Color getInterpolatedColorLinear(Color color1, Color color2, double bias) {
      double r, g, b;
      // Bin colors are clamped to [0, 1] when built, and a weight in [0, 1] keeps the blend in
      // that range, as the Color constructor requires.
      r = color1.getRed() + bias * (color2.getRed() - color1.getRed());
      g = color1.getGreen() + bias * (color2.getGreen() - color1.getGreen());
      b = color1.getBlue() + bias * (color2.getBlue() - color1.getBlue());
      return new Color(r, g, b, 1);
   }

   /**
    * Given an observable array of data, a new color IntBuffer, and the output sizes,
    * calculate the color image data for the array data for a sub-image.
    *
    * The method is optimized for use to generate a partial size color image.
    *
    * @param data      array containing data values
    * @param startRow  first row to fill in the color image output
    * @param endRow    the row after the last row to fill in the color image output
    * @param stride    number of valid data in each row of the output color image buffer
    * @param cols      number of columns of the output color image
    * @param colors    IntBuffer for output color image data
    */
   @Deprecated
   public void getColors (ObservableFloatArray data,
                          int startRow, int endRow, int stride, int cols,
                          IntBuffer colors) throws InterruptedException {

      // Only rows startRow to endRow - 1 are written; other entries keep their contents. stride
      // must be at least endRow, or one column's entries land in the next column's run.
      colors.position(0);
      colors.limit (stride*cols);

      // loop over color image output
      for (int rInd = startRow; rInd < endRow; rInd++) {
         for (int cInd = 0; cInd < cols; cInd++) {
            // output image has height "rows" and width "cols"
            final int iind = cInd*stride + rInd;

            // input data is read with the column index reversed
            final float value = data.get(rInd*cols + (cols - 1 - cInd));

            int binNum;
            if (value <= getLowerLimit()) {
               binNum = 0;
            }
            else if (value >= getUpperLimit()) {
               binNum = numColorBins - 1;
            }
            else {
               binNum = (int)(binNumScale*value + binNumOffset);
               if (binNum == numColorBins) {
                  binNum--;
               }
            }

            colors.put(iind, packedBinColors[binNum]);
         }
      }
   }

   /**
    * Calculate a list of offset color map values for an array of data.
    *
    * This version interprets the input array rows and columns in column-major order.
    *
    * @param data       array of 2D data points
    * @param startCol   the first data column to process
    * @param ncols      the number of data columns to process
    * @param startRow   the first data row to process
    * @param nrows      the number of data rows to process
    * @param values     an array to fill with colors
    * @param offset     the offset in the colors array at which to start filling colors
    * @param stride     the column stride in colors
    * @deprecated should use ObservableFloatArray version
    */
   @Override
   @Deprecated
   public void getColors (float[][] data,
                          int startCol, int ncols,
                          int startRow, int nrows,
                          int[] values, int offset, int stride) {
      // Columns run from eCol - 1 down to startCol, each stepping stride in values, and data row
      // rr fills slot offset + rr of every step. Example: startCol=2, ncols=3, offset=0, stride=10
      // puts row 0's column 4 at 0, column 3 at 10 and column 2 at 20.
      final int eCol = startCol + ncols;

      // Index for output array values
      int vInd;
      // Index for input array values
      int dInd = startRow;
      for (int rr = 0;  rr != nrows;  rr++) {
         vInd = offset + rr;
         final float[] dRow = data[dInd++];
         for (int cc = eCol - 1;  cc != startCol - 1;  cc--) {
            values[vInd] = getPackedBinColor(dRow[cc]);
            vInd += stride;
         }
      }
   }


   /**
    * Calculate a list of offset color map values for an array of data.
    *
    * Note this version is set up to interpet the array in row-major order.
    * Reversed indexing of the input data rows is used. The startCol argument
    * is ignored since the data array is always read starting with the zero column index.
    *
    * @param data       array of 2D data points
    * @param ncols      the number of data columns to process
    * @param startRow   the first data row to process
    * @param nrows      the number of data rows to process
    * @param colors     an array to fill with colors
    * @param offset     the offset in the colors array at which to start filling colors
    * @param stride     the stride for the slow moving index in colors
    * @deprecated should use ObservableFloatArray version
    */
   @Override
   @Deprecated
   public void getColorsRowMajor (float[][] data,
                                  int startCol, int ncols,
                                  int startRow, int nrows,
                                  int[] colors, int offset, int stride) {
      // this is the max row index for data array
      final int nmaxRow = startRow + nrows - 1;

      // this is the first row index for data array
      final int nminRow = startRow;

      // this is the last column index for data array
      final int nmaxCol = ncols - 1;

      // Index for output array values
      int cInd;

      // Iterate over the data rows in reverse order
      for (int r = nmaxRow;  r != nminRow - 1;  r--) {
         // Rows run from the last one down to startRow, each written as one run of ncols colors.
         // offset advances by stride per row, so stride must be at least ncols to keep the runs
         // apart.
         cInd = offset;
         float[] dcol = data[r];

         // Given the reverse row indexing we also have the normal forward column index
         for (int c = 0;  c != nmaxCol + 1;  c++) {
            colors[cInd++] = getPackedBinColor(dcol[c]);
         }
         offset += stride;
      }
   }

   /**
    * Return the "packed" integer representation from a data point.
    * Please note: no error checking is done
    *
    * @param data  a data value
    * @return packed integer in RGB format for the data value
    */
   private int getPackedBinColor (float data) {
      int binNumber;
      if (data <= getLowerLimit()) {
         binNumber = 0;
      }
      else if (data >= getUpperLimit()) {
         binNumber = numColorBins - 1;
      }
      else {
         // NaN fails both comparisons and (int)NaN is 0, so it maps to the first bin.
         binNumber = (int)(binNumScale * data + binNumOffset);
         if (binNumber == numColorBins) {
            binNumber--;
         }
      }
      return packedBinColors[binNumber];
   }

   /**
    * Checks a control point array for errors and logs any that are found:
    * fewer than two elements, a first position other than 0.0,
    * a last position other than 1.0, or control points out of order.
    *
    * @param cp  array of control points to check
    */
   private void checkControlPoints(List<ControlPoint> cp) {
      // Every problem is only logged at debug level; construction continues afterwards.
      final int N = cp.size();
      if (cp.size() < 2) {
         LOG.debug("Error: At least two control points must be provided.");
      }
      if (cp.get(0).getPosition() != 0.0) {
         LOG.debug("Error: First control point must have position 0.0");
      }
      if (cp.get(cp.size() - 1).getPosition() != 1.0) {
         LOG.debug("Error: last control point must have position 1.0");
      }
      for (int i=1; i != N; i++) {
         if (cp.get(i).getPosition() <= cp.get(i - 1).getPosition()) {
            LOG.debug("Fixed point positions must increase monotonically.");
         }
      }
   }

   /**
    * Checks numColorBins for errors.
    *
    * @param numBins Number of color bins.
    * @throws IllegalArgumentException  if the number of color bins is invalid.
    */
   private void checkNumColorBins(int numBins) {
      if (numBins < 1) {
         throw new IllegalArgumentException("Number of color bins must be positive.");
      }
   }

   /**
    * Make bin colors for no control point interpolation.
    *
    */
   private void makeTablesNoInterpolation() {
      // Positions are ignored: bin i gets control point i's color, so the points spread evenly
      // over the limits whatever positions they carry.
      final int N = controlPoints.size();
      if (N == 0) {
         throw new IllegalStateException("No control points defined");
      }
      else if (numColorBins != N) {
         throw new IllegalStateException("Number of color bins must match the number of control points");
      }
      for (int i = 0;  i < N;  ++i) {
         final Color cp = controlPoints.get(i).getColor();
         binColors[i] = cp;
         int r, g, b;
         r = (int) Math.round(cp.getRed()*255);
         g = (int) Math.round(cp.getGreen()*255);
         b = (int) Math.round(cp.getBlue()*255);
         packedBinColors[i] = (0xFF << 24) | (r << 16) | (g << 8) | b;
      }
   }

   /**
    * Make bin colors for cubic Spline control point interpolation.
    *
    */
   private void makeTablesCubicSpline() {
      final int N = controlPoints.size();
      final double[] position = new double[N];
      final double[] red      = new double[N];
      final double[] green    = new double[N];
      final double[] blue     = new double[N];

      int i = 0;
      for (ControlPoint controlPoint : controlPoints) {
         position[i] = controlPoint.getPosition();
         final Color c = controlPoint.getColor();
         red[i] = c.getRed();
         green[i] = c.getGreen();
         blue[i] = c.getBlue();
         i++;
      }

      // Make bin position array
      final double[] binPosition = new double[numColorBins];

      // Bin i samples position i/numColorBins, so with 200 bins the last bin samples 0.995, not
      // 1.0. The running sum can also drift slightly from i*step.
      final double step = 1.0/numColorBins;
      double val = 0.0;
      for (i = 0;  i < numColorBins;  ++i) {
         binPosition[i] = val;
         val += step;
      }

      // Calculate color map bin colors
      final double[] redBin   = new double[numColorBins];
      final double[] greenBin = new double[numColorBins];
      final double[] blueBin  = new double[numColorBins];
      int start, end;
      double slope;

      // The start slope is the chord over the first interval and the end slope the chord from
      // first to last point. Both are finite for distinct positions, so spline takes its clamped
      // branch rather than the natural one.
      start = 0;
      end   = 1;
      slope = (red[end] - red[start])/(position[end] - position[start]);
      start = 0;
      end   = N - 1;
      double endSlope = (red[end] - red[start])/(position[end] - position[start]);
      spline(position, red,   slope, endSlope, binPosition, redBin);

      start = 0;
      end   = 1;
      slope = (green[end] - green[start])/(position[end] - position[start]);
      start = 0;
      end   = N - 1;
      endSlope = (green[end] - green[start])/(position[end] - position[start]);
      spline(position, green, slope, endSlope, binPosition, greenBin);

      start = 0;
      end   = 1;
      slope = (blue[end] - blue[start])/(position[end] - position[start]);
      start = 0;
      end   = N - 1;
      endSlope = (blue[end] - blue[start])/(position[end] - position[start]);
      spline(position, blue,  slope, endSlope, binPosition, blueBin);

      for (i = 0; i != numColorBins; i++) {
         // constrain slightly out of bounds numbers to [0, 1]
         redBin[i]    = limit(redBin[i], 0.0, 1.0);
         greenBin[i]  = limit(greenBin[i], 0.0, 1.0);
         blueBin[i]   = limit(blueBin[i], 0.0, 1.0);
         binColors[i] = new Color(redBin[i], greenBin[i], blueBin[i],1.0);
         // round rather than truncate when packing
         packedBinColors[i] = (0xFF << 24) |
                 ((int)Math.round(redBin[i]*255) << 16)   |
                 ((int)Math.round(greenBin[i]*255) << 8)  |
                 (int)Math.round(blueBin[i]*255);
      }
   }

   /**
    * Apply a top and bottom limit (for doubles).
    *
    * @param x  the value
    * @param a  the lower limit
    * @param b  the upper limit
    * @return a value between a and b, inclusive
    */
   private double limit(double x, double a, double b) {
      // NaN passes both tests and is returned unchanged.
      if (x > b) {
         x = b;
      }
      else if (x < a) {
         x = a;
      }
      return x;
   }

   /**
    * Perform a spline calculation.
    *
    * @param x    the x data point array
    * @param y    the y data point array (with x, defines function points)
    * @param sp1  the desired starting slope.
    *              Set sp1 > 1.e30 if the slope is to be set to zero (natural spline).
    * @param spn  the end slope.
    *              Set spn > 1.e30 if the slope is to be set to zero (natural spline).
    * @param xx   the array of x values to be evaluated at.
    * @param yy   the result interpolated values to fill for each xx value
    * @throws IllegalArgumentException Bad spline control points
    */
   private void spline(double[] x, double[] y, double sp1, double spn,
                       double[] xx, double[] yy) throws IllegalArgumentException {
      // Needs at least two points, since u has N - 1 entries and u[0] is written below. The spline
      // solves a tridiagonal system for the second derivatives y2, then evaluates each xx value.
      final int N = x.length;
      final double[] y2 = new double[N];
      final double[] u = new double[N - 1];

      // Slopes above 0.99e30 select a natural spline, with zero second derivative at that end.
      if (sp1 > 0.99e30) {
         // Natural spline
         u[0] = 0.0;
         y2[0] = 0.0;
      }
      else {
         y2[0] = -0.5;
         u[0] = (3.0/(x[1] - x[0]))*((y[1] - y[0])/(x[1] - x[0]) - sp1);
      }

      for (int i = 1;  i <= N - 2; i++) {
         final double sig = (x[i] - x[i - 1])/(x[i + 1] - x[i - 1]);
         final double p = sig*y2[i - 1] + 2.0;
         y2[i] = (sig - 1.0)/p;
         u[i] = (y[i + 1] - y[i])/(x[i + 1] - x[i]) - (y[i] - y[i - 1])/(x[i] - x[i - 1]);
         u[i] = (6.0*u[i]/(x[i + 1] - x[i - 1]) - sig*u[i - 1])/p;
      }

      double qn, un;
      if (spn > 0.99e30) {
         // Natural spline
         qn = 0.0;
         un = 0.0;
      }
      else {
         qn = 0.5;
         un = (3.0/(x[N - 1] - x[N - 2]))*(spn - (y[N - 1] - y[N - 2])/(x[N - 1] - x[N - 2]));
      }

      // Back-substitution turns y2 into the second derivative at each control point.
      y2[N - 1] = (un - qn*u[N - 2])/(qn*y2[N - 2] + 1.0);
      for (int k = N-2; k >= 0; k--) {
         y2[k] = y2[k]*y2[k + 1] + u[k];
      }

      int klo, khi, k;
      double h, b, a;

      final int NN = xx.length;
      for (int i = 0;  i < NN;  ++i) {
         double xest = xx[i];
         // Bisection finds klo and khi with x[klo] <= xest < x[khi] for ascending x. An xest
         // outside the range uses the end interval's cubic.
         klo = 0;
         khi = N - 1;

         while (khi - klo > 1) {
            k = (khi + klo) >> 1;
            if(x[k] > xest) {
               khi = k;
            }
            else {
               klo = k;
            }
         }

         h = x[khi] - x[klo];
         // Equal positions at the bracket make h zero; throwing avoids dividing by it below.
         if (h == 0.0) {
            throw new IllegalArgumentException("Bad spline control points");
         }

         a   = (x[khi] - xest)/h;
         b   = (xest - x[klo])/h;
         yy[i] = a*y[klo] + b*y[khi] +
                 ((a*a*a - a)*y2[klo] + (b*b*b - b)*y2[khi])*(h*h)/6.0;
      }
   }

   /**
    * Make color bins and bin lookup table.
    */
   private void makeTables() {
      // Locks on the binColors array itself, so a caller that replaces binColors, as copy does,
      // must do so before this call.
      synchronized(binColors) {
         // Always a fresh array, so packed colors are never shared with a map this one was copied
         // from.
         packedBinColors = new int[numColorBins];

         switch (interpolationType) {
            case NONE:
               makeTablesNoInterpolation();
               break;
            case CUBIC_SPLINE:
               makeTablesCubicSpline();
               break;
         }

         // recompute conversion from data to bin number.
         binNumScale  = (float)(numColorBins - 1)/(getUpperLimit() - getLowerLimit());
         binNumOffset = -binNumScale*getLowerLimit();
      }
   }

   /**
    * Get the Id of the ColorMap
    * @return the id of the color map
    */
   public ColorMapID getId() { return id; }

   /**
    * Get the ControlPoints of the InterpolatedColorMap
    * @return a list of ControlPoints
    */
   public List<ControlPoint> getControlPoints() { return this.controlPoints; }

   /**
    * Get the number of color bins
    * @return the number of color bins
    */
   public int getNumColorBins() { return numColorBins; }

   /**
    * Get the interpolation style
    * @return InterpolationType
    */
   public InterpolationType getInterpolationType() { return interpolationType; }

   /**
    * Get array of the colors of the color bins
    * @return Array of the Colors
    */
   public Color[] getBinColors() { return binColors; }

}
