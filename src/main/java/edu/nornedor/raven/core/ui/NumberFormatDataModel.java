/*
 * Holds three observable number-format settings (precision, decimal mode and comma grouping) and
 * turns them into a DecimalFormat on request. The defaults are two decimal places with grouping.
 * getFormat reads the current values on each call, so a change made through the properties applies
 * to the next format built. Equality and hash use the same three values.
 */
package edu.nornedor.raven.core.ui;

import edu.nornedor.raven.core.comp.DataModel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Objects;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * Holds the information necessary to characterize the format used to display
 * numeric values.
 */
public class NumberFormatDataModel extends DataModel {

    private final IntegerProperty precision = new SimpleIntegerProperty(2);
    private final BooleanProperty decimal = new SimpleBooleanProperty(true);
    private final BooleanProperty commas = new SimpleBooleanProperty(true);

    public NumberFormatDataModel() {
        super(NumberFormatDataModel.class);
    }

    public void setPrecision(int precision) {
        this.precision.set(precision);
    }

    public int getPrecision() {
        return precision.get();
    }

    public IntegerProperty precisionProperty() {
        return precision;
    }

    public void setCommas(boolean selected) {
        commas.set(selected);
    }

    public boolean isCommas() {
        return commas.get();
    }

    public BooleanProperty commasProperty() {
        return commas;
    }

    public void setDecimal(boolean selected) {
        decimal.set(selected);
    }

    public boolean isDecimal() {
        return decimal.get();
    }

    public BooleanProperty decimalProperty() {
        return decimal;
    }

    public NumberFormat getFormat() {
        var pattern = new StringBuilder();
        if (isDecimal()) {
            if (isCommas())
                pattern.append("#,##0.");
            else
                pattern.append("0.");
            // Negative precision is clamped to zero, giving a pattern that ends in a bare point
            // such as "#,##0."; precision 3 with commas gives "#,##0.000", which formats 1234.5 as
            // "1,234.500" in an English locale.
            pattern.append("0".repeat(Math.max(0, getPrecision())));
        } else {
            // Integer mode ignores precision, and DecimalFormat rounds the fraction away with its
            // default HALF_EVEN mode, so 2.5 becomes "2".
            if (isCommas())
                pattern.append("#,##0");
            else
                pattern.append("#0");
        }
        return new DecimalFormat(pattern.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means a subclass instance never equals this class.
        if (o == null || getClass() != o.getClass()) return false;
        NumberFormatDataModel that = (NumberFormatDataModel) o;
        return getPrecision() == that.getPrecision() && isDecimal() == that.isDecimal() && isCommas() == that.isCommas();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPrecision(), isDecimal(), isCommas());
    }
}
