package edu.nornedor.raven.core.controls;

import java.text.NumberFormat;

/**
 * The class implementing the FormatProvider interface allows clients to access a common method for
 * retrieving a <code>NumberFormat</code> object that represents the settings related to formatting
 * of data. This may be quite useful for sharing information between objects if the data formatting
 * properties change at runtime.
 */
public interface FormatProvider {

  /**
   * The client using a class implementing <code>FormatProvider</code> will use a number format
   * obtained from this method in order to display their "string" representation.
   * <p>
   * The client will typically use the format provided by this call to format
   * data that is to be visually represented as a set of characters.
   *
   * @return <code>NumberFormat</code> object for formatting/parsing.
   */
  public NumberFormat getFormatter();
}
