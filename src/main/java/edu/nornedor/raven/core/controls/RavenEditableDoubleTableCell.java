package edu.nornedor.raven.core.controls;

public class RavenEditableDoubleTableCell
    extends RavenEditableTableCell<Double> {

  private final FormatProvider provider;

  public RavenEditableDoubleTableCell(final FormatProvider provider) {
    this.provider = provider;
  }

  @Override
  public String itemToString(final Double d) {
    return provider.getFormatter().format(d);
  }

  @Override
  public Double stringToItem(final String str) {
    double result;
    try {
      // Try to parse normally:
      result = Double.parseDouble(str);
    } catch (NumberFormatException ignored) {
      // If that fails, see if anything can be parsed after an
      // implicit zero is added:
      try {
        result = Double.parseDouble("0" + str);
      } catch (NumberFormatException notANumber) {
        return null;
      }
    }
    return result;
  }
}
