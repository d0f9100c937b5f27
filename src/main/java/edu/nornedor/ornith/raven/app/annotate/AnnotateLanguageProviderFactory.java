/*
 * Gives the language manager the "annotate" resource bundle for a requested locale, wrapped in a
 * provider under the same prefix. getBundle throws MissingResourceException when no such bundle is
 * found.
 */
package edu.nornedor.ornith.raven.app.annotate;

import edu.nornedor.ornith.raven.lang.LanguageProviderFactory;
import edu.nornedor.raven.core.lang.LanguageResourceProvider;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provides the "annotate" bundle of Raven Annotate to the language manager.
 */
public class AnnotateLanguageProviderFactory implements LanguageProviderFactory {
    private static final String prefix = "annotate";

    @Override
    public LanguageResourceProvider create(Locale locale) {
        LanguageResourceProvider rp = new LanguageResourceProvider();
        rp.setPrefix(prefix);
        rp.setResourceBundle(ResourceBundle.getBundle(prefix, locale));
        return rp;
    }
}
