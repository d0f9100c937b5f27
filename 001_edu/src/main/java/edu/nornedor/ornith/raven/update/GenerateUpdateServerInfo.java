/*
 * Reads four command-line arguments (a product class name, a platform name, a directory and a file
 * name), hashes that file and writes an update.json for it into the same directory. The product
 * class is loaded by reflection so the tool can get the program, version and property name that a
 * running install compares against and uses to build its download URL. The hash, file name and
 * platform become one PlatformFile inside an UpdateServerInfo, which is serialized as JSON.
 */
package edu.nornedor.ornith.raven.update;

import edu.nornedor.ornith.raven.product.ApplicationIdentity;
import edu.nornedor.ornith.raven.util.FileUtils;
import edu.nornedor.ornith.raven.util.Platform;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;

/**
 * Generates the update file that contains information about the build being deployed.
 */
public class GenerateUpdateServerInfo
{

    /**
     * @param args the command line args specify the product class name, the deploy platform, the
     *        path to the deployment directory, and the filename to upload.
     */
    public static void main(String[] args) throws FileNotFoundException, IOException,
            NoSuchAlgorithmException
    {
        // Any count other than exactly four prints a message and returns normally, so the process
        // exit status does not show the error.
        if (args.length != 4) {
            System.out.println("Invalid number of arguments. Require 4 arguments.\n");
            return;
        }

        System.out.println("Generating update file for " + args[0]);
        System.out.println("platform is " + args[1]);
        Platform platform = Platform.valueOf(args[1]);
        System.out.println(platform);
        System.out.println("File directory is " + args[2]);
        String className = args[0];

        try {
            ClassLoader.getSystemClassLoader();
            // The named class must implement ApplicationIdentity and have a no-argument
            // constructor the loader can invoke; otherwise the failure is caught below.
            ApplicationIdentity product = (ApplicationIdentity) Class.forName(className,
                    true, GenerateUpdateServerInfo.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
            System.out.println("Hashing " + args[3]);
            String hash = FileUtils.hashForFile(Paths.get(args[2], args[3]),
                    UpdateManager.HASH_ALGORITHM);
            System.out.println(hash);
            PlatformFile platformFile = new PlatformFile(platform, args[3], hash);
            // Must end with "/" because the client appends the file name straight onto this
            // string; for property "foo" the result is the base URL plus "foo/<platform>/".
            String downloadLocation = UpdateManager.BASE_UPDATE_URL
                    + product.getProduct().getPropertyName() + "/" + platform + "/";

            UpdateServerInfo info = new UpdateServerInfo(product.getProduct().getProgram(),
                    product.getVersion(), downloadLocation, platformFile);
            Path output = Paths.get(args[2], "update.json");
            System.out.println("Writing update file to " + output.toAbsolutePath());
            info.writeUpdateFile(output);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
    }
}
