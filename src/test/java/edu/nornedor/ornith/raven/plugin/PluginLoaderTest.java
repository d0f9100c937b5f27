package edu.nornedor.ornith.raven.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;

import edu.nornedor.ornith.raven.preset.PresetType;
import edu.nornedor.ornith.raven.preset.PresetTypeProvider;
import edu.nornedor.ornith.raven.product.PluginLoaderModule;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

class PluginLoaderTest {

    /** The provider a plugin jar in ./lib names in its service file. */
    public static class NoTypesProvider implements PresetTypeProvider {
        @Override
        public List<PresetType> getTypes() {
            return List.of();
        }
    }

    @Test
    void loadsTheProvidersThatJarsInLibName() throws Exception {
        final Path lib = Path.of("lib");
        final boolean libCreated = !Files.exists(lib);
        Files.createDirectories(lib);
        final Path jar = lib.resolve("raven-test-plugin.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("META-INF/services/" + PluginLoader.Plugin.PRESET_TYPE));
            out.write((NoTypesProvider.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        try {
            final PluginList plugins = () -> new ArrayList<>(List.of(PluginLoader.Plugin.PRESET_TYPE));
            final PluginLoader loader =
                    Guice.createInjector(new PluginLoaderModule(plugins)).getInstance(PluginLoader.class);

            final ArrayList<Object> providers = loader.getPluginsFor(PluginLoader.Plugin.PRESET_TYPE);
            assertEquals(1, providers.size());
            assertInstanceOf(NoTypesProvider.class, providers.get(0));
            // a plugin type that the app does not list is not loaded
            assertTrue(loader.getPluginsFor(PluginLoader.Plugin.DETECTOR).isEmpty());
        } finally {
            Files.delete(jar);
            if (libCreated) {
                Files.delete(lib);
            }
        }
    }
}
