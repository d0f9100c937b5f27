package edu.nornedor.raven.core.colormap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

/**
 * Maps scalar values to colors. Allows brightness and contrast to be changed using intuitive
 * controls.
 */
public abstract class ColorMap {

  /**
   * The brightness value that will be used by default if no brightness setting is provided when 
   * creating a ColorMap object.
   */
  protected final static double cDefaultBrightness = 0.5;

  /**
   * The contrast value that will be used by default if no contrast setting is provided when 
   * creating a ColorMap object.
   */
  protected final static double cDefaultContrast = 0.5;

  /**
   * The brightness offset to be used by ColorMap if no other is provided (for example, by a
   * subclass).
   * <p>
   * The brightness offset is used to specify the lower limit of the colormap when a brightness
   * setting of zero is chosen.
   */
  protected final static double cDefaultBrightnessOffset = -30;

  /**
   * The brightness range to be used by ColorMap if no other is specified.
   */
  protected final static double cDefaultBrightnessRange = 150;

  /**
   * The contrast range to be used by ColorMap if no other is specified.
   */
  protected final static double cDefaultContrastRange = 150;

  /** Name of this object. */
  protected String mName = null;

  /** The lower limit of the colormap appropriate for viewer coordinates. */
  protected float mLowerLimit;

  /** The upper limit of the colormap appropriate for viewer coordinates. */
  protected float mUpperLimit;

  /**
   * Offset used when mapping brightness and contrast to lower and upper limits.  The offset
   * is used to specify the lower limit when the brightness setting is chosen to be 0.
   */
  protected double mBrightnessOffset;

  /**
   * The brightness range is the range of values over which the brightness setting can produce
   * a change in the lower and upper limits.
   */
  protected double mBrightnessRange;

  /**
   * The contrast range is the maximum value of the range between the lower and
   * upper limits. It also represents the range of values over which the contrast
   * setting can produce a change in the relative position of the upper and
   * lower limits.
   * */
  protected double mContrastRange;

  /**
   * Dynamic range in decibel units. The default value is 150 dB.
   */
  protected double mDynamicRange = 150.0;

  /**
   * Returns a pristine colormap with some reasonable default characteristics.
   */
  public ColorMap() {
    // Apply ColorMap constructor default values to member variables
    mBrightnessOffset = cDefaultBrightnessOffset;
    // These three fields must be set before the limits below, because both limit formulas read
    // them.
    mBrightnessRange = cDefaultBrightnessRange;
    mContrastRange = cDefaultContrastRange;

    // Set up neutral brightness and contrast.
    mLowerLimit = brightnessAndContrastToLowerLimit(cDefaultBrightness, cDefaultContrast);
    // With the defaults, the lower limit is -30 + 0.5*150 - 0.5*150/2 = 7.5 and the upper limit is
    // -30 + 75 + 37.5 = 82.5.
    mUpperLimit = brightnessAndContrastToUpperLimit(cDefaultBrightness, cDefaultContrast);
  }

  /**
   * Ensures that the provided limits are within the allowed range.
   *
   * @param lowerLimit Proposed lower limit.
   * @param upperLimit Proposed upper limit.
   * @throws IllegalArgumentException The proposed limits are out of bounds.
   */
  protected void checkLimits(float lowerLimit, float upperLimit) {
    // Equal limits are accepted; only a lower limit strictly above the upper one is rejected.
    if (lowerLimit > upperLimit) {
      throw new IllegalArgumentException(
        "Lower limit must not exceed upper limit.");
    }
  }

