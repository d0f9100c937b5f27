package edu.nornedor.ornith.raven.product;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.multibindings.Multibinder;

import edu.nornedor.ornith.raven.app.annotate.AnnotateModule;
import edu.nornedor.ornith.raven.lang.CoreLanguageProviderFactory;
import edu.nornedor.ornith.raven.lang.LanguageProviderFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the Application once for the tests, from the Annotate app's Guice module, with the user home (data folder
 * and Java preferences) in a temporary folder, and the start-up update check pointed at this machine.
 */
public final class RavenTestApp {

    private static Path home;

    private RavenTestApp() {
    }

    /**
     * Synchronized with the null check, so the Application is built once even if test classes call
     * this together. Later calls just return the same home.
     */
    public static synchronized Path start() throws IOException {
        if (home == null) {
            // A relative "target" resolves against the working directory, so this branch is taken
            // only when the tests run from the project folder.
            final Path given = Path.of(System.getProperty("user.home")).toAbsolutePath();
            if (given.startsWith(Path.of("target").toAbsolutePath())) {
                home = given; // the build already points the tests' home into target/
            } else {
                home = Files.createTempDirectory("raven-home");
                System.setProperty("user.home", home.toString());
                // Sets the Java preference store under the temporary home too, so preferences
                // written by the program stay out of the real one.
                System.setProperty("java.util.prefs.userRoot", home.resolve(".java").toString());
            }
            final Path data = home.resolve("RavenWorkbench").resolve("RavenAnnotate");
            // The data folder must exist before update.ini is written into it. It must also exist
            // before the Application starts and reads it.
            Files.createDirectories(data);
            Files.writeString(data.resolve("update.ini"), "url=http://127.0.0.1:9/\n");
            // AnnotateModule binds no language providers (LtsaModule does): bind the core one as LtsaModule does
            Guice.createInjector(new AnnotateModule(), new AbstractModule() {
                @Override
                protected void configure() {
                    Multibinder.newSetBinder(binder(), LanguageProviderFactory.class)
                            .addBinding().to(CoreLanguageProviderFactory.class);
                }
            }).getInstance(Application.class);
        }
        return home;
    }
}
