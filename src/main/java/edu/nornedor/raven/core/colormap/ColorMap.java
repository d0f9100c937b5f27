package edu.nornedor.raven.core.colormap;

import java.util.ArrayList;

import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;

/**
 * This class is the superclass of all the high-level classes that define mappings
 * between numerical data and colors. Its fields and methods provide the
 * non-specific functionality needed in all color maps, and the key abstract methods
 * for handling their specific mappings.
 * <P>
 * Every color map has a range of inputs, bounded by a lower and an upper limit, over which
 * values are transformed. Values in the "world" coordinates of the data are converted to
 * normalized coordinates between 0 and 1 with respect to these limits, and back.
 * <P>
 * The BrightnessOffset, BrightnessRange and ContrastRange define how the brightness and
 * contrast, both between 0 and 1, move the lower and upper limits of the color map's domain.
 * Brightness shifts the limits, contrast changes the distance between them.
 */
public abstract class ColorMap {
    /**
     * With the default brightness and contrast of 0.5, the limits come out as -30 + 75 - 37.5 =
     * 7.5 and -30 + 75 + 37.5 = 82.5.
     */
    private static final double DEFAULT_BRIGHTNESS_OFFSET = -30.000;
    private static final double DEFAULT_BRIGHTNESS_RANGE = 150.000;
    private static final double DEFAULT_CONTRAST_RANGE = 150.000;
    private static final double DEFAULT_BRIGHTNESS = 0.500;
    private static final double DEFAULT_CONTRAST = 0.500;


    private String name = null;

    private float lowerLimit;
    private float upperLimit;

    private double brightnessOffset = DEFAULT_BRIGHTNESS_OFFSET;
    private double brightnessRange = DEFAULT_BRIGHTNESS_RANGE;
    private double contrastRange = DEFAULT_CONTRAST_RANGE;
    /**
     * This starts at 150 while the offsets keep their defaults. setDynamicRange acts only when the
     * new value differs from the stored one.
     */
    private double dynamicRange = 150;

    public ColorMap(){
        // Assigned directly, without setLimits, because subclass state may not exist yet during
        // construction.
        this.lowerLimit = brightnessAndContrastToLowerLimit(DEFAULT_BRIGHTNESS, DEFAULT_CONTRAST);
        this.upperLimit = brightnessAndContrastToUpperLimit(DEFAULT_BRIGHTNESS, DEFAULT_CONTRAST);
    }


    /**
     * Equal limits pass this check.
     */
    protected void checkLimits(float lowerLimit, float upperLimit){
        if(lowerLimit > upperLimit){
            throw new IllegalArgumentException("Lower limit must not exceed upper limit.");
        }}

    /**
     * Set the dynamic range field. If the new dynamic range differs from about 90.309, the
     * brightness offset, brightness range and contrast range are shifted from their defaults
     * by that difference. The limits are then reset to the default brightness and contrast.
     *
     * After setting the dynamic range the defaults can still be configured by adjusting the
     * values used: brightnessOffset, brightnessRange and contrastRange.
     * @param dynamicRange The range of values in this image data.
     */
    public void setDynamicRange(double dynamicRange){
        if(this.dynamicRange != dynamicRange) {
            // The offset and both ranges move by the same difference. For example, a dynamic range
            // of 120.308998 gives an offset of 0 and ranges of 180. Within 0.01 of 90.308998, the
            // defaults are restored.
            if( Math.abs(dynamicRange - 90.308998) > 0.01){
                brightnessOffset = DEFAULT_BRIGHTNESS_OFFSET + (dynamicRange - 90.308998);
                brightnessRange = DEFAULT_BRIGHTNESS_RANGE + (dynamicRange - 90.308998);
                contrastRange = DEFAULT_CONTRAST_RANGE + (dynamicRange - 90.308998);
            } else {
                brightnessOffset = DEFAULT_BRIGHTNESS_OFFSET;
                brightnessRange = DEFAULT_BRIGHTNESS_RANGE;
                contrastRange = DEFAULT_CONTRAST_RANGE;
            }
            // The limits are reset to brightness and contrast 0.5 under the new offsets, so any
            // earlier brightness or contrast setting is replaced.
            setLimits(brightnessAndContrastToLowerLimit(DEFAULT_BRIGHTNESS, DEFAULT_CONTRAST),
                      brightnessAndContrastToUpperLimit(DEFAULT_BRIGHTNESS, DEFAULT_CONTRAST));
            this.dynamicRange = dynamicRange;
        }
    }