  /**
   * Sets the dynamic range in decibel units. If the new dynamic range value differs from the 
   * current dynamic range and is not the neutral dynamic range, changes the parameters for the 
   * brightness shift.
   * <p>
   * The brightness shift is covered by calculating the difference between the neutral and current 
   * dynamic range, and adding it to the brightness range, contrast range, and brightness offset.
   *
   * @param aDynamicRange New dynamic range in dB.
   */
  public void setDynamicRange(double aDynamicRange) {
    // Passing the current value does nothing, so the limits keep any user brightness and contrast.
    if (mDynamicRange != aDynamicRange) {
      // Adjust the brightness of colormap if current dynamic range differs from the neutral one.
      if (Math.abs(aDynamicRange - 90.308998) > 0.01) {
        // All three parameters move by the same shift. For 150 dB the shift is 59.691002, so the
        // offset becomes 29.691002 and both ranges become 209.691002.
        mBrightnessOffset = cDefaultBrightnessOffset + (aDynamicRange - 90.308998);
        mBrightnessRange = cDefaultBrightnessRange + (aDynamicRange - 90.308998);
        mContrastRange = cDefaultContrastRange + (aDynamicRange - 90.308998);
      } else {
        // Within 0.01 of the neutral value, the defaults are restored exactly instead of shifting
        // by a tiny amount.
        mBrightnessOffset = cDefaultBrightnessOffset;
        mBrightnessRange = cDefaultBrightnessRange;
        mContrastRange = cDefaultContrastRange;
      }

      // The limits are recomputed at the default 0.5 settings, so any brightness and contrast
      // chosen earlier is discarded. At 150 dB this gives about 82.11 and 187.0.
      setLimits(brightnessAndContrastToLowerLimit(cDefaultBrightness, cDefaultContrast),
          brightnessAndContrastToUpperLimit(cDefaultBrightness, cDefaultContrast));
      
      mDynamicRange = aDynamicRange;
    }
  }

  /**
   * Creates and returns an image that provides a visual representation of the
   * ColorMap. The image is a presented as horizontal bar that uses color to
   * represent the mapping of scalars values to colors.
   *
   * @param aWidth The desired width of the icon image in pixels.
   * @param aHeight The desired height of the icon image in pixels.
   */
  public Rectangle createIconFX(int aWidth, int aHeight) {
    return colorMapIconFX(this, aWidth, aHeight);
  }

  /**
   * Creates and returns an image that provides a visual representation of the
   * ColorMap. The image is a presented as horizontal bar that uses color to
   * represent the mapping of scalar values to colors.
   *
   * @param aColorMap Provides source color map to render.
   * @param aWidth the desired width of the icon image in pixels.
   * @param aHeight the desired height of the icon image in pixels.
   */
  private Rectangle colorMapIconFX(ColorMap aColorMap, int aWidth, int aHeight) {
    Rectangle r = new Rectangle(aWidth, aHeight);
    r.setStroke(Color.BLACK);
    r.setStrokeWidth(1);
    // An inside stroke keeps the border within aWidth by aHeight, so the icon does not grow by the
    // stroke width.
    r.setStrokeType(StrokeType.INSIDE);

    List<Stop> colorStops = new ArrayList<>();
    float interval = 0.1f;

    // Stops are sampled every tenth of the normalized range. Offsets stay ascending and within 0
    // to 1, as Stop requires.
    for (float f = 0; f <= 1; f += interval) {
      // Convert from painter coordinates.
      double worldValue = aColorMap.convertNormalizedToWorld(f);
      // Convert from world coordinates.
      Color paintColor = aColorMap.getColor((float) worldValue);

      colorStops.add(new Stop(f, paintColor));
    }

    // A proportional gradient from left to right at mid height, so stop offsets map directly
    // across the icon width.
    r.setFill(new LinearGradient(0, .5f, 1, .5f, true, CycleMethod.NO_CYCLE, colorStops));

    return r;
  }

  /**
   * Returns the dynamic range in dB.
   */
  public double getDynamicRange() {
    return mDynamicRange;
  }

  /**
   * Creates and returns a copy of this ColorMap object. Subclasses implement
   * this method.
   * 
   * @return Clone of this object.
   */
  @Override
  public abstract Object clone();

  /**
   * Sets both the lower and upper limits of the colormap to values that are
   * appropriate for viewer coordinates.
   * 
   * @param lowerLimit The proposed lower limit value.
   * @param upperLimit The proposed upper limit value.
   * @throws IllegalArgumentException The proposed limits are out of bounds.
   */
  public abstract void setLimits(float lowerLimit, float upperLimit);

