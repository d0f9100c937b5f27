/*
 * Builds a language resource provider for the given locale, using the resource bundle whose base
 * name is also the provider's key prefix.
 */
package edu.nornedor.ornith.raven.app.ltsa;

import edu.nornedor.ornith.raven.lang.LanguageProviderFactory;
import edu.nornedor.raven.core.lang.LanguageResourceProvider;

import java.util.Locale;
import java.util.ResourceBundle;

public class LTSALanguageProviderFactory implements LanguageProviderFactory {
    private static final String prefix = "LTSA";

    @Override
    public LanguageResourceProvider create(Locale locale) {
        LanguageResourceProvider rp = new LanguageResourceProvider();
        rp.setPrefix(prefix);
        // ResourceBundle.getBundle throws MissingResourceException if no bundle with this base
        // name can be found.
        rp.setResourceBundle(ResourceBundle.getBundle(prefix, locale));
        return rp;
    }
}
