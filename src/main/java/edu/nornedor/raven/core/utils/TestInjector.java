package edu.nornedor.raven.core.utils;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.multibindings.Multibinder;

import edu.nornedor.ornith.raven.lang.CoreLanguageProviderFactory;
import edu.nornedor.ornith.raven.lang.LanguageProviderFactory;
import edu.nornedor.ornith.raven.plugin.PluginList;
import edu.nornedor.ornith.raven.plugin.PluginLoader;
import edu.nornedor.ornith.raven.product.Application;
import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.ornith.raven.product.Product;
import edu.nornedor.ornith.raven.product.Program;
import edu.nornedor.raven.core.ui.RavenIcons;

import java.util.ArrayList;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes an {@link Application} instance for the purpose of unit testing
 * aspects of the application that need functionality baked into the
 * Application class to function.
 */
public class TestInjector {
    private static final Logger LOG = LoggerFactory.getLogger(TestInjector.class);

    /**
     * Injects a dummy {@code Application} definition through Guice. Logs the
     * version number for the {@link TestIdentity}, just to check.
     */
    public static void inject() {
        LOG.info("*** Guice injection for test application ***");
        final Injector injector = Guice.createInjector(new TestModule());
        // The returned instance is discarded. The call is made for the construction it triggers,
        // before the static version is read below.
        injector.getInstance(Application.class);
        LOG.info("Test identity version: {}", Application.getVersion());
    }

    /** A Guice module for loading a fake {@code Application}-like thing. */
    static class TestModule extends AbstractModule {
        /**
         * This is one static, initially empty list shared by every injector this module creates.
         * Plugins added to it persist across calls to inject().
         */
        private static final PluginList pl = new PluginList() {
            final ArrayList<PluginLoader.Plugin> list = new ArrayList<>();
            @Override
            public ArrayList<PluginLoader.Plugin> getList() {
                return list;
            }
        };

        @Override
        protected void configure() {
            final Multibinder<LanguageProviderFactory> mb =
                    Multibinder.newSetBinder(binder(), LanguageProviderFactory.class);
            // The core language factory is the only entry this module contributes to the set.
            mb.addBinding().to(CoreLanguageProviderFactory.class);
        }

        /**
         * Each request builds a new TestIdentity.
         */
        @Provides
        static ApplicationIdentity getIdentity() { return new TestIdentity(); }

        @Provides
        static PluginList getPluginList() { return pl; }
    }

    /** An {@code ApplicationIdentity} used for unit tests. */
    static class TestIdentity extends ApplicationIdentity {
        @Override public Runtime.Version getVersion() { return Runtime.Version.parse("1.2.3"); }
        @Override public Product getProduct() { return new Product("Raven Dev Test", Program.RAVENTEST); }
        @Override public Image getAppIcon() { return RavenIcons.getOrange(); }
        /**
         * The test identity has no URL.
         */
        @Override public String getURLString() { return null; }
    }
}
