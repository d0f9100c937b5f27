package edu.nornedor.ornith.raven.plugin;

import java.util.ArrayList;

/**
 * The plugin types that an application loads; each app's Guice module provides one.
 */
public interface PluginList {

    /**
     * The loader returns an empty list for any plugin type that is not in this list.
     */
    ArrayList<PluginLoader.Plugin> getList();
}