  /** Returns the lower limit of the ColorMap. */
  public float getLowerLimit() {
    return mLowerLimit;
  }

  /** Returns the upper limit of the ColorMap. */
  public float getUpperLimit() {
    return mUpperLimit;
  }

  /**
   * Sets brightness range, contrast range, brightness offset, brightness, and
   * contrast. These are all the settings that are relevant to
   * brightness and contrast.
   * 
   * @param aOffset Brightness offset.
   * @param aBrightnessRange Brightness range.
   * @param aContrastRange Contrast range.
   * @param aBrightness Brightness setting.
   * @param aContrast Contrast setting.
   */
  public void setBrightnessAndContrast(double aOffset, double aBrightnessRange,
      double aContrastRange, double aBrightness, double aContrast) {
    // Only set values if all are valid.
    validateBrightnessRange(aBrightnessRange);
    validateContrastRange(aContrastRange);
    validateBrightness(aBrightness);
    validateContrast(aContrast);

    // aOffset is never validated; any value is accepted.
    mBrightnessOffset = aOffset;
    mBrightnessRange = aBrightnessRange;
    mContrastRange = aContrastRange;

    // The limits are recomputed last because they read the ranges and offset that were just
    // assigned.
    setBrightnessAndContrastAux(aBrightness, aContrast);
  }

  /**
   * Checks to see that the brightness range value is valid.
   * 
   * @param aBrightnessRange Should be greater than or equal to zero.
   * @exception Throws Exception with illegal arguments.
   */
  protected void validateBrightnessRange(double aBrightnessRange) {
    if (aBrightnessRange < 0) {
      throw new IllegalArgumentException("Brightness range cannot be less "
          + "than zero.");
    }
  }

  /**
   * Checks to see that the contrast range value is valid.
   * 
   * @param aContrastRange Should be greater than or equal to zero.
   * @exception Throws Exception with illegal arguments.
   */
  protected void validateContrastRange(double aContrastRange) {
    if (aContrastRange < 0) {
      throw new IllegalArgumentException("Contrast range cannot be less "
          + "than zero.");
    }
  }

  /**
   * Checks to see that the brightness value is valid.
   * 
   * @param aBrightness Should be between zero and one.
   * @exception Throws Exception with illegal arguments.
   */
  protected void validateBrightness(double aBrightness) {
    if (aBrightness < 0) {
      throw new IllegalArgumentException("Brightness cannot be less than "
          + "zero.");
    }

    if (aBrightness > 1) {
      throw new IllegalArgumentException("Brightness cannot be greater than "
          + "one.");
    }
  }

  /**
   * Checks to see that the contrast value is valid.
   * 
   * @param aContrast Should be between zero and one.
   * @exception Throws Exception with illegal arguments.
   */
  protected void validateContrast(double aContrast) {
    if (aContrast < 0) {
      throw new IllegalArgumentException("Contrast cannot be less than "
          + "zero.");
    }

    if (aContrast > 1) {
      throw new IllegalArgumentException("Contrast cannot be greater than "
          + "one.");
    }
  }

  /**
   * Sets brightness and contrast after the brightness range, contrast range,
   * and brightness offset values have been validated and set. This
   * method is needed to guarantee that the brightness and contrast setting
   * have been set after the other values.
   * 
   * @param aBrightness Brightness setting to use.
   * @param aContrast Contrast setting to use.
   */
  protected void setBrightnessAndContrastAux(double aBrightness, double aContrast) {
    // Recalculate limits using the new settings for brightness and contrast.
    setLimits(brightnessAndContrastToLowerLimit(aBrightness, aContrast),
        brightnessAndContrastToUpperLimit(aBrightness, aContrast));
  }

