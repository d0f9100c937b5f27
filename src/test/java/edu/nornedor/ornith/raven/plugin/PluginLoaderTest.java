package edu.nornedor.ornith.raven.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;

import edu.nornedor.ornith.raven.preset.PresetType;
import edu.nornedor.ornith.raven.preset.PresetTypeProvider;
import edu.nornedor.ornith.raven.product.PluginLoaderModule;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class PluginLoaderTest {

    /** The provider a plugin jar in ./lib names in its service file. */
    public static class NoTypesProvider implements PresetTypeProvider {
        @Override
        public List<PresetType> getTypes() {
            return List.of();
        }
    }

    /**
     * The program's classes in a class loader of their own, as under the README's exec:java (not the system class
     * loader): the provider that a jar in ./lib names loads against the program's PresetTypeProvider.
     */
    @Test
    void loadsTheProvidersThatJarsInLibName() throws Exception {
        final Path lib = Path.of("lib");
        // Remembered so that the finally block removes lib only when this test created it.
        final boolean libCreated = !Files.exists(lib);
        Files.createDirectories(lib);
        // lib is relative, so it resolves against the working directory.
        final Path jar = lib.resolve("raven-test-plugin.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The service file is named after PRESET_TYPE and lists the provider's class name. The
            // jar holds no classes; the provider class comes from the class path.
            out.putNextEntry(new JarEntry("META-INF/services/" + PluginLoader.Plugin.PRESET_TYPE));
            out.write((NoTypesProvider.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        final List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(Path.of(entry).toUri().toURL());
        }
        // With the platform loader as parent, the program's classes load again in this loader
        // instead of coming from the application class loader.
        try (URLClassLoader program = new URLClassLoader(classPath.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            final Method providers = program.loadClass(PluginLoaderTest.class.getName())
                    .getDeclaredMethod("providers", String.class);
            providers.setAccessible(true);
            // The plugin is passed by name, because the Plugin enum inside the other loader is a
            // different class from the test's.
            assertEquals(List.of(NoTypesProvider.class.getName()), providers.invoke(null, "PRESET_TYPE"));
            // a plugin type that the app does not list is not loaded
            assertEquals(List.of(), providers.invoke(null, "DETECTOR"));
        } finally {
            // Runs even when an assertion fails, so no plugin jar stays in lib.
            Files.delete(jar);
            if (libCreated) {
                Files.delete(lib);
            }
        }
    }

    /** The class names of the providers of a plugin type, from a PluginLoader that lists PRESET_TYPE. */
    private static List<String> providers(String plugin) {
        // The PluginList names only PRESET_TYPE. It is a fresh ArrayList, so the loader gets a
        // list it can change.
        final PluginList plugins = () -> new ArrayList<>(List.of(PluginLoader.Plugin.PRESET_TYPE));
        final PluginLoader loader = Guice.createInjector(new PluginLoaderModule(plugins)).getInstance(PluginLoader.class);
        return loader.getPluginsFor(PluginLoader.Plugin.valueOf(plugin)).stream()
                .map(provider -> provider.getClass().getName()).collect(Collectors.toList());
    }
}
