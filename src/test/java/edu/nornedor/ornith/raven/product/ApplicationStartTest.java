/*
 * Starts the application through RavenTestApp and checks the product name, a preference that
 * start-up registers, and the data folder under the test home. createResourceFolder gives true
 * when it creates the Signals folder and false on a second call, when the folder already exists.
 */
package edu.nornedor.ornith.raven.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.nornedor.ornith.raven.resource.ResourceManager;
import edu.nornedor.ornith.raven.resource.ResourceManager.ResourceFolder;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ApplicationStartTest {

    @Test
    void startsFromTheAppModuleAndCreatesTheDataFolders() throws Exception {
        // The home returned is the one the data folder must lie under.
        final Path home = RavenTestApp.start();

        assertEquals("Raven Annotate", Application.getProduct().getAppName());
        assertNotNull(Application.getPreferenceManager().getPreference("updates.checkAtStartup"));

        final ResourceManager resources = Application.getResourceManager();
        final Path data = home.resolve("RavenWorkbench").resolve("RavenAnnotate");
        assertEquals(data, resources.getRavenDataDir());
        assertTrue(Files.isDirectory(data.resolve("Presets")));
        assertTrue(resources.createResourceFolder(ResourceFolder.Signals));
        assertFalse(resources.createResourceFolder(ResourceFolder.Signals));
        assertTrue(Files.isDirectory(data.resolve("Signals")));
    }
}
