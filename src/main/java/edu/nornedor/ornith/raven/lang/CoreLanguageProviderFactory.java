/*
 * Builds the provider for the "raven-core" prefix, holding that prefix's bundle for the requested
 * locale. LanguageManager stores providers by prefix.
 */
package edu.nornedor.ornith.raven.lang;

import edu.nornedor.raven.core.lang.LanguageResourceProvider;

import java.util.Locale;
import java.util.ResourceBundle;

public class CoreLanguageProviderFactory implements LanguageProviderFactory {
    private static final String prefix = "raven-core";  // Must match the prefix passed to LanguageManager.getResourceBundle
    public LanguageResourceProvider create(Locale locale) {
        LanguageResourceProvider rp = new LanguageResourceProvider();
        rp.setPrefix(prefix);
        // getBundle falls back through candidate locales and throws MissingResourceException if
        // none exists.
        ResourceBundle rb = ResourceBundle.getBundle(prefix, locale);
        rp.setResourceBundle(rb);
        return rp;
    }
}
