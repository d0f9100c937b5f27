/*
 * Guice module that gives Raven Compass its identity, an empty plugin list and two language
 * providers. Both factories join one set binding, so the language manager can take bundles from
 * the "compass" provider and the core provider. No scope is set, so the identity and plugin list
 * are built afresh by their static provider methods each time they are injected.
 */
package clo.brp.sox;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;

import edu.nornedor.ornith.raven.lang.CoreLanguageProviderFactory;
import edu.nornedor.ornith.raven.lang.LanguageProviderFactory;
import edu.nornedor.ornith.raven.plugin.PluginList;
import edu.nornedor.ornith.raven.plugin.PluginLoader;
import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.raven.core.lang.LanguageResourceProvider;

import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Guice module of Raven Compass: its identity, its languages (bundles "compass" and "raven-core"), no plugins.
 */
public class CompassModule extends AbstractModule {

    @Override
    protected void configure() {
        // A set binder lets several modules add factories under the same type; adding the same
        // class twice would be collapsed into one entry.
        Multibinder<LanguageProviderFactory> languageBinder =
                Multibinder.newSetBinder(binder(), LanguageProviderFactory.class);
        languageBinder.addBinding().to(CompassLanguageProviderFactory.class);
        languageBinder.addBinding().to(CoreLanguageProviderFactory.class);
    }

    @Provides
    static ApplicationIdentity getIdentity() {
        return new CompassIdentity();
    }

    @Provides
    static PluginList getPluginList() {
        return new CompassPluginList();
    }

    static class CompassPluginList implements PluginList {
        @Override
        public ArrayList<PluginLoader.Plugin> getList() {
            // A new empty list is returned on every call, so the plugin loader finds no plugin
            // types for Compass.
            return new ArrayList<>();
        }
    }

    static class CompassLanguageProviderFactory implements LanguageProviderFactory {
        private static final String prefix = "compass";

        @Override
        public LanguageResourceProvider create(Locale locale) {
            LanguageResourceProvider rp = new LanguageResourceProvider();
            rp.setPrefix(prefix);
            // getBundle falls back through parent locales and throws MissingResourceException if
            // no "compass" bundle is found at all.
            rp.setResourceBundle(ResourceBundle.getBundle(prefix, locale));
            return rp;
        }
    }
}
