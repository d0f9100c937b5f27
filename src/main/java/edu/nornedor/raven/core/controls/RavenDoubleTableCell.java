/*
 * Double column cell: shows values through the provider's current formatter and reads typed text
 * back as a double, giving null when the text cannot be read.
 */
package edu.nornedor.raven.core.controls;

public class RavenDoubleTableCell extends RavenEditableTableCell<Double> {

    private final FormatProvider provider;

    public RavenDoubleTableCell(FormatProvider provider) {
        this.provider = provider;
    }

    @Override
    public String itemToString(Double item) {
        return provider.getFormatter().format(item);
    }

    @Override
    public Double stringToItem(String s) {
        double returnValue;
        try {
            // Commas are dropped first, so "1,234.5" parses to 1234.5.
            s = s.replace(",", "");
            returnValue = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            try {
                // The retry prefixes a zero, so "e3" becomes "0e3" and parses to 0.0.
                returnValue = Double.parseDouble("0" + s);
            } catch (NumberFormatException notANumber) {
                return null;
            }
        }
        return returnValue;
    }

}
