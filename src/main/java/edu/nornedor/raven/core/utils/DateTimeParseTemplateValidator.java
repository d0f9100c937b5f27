/*
 * Validates a timestamp template by handing the context's KEY value to the shared
 * DateTimeParseTemplate and turning any ParseException it throws into a check error.
 */
package edu.nornedor.raven.core.utils;

import java.text.ParseException;
import java.util.function.Consumer;

import net.synedra.validatorfx.Check;

import org.controlsfx.validation.ValidationResult;

/**
 * Validates the timestamp template found under KEY in the check context
 */
public class DateTimeParseTemplateValidator  implements Consumer<Check.Context> {

    public static final String KEY = "timestamp";
    private final DateTimeParseTemplate dtp;

    public DateTimeParseTemplateValidator(DateTimeParseTemplate dtp) {
        this.dtp = dtp;
    }

    @Override
    public void accept(Check.Context context) {
        new ValidationResult();
        try {
            // setTemplate stores the template on dtp before compiling and checking it, so a
            // passing check also leaves dtp set up to parse with that template.
            dtp.setTemplate((String) context.get(KEY));
        } catch (ParseException parseException) {
            context.error(parseException.getMessage());
        }
    }
}
