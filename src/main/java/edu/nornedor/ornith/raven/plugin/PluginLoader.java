package edu.nornedor.ornith.raven.plugin;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load a list of {@link Plugin}s from the Raven {@code lib} directory.
 * Any files within that match the criteria (currently only {@code .jar} is used)
 * are made available through a class loader.
 * Each {@code Plugin} can have any number of plugin providers, as is the case
 * with the JDK's {@link ServiceLoader}.
 *
 * <p>To use, obtain an instance through Guice injection. Then get a list of
 * correspondingly available plugin providers by calling {@link #getPluginsFor(Plugin)}.
 *
 */
@Singleton
public class PluginLoader {
    /**
     * Relative to the working directory, not the install location; only files directly in this
     * folder are read, not subfolders.
     */
    protected static final String LIB_DIR = "./lib";
    private final ArrayList<Plugin> plugins;
    private URLClassLoader ucl;
    /**
     * Filled lazily by getPluginsFor. A type whose interface class cannot be found never gets an
     * entry.
     */
    private final HashMap<Plugin, ArrayList<Object>> pluginMap = new HashMap<>();
    private final static Logger LOG = LoggerFactory.getLogger(PluginLoader.class);

    /**
     * Create a {@code PluginLoader} to load the {@code plugins}. Plugin providers
     * will only load if the class is also available.
     * In the case of Guice injection, see {@link PluginList#getList()}.
     *
     * @param plugins    the list of plugin types to load
     */
    @Inject
    private PluginLoader(PluginList plugins) {
        this.plugins = plugins.getList();
        try {
            pluginMap.clear();
            // A missing lib folder is logged inside getClassLoader and yields a loader with no jar
            // URLs, which still sees the parent loader's classes.
            ucl = getClassLoader();
        } catch (NoSuchFileException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists only plugin types already requested through getPluginsFor; types never requested do
     * not appear.
     */
    public String getPluginInformationString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        for(var entry : pluginMap.entrySet()) {
            sb.append(entry.getKey().name() +
                    " plugin (" + entry.getKey().toString() +")\n");
            for (var object : entry.getValue()) {
                sb.append("  Provider: " + object.getClass().getName() +"\n");
            }
        }
        return sb.toString();
    }

    private void loadPluginsFor(Plugin plugin) {

        // Load the providers of this plugin type with the service loader and store them.
        try {
            // Class.forName here uses this class's own loader, so the interface must be on the
            // application classpath; only the providers are searched through ucl.
            ServiceLoader<?> sl = ServiceLoader.load(Class.forName(plugin.toString()), ucl);
            var providers = new ArrayList<>();
            // Iterating instantiates every provider now; a provider that fails to load throws
            // ServiceConfigurationError, which is not caught here and reaches the caller.
            for (var s : sl) {
                providers.add(s);
            }
            // An empty list is stored when no provider exists, so later calls reuse it instead of
            // searching again.
            pluginMap.put(plugin, providers);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get an array of loaded providers that correspond to the plugin.
     * This will return an empty array if the plugin type is not in this
     * {@code PluginLoader}.
     *
     * @param plugin the plugin to load
     * @return array of available plugin items matching the plugin,
     *      an empty list if no such plugin exists,
     *      or {@code null} if the plugin's class cannot be found
     */
    public ArrayList<Object> getPluginsFor(Plugin plugin) {

        ArrayList<Object> pluginForPlugin;

        // Return an empty list for plugin types not in this loader; otherwise load the
        // providers once and reuse them on later calls.
        if (plugins.contains(plugin)) {
            pluginForPlugin = pluginMap.get(plugin);
            // null means not loaded yet; an empty list means loaded with no providers.
            if (pluginForPlugin == null) {
                loadPluginsFor(plugin);
                pluginForPlugin = pluginMap.get(plugin);
            }
        }
        else {
            pluginForPlugin = new ArrayList<>(0);
        }
        return pluginForPlugin;
    }

    /**
     * Get the {@code URLClassLoader} associated with the filename
     * of the plugin jars.
     *
     * @return a {@code URLClassLoader} associated with the plugin jar filenames
     */
    private URLClassLoader getClassLoader() throws NoSuchFileException {
        File LIB_FOLDER = new File(LIB_DIR);
        List<Path> paths = new ArrayList<>();
        try(Stream<Path> walk = Files.list(LIB_FOLDER.toPath())) {
            // Files.list gives no ordering, so the jar search order depends on the file system,
            // and with it which jar wins when two define the same class.
            paths = walk
                    .filter(Files::isRegularFile)
                    .filter(x -> x.toString().endsWith("jar"))
                    .toList();
        }
        catch (IOException e) {
            LOG.warn("No ./lib folder present. Plugins will only be loaded if they exist on the claspath.");
        }
        // On the failure path paths is still the empty list, giving a loader with no URLs.
        URL[] urlArray = new URL[paths.size()];
        for (int i = 0; i < urlArray.length; ++i) {
            try {
                urlArray[i] = paths.get(i).toUri().toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // parent: the loader of the program's classes (under exec:java that is not the system class loader)
        return URLClassLoader.newInstance(urlArray, PluginLoader.class.getClassLoader());
    }

    /**
     * An enum to provide a common identifier
     * for loading plugins.
     */
    public enum Plugin {
        /**
         * Each constant holds the fully qualified name of a provider interface. Moving or renaming
         * that interface must be mirrored here, or its providers stop loading.
         */
        AUDIO_DEVICE("clo.brp.signal.io.device.AudioDeviceProvider"),
        DETECTOR("clo.brp.detector.DetectorProvider"),
        MEASUREMENT("clo.brp.measurement.MeasurementProvider"),
        MENU_ITEM("clo.brp.raven.ui.menu.MenuItemProvider"),
        PRESET_TYPE("edu.nornedor.ornith.raven.preset.PresetTypeProvider");

        private final String clazz;

        Plugin(String clazz) {
            this.clazz = clazz;
        }

        /**
         * Compares against the interface class name, not the enum constant name.
         */
        public boolean equalsName(String other) {
            return clazz.equals(other);
        }

        /**
         * loadPluginsFor passes this text to Class.forName, so it must stay the bare class name.
         */
        public String toString() {
            return this.clazz;
        }
    }
}
