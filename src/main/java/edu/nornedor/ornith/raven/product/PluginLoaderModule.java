package edu.nornedor.ornith.raven.product;

import com.google.inject.AbstractModule;

import edu.nornedor.ornith.raven.plugin.PluginList;

/**
 * Hands the application's list of plugin types to the PluginLoader.
 */
public class PluginLoaderModule extends AbstractModule {

    private final PluginList plugins;

    public PluginLoaderModule(PluginList plugins) {
        this.plugins = plugins;
    }

    @Override
    protected void configure() {
        // Binds this exact list as an instance, so the PluginLoader receives the application's own
        // list.
        bind(PluginList.class).toInstance(plugins);
    }
}