    /**
     * Creates the shape illustrating this color map, as used typically in
     * a color map selector tool bar; a color bar.
     * @param iconWidth The width in pixels for the icon.
     * @param iconHeight The height in pixels for the icon.
     * @return A rectangle filled with a gradient of the color map.
     */
    public Rectangle createIconFX(int iconWidth, int iconHeight){
        return colorMapIconFX(this, iconWidth, iconHeight);
    }

    private Rectangle colorMapIconFX(ColorMap colorMap, int iconWidth, int iconHeight){
        Rectangle iconRect = new Rectangle(iconWidth, iconHeight);
        iconRect.setStroke(Color.BLACK);
        iconRect.setStrokeWidth(1.0);
        iconRect.setStrokeType(StrokeType.INSIDE);

        ArrayList<Stop> stopList = new ArrayList<>();

        float offset = 0.00f;
        Color stopColor;
        // Colors are sampled in world coordinates between the limits, stepping by 0.1 in
        // normalized units.
        while(offset <= 1.0f){
            //get the color.
            stopColor = colorMap.getColor((float)colorMap.convertNormalizedToWorld(offset));
            stopList.add(new Stop(offset, stopColor));
            offset += 0.1f;
        }
        // A proportional gradient from left to right scales to any icon size.
        LinearGradient linGrad = new LinearGradient(0,0.5,1,0.5, true, CycleMethod.NO_CYCLE, stopList);
        iconRect.setFill(linGrad);
        return iconRect;
    }

    @Override
    public abstract Object clone();

    /**
     * Sets the limits of the color map's domain directly.
     *
     * @param lowerLimit the lower limit of the range of this color map.
     * @param upperLimit the upper limit of the range of this color map.
     */
    public abstract void setLimits(float lowerLimit, float upperLimit);

    /**
     * Changes the window and level of the color map by altering the lower and upper
     * limits of the color map. The lower limit is computed by
     * brOffset+(1-b)*brRange-(1-c)*ctRange/2
     * The upper limit is  computed by
     * brOffset+(1-b)*brRange+(1-c)*ctRange/2
     *
     * @param brOffset The zero brightness level of the limits.
     * @param brRange The range over which the brightness can adjust the limits.
     * @param ctRange The range over which contrast can adjust the difference in limits.
     * @param brightness The desired brightness, between 0 and 1.
     * @param contrast The desired contrast, between 0 and 1.
     */
    public void setBrightnessAndContrast(double brOffset, double brRange, double ctRange,
                                         double brightness, double contrast){
        // All checks run before any field is assigned, so invalid input throws and leaves the map
        // unchanged.
        validateBrightnessRange(brRange);
        validateContrastRange(ctRange);
        validateBrightness(brightness);
        validateContrast(contrast);

        //set the brightness offset and the brightness and contrast ranges.
        this.brightnessOffset = brOffset;
        this.brightnessRange = brRange;
        this.contrastRange = ctRange;

        setBrightnessAndContrastAux(brightness, contrast);
    }

    protected void validateBrightnessRange(double brightnessRange){
        if(brightnessRange < 0){
            throw new IllegalArgumentException("Brightness range cannot be less than zero.");
        }
    }
    protected void validateContrastRange(double contrastRange){
        if(contrastRange < 0){
            throw new IllegalArgumentException("Contrast range cannot be less than zero.");
        }
    }
    protected void validateBrightness(double brightness){
        if(brightness < 0){
            throw new IllegalArgumentException("Brightness cannot be less than zero.");
        }
        if(brightness > 1){
            throw new IllegalArgumentException("Brightness cannot be greater than one.");
        }
    }
    protected void validateContrast(double contrast){
        if(contrast < 0){
            throw new IllegalArgumentException("Contrast cannot be less than zero.");
        }
        if(contrast > 1){
            throw new IllegalArgumentException("Contrast cannot be greater than one.");
        }
    }

    protected void setBrightnessAndContrastAux(double brightness, double contrast){
        setLimits(brightnessAndContrastToLowerLimit(brightness, contrast),
                brightnessAndContrastToUpperLimit(brightness, contrast));
    }

