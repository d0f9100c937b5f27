/*
 * Given a locale, creates the resource provider LanguageManager registers by prefix.
 */
package edu.nornedor.ornith.raven.lang;

import edu.nornedor.raven.core.lang.LanguageResourceProvider;

import java.util.Locale;

public interface LanguageProviderFactory {
    LanguageResourceProvider create(Locale locale);
}
