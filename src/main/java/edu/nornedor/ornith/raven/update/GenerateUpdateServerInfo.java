package edu.nornedor.ornith.raven.update;

import com.google.inject.Guice;

import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.ornith.raven.product.IdentityInjectorModule;
import edu.nornedor.ornith.raven.resource.ResourceManager;
import edu.nornedor.raven.core.utils.Platform;
import edu.nornedor.raven.core.utils.RavenFileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;

/**
 * Generates update.json file for a given platform, which is written to the
 * build directory.
 *
 * Arguments in this order:
 *     -applicationClassName: Fully qualified class name of the ApplicationIdentity.
 *     -platform: OS of build, as a Platform name.
 *     -buildPath: Full path to the folder where build binaries are stored.
 *                 The update.json file will be written here as well.
 *     -dataFile: Name of file in buildpath from which to generate a file hash.
 *
 */
public class GenerateUpdateServerInfo {

    public static void main(String[] args) throws FileNotFoundException,
                                                  IOException,
                                                  NoSuchAlgorithmException {
        // A wrong argument count prints a message and returns normally, so the exit status is
        // still 0.
        if (args.length != 4) {
            System.out.println("Invalid number of arguments. Require 4 arguments.\n");
            return;
        }

        System.out.println("Generating update file for " + args[0]);
        System.out.println("platform is " + args[1]);
        // valueOf throws IllegalArgumentException unless the name matches a constant exactly; this
        // happens before the try block, so it is not caught below.
        Platform platform = Platform.valueOf(args[1]);

        System.out.println(platform);
        System.out.println("File directory is " + args[2]);
        final String applicationClassName = args[0];

        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();

            // The class is initialized on load and must have a no-argument constructor that can be
            // called from here.
            Class appClazz =
                    Class.forName(applicationClassName,
                                           true,
                                           GenerateUpdateServerInfo.class.getClassLoader());
            Constructor appSpecs = appClazz.getDeclaredConstructor();
            final ApplicationIdentity applicationIdentity =
                    (ApplicationIdentity) appSpecs.newInstance();

            // Hash the datafile.
            System.out.println("Hashing " + args[3]);
            // Hashes the file buildPath/dataFile with SHA-256.
            String dataHash = RavenFileUtils.hashForFile(Paths.get(args[2], args[3]), "SHA-256");
            System.out.println(dataHash);

            PlatformFile platformFile = new PlatformFile(platform, args[3], dataHash);
            // Add a meaningful download location.
            String downloadLocation =
                    UpdateManager.getUpdateBaseUrl(Guice.createInjector(new IdentityInjectorModule(applicationIdentity))
                                                             .getInstance(ResourceManager.class))
                        + applicationIdentity.getProduct().getPropertyName()
                        + "/" + platform + "/";

            UpdateServerInfo updateInfo =
                new UpdateServerInfo(applicationIdentity.getProduct().getProgram(),
                                applicationIdentity.getVersion(), downloadLocation,
                                platformFile);
            // Write to publish location
            Path updateFile = Paths.get(args[2], "update.json");

            System.out.println("Writing update file to " + updateFile.toAbsolutePath());
            updateInfo.writeUpdateFile(updateFile);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