  /**
   * Calculates the lower limit of the colormap using the brightness and
   * contrast settings.
   * 
   * @param aBrightness The brightness setting.
   * @param aContrast The contrast setting.
   * @return Lower limit.
   */
  public float brightnessAndContrastToLowerLimit(double aBrightness, double aContrast) { 
    // The window centre is offset + brightness*range, and its half width is (1 -
    // contrast)*contrastRange/2. Contrast 1 gives equal limits, and contrast 0 gives a width of
    // the full contrast range.
    return (float) (mBrightnessOffset + aBrightness * mBrightnessRange 
        - (1 - aContrast) * mContrastRange / 2.0);
  }

  /**
   * Calculates the upper limit of the colormap using the brightness and
   * contrast settings.
   * 
   * @param aBrightness The brightness setting.
   * @param aContrast The contrast setting.
   * @return Upper limit.
   */
  public float brightnessAndContrastToUpperLimit(double aBrightness, double aContrast) {          
    return (float) (mBrightnessOffset + aBrightness * mBrightnessRange 
        + (1 - aContrast) * mContrastRange / 2.0);
  }

  /**
   * Returns brightness offset.
   */
  public double getBrightnessOffset() {
    return mBrightnessOffset;
  }

  /**
   * Returns brightness range.
   */
  public double getBrightnessRange() {
    return mBrightnessRange;
  }

  /**
   * Returns contrast range.
   */
  public double getContrastRange() {
    return mContrastRange;
  }

  /**
   * Sets the brightness. The contrast setting is unaffected by this method.
   * 
   * @param aBrightness Should be between zero and one.
   * @exception IllegalArgumentException Throws for illegal arguments.
   */
  public void setBrightness(double aBrightness) {
    // The current contrast is derived from the float limits, so it can differ slightly from the
    // value last set.
    setBrightnessAndContrast(aBrightness, getContrast());
  }

  /**
   * Sets the contrast. The brightness setting is unaffected by this method.
   * 
   * @param aContrast Should be between zero and one.
   * @exception IllegalArgumentException Throws for illegal arguments.
   */
  public void setContrast(double aContrast) {
    setBrightnessAndContrast(getBrightness(), aContrast);
  }

  /**
   * Sets both the brightness and contrast. This method requires both
   * parameters.
   * 
   * @param aBrightness Should be between zero and one.
   * @param aContrast Should be between zero and one.
   * @exception IllegalArgumentException Throws for illegal arguments.
   */
  public void setBrightnessAndContrast(double aBrightness, double aContrast) {
    // The check compares against values recovered from the stored limits, so the limits are
    // recomputed only when a setting actually changes.
    if (aBrightness != getBrightness() 
        || aContrast != getContrast()) {
      validateBrightness(aBrightness);
      validateContrast(aContrast);

      setBrightnessAndContrastAux(aBrightness, aContrast);
    }
  }

  /**
   * Returns current brightness setting.
   */
  public double getBrightness() {
    // This inverts the limit formulas: (82.5 + 7.5 + 60) / 300 = 0.5 with the defaults. A
    // brightness range of 0, which validation allows, divides by zero.
    return (mUpperLimit + mLowerLimit - 2 * mBrightnessOffset) 
        / (2.0 * mBrightnessRange);
  }

  /**
   * Returns current contrast setting.
   */
  public double getContrast() {
    // With the defaults, 1 - 75/150 = 0.5. A contrast range of 0 divides by zero.
    return 1 - (mUpperLimit - mLowerLimit) / mContrastRange;
  }

  /**
   * Converts a normalized value to a value in world coordinates. The
   * normalized value can be an arbitrary number in the painter coordinate
   * system, because a normalized value of 0.0 is interpreted as the lower limit
   * in world coordinates and a normalized value of 1.0 is interpreted as the 
   * upper limit in world coordinates.
   * 
   * @param aNormalizedValue Normalized value to convert.
   * @return Value in world coordinates.
   */
  public double convertNormalizedToWorld(double aNormalizedValue) {
    // This is linear interpolation: 0 gives the lower limit and 1 the upper limit. Values outside
    // 0 to 1 extrapolate beyond the limits.
    return aNormalizedValue * mUpperLimit + (1.0 - aNormalizedValue) 
        * mLowerLimit;
  }