    public float brightnessAndContrastToLowerLimit(double brightness, double contrast){
                return (float)(brightnessOffset+(1-brightness)*brightnessRange-(1-contrast)*contrastRange/2);
            }
    public float brightnessAndContrastToUpperLimit(double brightness, double contrast){
                return (float)(brightnessOffset+(1-brightness)*brightnessRange+(1-contrast)*contrastRange/2);
            }

    public void setBrightness(double brightness){
        setBrightnessAndContrast(brightness, getContrast());
    }
    public void setContrast(double contrast){
        setBrightnessAndContrast(getBrightness(), contrast);
    }
    public void setBrightnessAndContrast(double brightness, double contrast){
        // Brightness and contrast are derived from the current limits. If both already match,
        // setLimits is not called and no validation runs.
        if(brightness != getBrightness() || contrast != getContrast()) {
            validateBrightness(brightness);
            validateContrast(contrast);
            setBrightnessAndContrastAux(brightness, contrast);
        }
    }


    /**
     * This inverts the limit formula. With limits 7.5 and 82.5, the result is 1 - (90 + 60) / 300
     * = 0.5.
     */
    public double getBrightness(){
      return 1 - ((lowerLimit+upperLimit)-2*brightnessOffset)/(2*brightnessRange);}
    /**
     * With limits 7.5 and 82.5, the result is 1 - 75 / 150 = 0.5. A contrast range of 0 passes
     * validation, and here it yields infinity or NaN rather than an exception.
     */
    public double getContrast(){return 1 - (upperLimit-lowerLimit)/(contrastRange);}


    /**
     * Converts a normalized value to its color map coordinate with respect to the color map upper and
     * lower limits. So the value 0.0 gives the lower limit, 1.0 gives the upper limit
     * and 0.5 gives the midpoint.
     *
     * @param normalizedValue The color map normalized value between 0.0 and 1.0; includes those end points.
     * @return The color map value for the associated normalized value.
     */
    public double convertNormalizedToWorld(double normalizedValue){
        // Linear, with no clamping. With limits 7.5 and 82.5, an input of 0.5 gives 45.
        return normalizedValue*upperLimit+(1-normalizedValue)*lowerLimit;
    }

    /**
     * Converts a color map value to its normalized value. Thus if the color map value is the lower limit
     * return 0.0, etc...
     * @param colorMapValue The numerical value for this color map, a point in its domain.
     * @return the associated normalized value for this point.
     */
    public double convertWorldToNormalized(double colorMapValue){
        // Values outside the limits give results outside 0..1. Equal limits make the divisor zero.
        return (colorMapValue-lowerLimit)/(upperLimit-lowerLimit);
    }

    public abstract Color getColor(float value);

    @Deprecated
    public abstract void getColors(float[] values, int[] rgba, int numPixels);

    @Deprecated
    public abstract void getColors(float[][] tile, int startX, int startY, int width, int height, int[] rgba,
                                   int alphaOffset, int alphaScanlineStride);

    @Deprecated
    public abstract void getColorsRowMajor(float[][] tile, int startX, int startY, int width, int height,
                                           int[] rgba, int alphaOffset, int alphaScanlineStride);

    /**
     * Returns true if the specified object is another color map (or subclass thereof) and is
     * the same as this color map.
     *
     * @param other the other object.
     * @return <CODE>true</CODE> if the objects are equivalent.
     */
    @Override
    public abstract boolean equals(Object other);

    /**
     * Returns the name of this color map.
     * The name is really just a tag for use by the user to identify maps with desired settings.
     *
     * @return the name of this color map.
     */

    public String getName() {
        return name;
    }
    public double getBrightnessOffset(){return brightnessOffset;}
    public double getBrightnessRange(){return brightnessRange;}
    public double getContrastRange(){return contrastRange;}
    public double getDynamicRange(){return dynamicRange;}

    /**
     * Sets the name of this color map. The name does not need to be unique.
     * The name is really just a tag for use by the user to identify maps with desired settings.
     *
     * @param name the name of this color map.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * This setter skips checkLimits. getBrightness and getContrast read back from whatever limits
     * are set here.
     */
    public void setLowerLimit(float lowerLimit){
        this.lowerLimit = lowerLimit;
    }
    public float getLowerLimit(){return lowerLimit;}
    public void setUpperLimit(float upperLimit){
        this.upperLimit = upperLimit;
    }
    public float getUpperLimit(){return upperLimit;}

}
