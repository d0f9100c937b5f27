/*
 * Finds service implementations for a fixed set of plugin kinds, searching jar files in a lib
 * directory under the working directory as well as the parent class loader's path. The constructor
 * takes the allowed kinds from PluginList and builds one class loader over those jars.
 * getPluginsFor loads each allowed kind through ServiceLoader on first request and caches the
 * instances in pluginMap, which getPluginInformationString reports.
 */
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
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("StringConcatenationInLoop")
@Singleton
public class PluginLoader {

    @SuppressWarnings("WeakerAccess")
    protected static final String LIB_DIR = "./lib";
    private final ArrayList<Plugin> plugins;
    private URLClassLoader ucl;
    /**
     * Cache of provider instances per plugin kind; a kind gets an entry only after its first
     * successful load.
     */
    private final HashMap<Plugin, ArrayList<Object>> pluginMap = new HashMap<>();

    private static final Logger sLog = LoggerFactory.getLogger(PluginLoader.class);

    @Inject
    private PluginLoader(PluginList pluginList){
        plugins = pluginList.getList();
        try {
            pluginMap.clear();
            //noinspection ConstantConditions
            ucl = getClassLoader();
        } catch (NoSuchFileException e) {
            e.printStackTrace();
        }
    }

    /**
     * Covers only kinds loaded so far, in HashMap order, which is unspecified.
     */
    public String getPluginInformationString(){
        StringBuffer buffy = new StringBuffer("\n");
        for (Map.Entry<Plugin, ArrayList<Object>> entry: pluginMap.entrySet()){
            buffy.append(entry.getKey().name() + " plugin (" + entry.getKey().toString() + ")\n");
            for (Object object: entry.getValue()){
                buffy.append("  Provider: " + object.getClass().getName() + "\n");
            }
        }
        return buffy.toString();
    }

    private void loadPluginsFor(Plugin plugin){
        try {
            // Class.forName resolves the service type through this class's own loader, so service
            // types must be on the main class path, while their implementations may also come from
            // the lib jars via ucl.
            @SuppressWarnings({"rawtypes", "RedundantSuppression"}) ServiceLoader loader =
                    ServiceLoader.load(
                            Class.forName(plugin.toString()),
                            ucl
                    );
            ArrayList<Object> pluginList = new ArrayList<>();
            // Iterating instantiates every provider found, so all of them are created on this
            // first load.
            for (Object object: loader) {
                pluginList.add(object);
            }
            pluginMap.put(plugin, pluginList);
        } catch (ClassNotFoundException e) {
            // No entry is stored on this path, so getPluginsFor returns null and tries the load
            // again on the next call.
            e.printStackTrace();
        }
    }

    public ArrayList<Object> getPluginsFor(Plugin plugin){
        ArrayList<Object> list;
        System.out.println("getting plugins for " + plugin.name());
        // Kinds not in the PluginList never touch the class loader and get a fresh empty list;
        // allowed kinds are loaded once, and later calls return the same cached list object.
        if (plugins.contains(plugin)) {
            list = pluginMap.get(plugin);
            if (list == null) {
                loadPluginsFor(plugin);
                list = pluginMap.get(plugin);
            }
        } else {
            list = new ArrayList<>(0);
        }
        return list;
    }

    private URLClassLoader getClassLoader() throws NoSuchFileException {
        File directory = new File(LIB_DIR);
        List<Path> files = new ArrayList<>();
        try {
            // Only regular files directly in the directory whose names end in "jar" are taken;
            // subdirectories are not searched.
            files = Files.list(directory.toPath())
                    .filter(path -> Files.isRegularFile(path))
                    .filter(path -> path.toString().endsWith("jar"))
                    .collect(Collectors.toList());
        } catch (IOException e) {
             // A missing or unreadable directory leaves the file list empty.
             sLog.warn("No ./lib folder present. Plugins will only be loaded if they exist on the claspath.");
        }
        
        URL[] urls = new URL[files.size()];
        for (int i = 0; i < urls.length; i++){
            try {
                urls[i] = files.get(i).toUri().toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // With no URLs this loader finds nothing itself and only delegates to its parent, the
        // system class loader.
        return URLClassLoader.newInstance(urls);
    }

    @SuppressWarnings({"SpellCheckingInspection", "AlibabaEnumConstantsMustHaveComment"})
    public enum Plugin{
        AUDIO_DEVICE("clo.brp.signal.io.device.AudioDeviceProvider"),
        DETECTOR("clo.brp.detector.DetectorProvider"),
        MEASUREMENT("clo.brp.measurement.MeasurementProvider"),
        MENU_ITEM("clo.brp.raven.ui.menu.MenuItemProvider"),
        PRESET_TYPE("edu.nornedor.ornith.raven.preset.PresetTypeProvider");

        private final String clazz;
        Plugin(String clazz){
            this.clazz = clazz;
        }

        @SuppressWarnings("unused")
        public boolean equalsName(String otherName){
            // Compares against the service type name, not the constant name.
            return clazz.equals(otherName);
        }

        public String toString(){
            return this.clazz;
        }
    }
}