  /**
   * Converts the value in world coordinates to painter coordinates.
   * 
   * @param aWorldValue Value in viewer coordinates.
   * @return Value in painter coordinates.
   */
  public double convertWorldToNormalized(double aWorldValue) {
    // This is the inverse of convertNormalizedToWorld. Equal limits divide by zero.
    return (aWorldValue - mLowerLimit) / (mUpperLimit - mLowerLimit);
  }

  /**
   * Sets the name of the colormap to the provided name.
   * @param aName The new name.
   */
  public void setName(String aName) {
    mName = aName;
  }

  /**
   * Returns the name assigned to the colormap.
   * @return The name.
   */
  public String getName() {
    return mName;
  }

  /**
   * Returns a color corresponding to the given scalar value. The scalar value
   * is assumed to be given in viewer coordinates.
   * 
   * @param aVal scalar value in viewer coordinates
   * @return corresponding color
   */
  public abstract Color getColor(float aVal);

  /**
   * Returns a sequence of colors corresponding to the given sequence of scalar
   * values. The viewer coordinate system is used. If this method receives an
   * array of doubles that is too short to receive all values, an exception is
   * generated. If a value is encountered that is greater than the upper limit
   * or lower than the lower limit, no special action will normally be taken
   * (a warning message or setting the color to black are possibilities).
   * 
   * @param wFrom Input values in viewer coordinates.
   * @param wTo Output colors in RGB format.
   * @param aLen number of input values
   */
  public abstract void getColors(float[] wFrom, int[] wTo, int aLen);

  /**
   * Same as method getColors(float[] wFrom, int[] wTo, int aLen), except that
   * it maps a subarray of a two-dimensional array instead of a one-dimensional
   * array.
   *
   * @param wFrom Input values in viewer coordinates.
   * @param i0 Starting row in input array.
   * @param j0 Starting column in input array.
   * @param l Length of span to map (number or rows or columns).
   * @param byCols Examine a column at at time if true.
   * @param wTo Output colors in standard RGB format.
   * @param iExtra Number of rows or columns to skip at the end.
   * @param j1 0 if mapping rows, 1 if mapping columns
   */
  public abstract void getColors(float[][] wFrom, int i0, int j0, int l, int byCols, int[] wTo, int iExtra, int j1);

  /**
   * Converts an entire two-dimensional array, one line at a time. If false is
   * supplied for the aProcessFirstDimension argument (pass by line), then each
   * row of the two-dimensional array is mapped separately. If true is supplied
   * (pass by column), then each column of the two-dimensional array is mapped
   * separately.
   * 
   * @param aInput Input values in viewer coordinates.
   * @param aBeginI Starting row in input array.
   * @param aBeginJ Starting column in input array.
   * @param aLength Length of span to map (number or rows or columns).
   * @param aProcessFirstDimension Examine a row at at time if false; examine a
   *        column at a time if true.
   * @param aOutput Output colors in standard RGB format.
   * @param aNumToSkip Number of rows or columns to skip.
   * @param aOutputIncrement Increment between locations of successive row/col
   *        entries in the output.
   */
  public abstract void getColorsRowMajor(float[][] aInput, int aBeginI, int aBeginJ, int aLength,
      int aProcessFirstDimension, int[] aOutput, int aNumToSkip, int aOutputIncrement);

  private void readObject(ObjectInputStream aStream) throws IOException, ClassNotFoundException {
    // Ensure that deserialized ColorMap will have member variables assigned sensible default 
    // values in case a subclass does not do this task for itself.
    mBrightnessOffset = cDefaultBrightnessOffset;
    mBrightnessRange = cDefaultBrightnessRange;
    mContrastRange = cDefaultContrastRange;
    aStream.defaultReadObject();
  }

  @Override
  public abstract boolean equals(Object aObject);
}
