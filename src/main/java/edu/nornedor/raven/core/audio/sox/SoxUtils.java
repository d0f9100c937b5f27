package edu.nornedor.raven.core.audio.sox;

import edu.nornedor.raven.core.audio.RavenAudioFileFormat;
import edu.nornedor.raven.core.utils.OsUtils;
import edu.nornedor.raven.core.utils.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class containing convenience methods for running SoX and soxi
 * binaries.
 *
 */
public class SoxUtils {

    /**
     * @name    Commands
     * @{ */
    /*
        "Info" is just doing a lot of them at once.
    */
    private static final String SOXI_TYPE = " -t -V1 ";
    
    private static final String SOXI_RATE = " -r -V1 ";
    
    private static final String SOXI_SAMPLES = " -s -V1 ";
    
    private static final String SOXI_BITS = " -b -V1 ";
    
    private static final String SOXI_ENCODING = " -e -V1 ";
    
    private static final String SOXI_CHANNELS = " -c -V1 ";

    private static final String SOXI_INFO = " -V1 ";

    private static final Pattern infoPattern = Pattern.compile("Input File\\s+:\\s+(.*)"+
            "\\s+Channels\\s+:\\s+([0-9]+)" +
            "\\s+Sample\\s+Rate\\s+:\\s+([0-9\\.]+)" +
            "\\s+Precision\\s+:\\s+([-\\w+]+)" +
            "\\s+Duration\\s+:\\s+([0-9]+:[0-9]+:[0-9]+.[0-9]+)\\s+=\\s+([0-9]+)\\s+samples.*" +
            "\\s+File Size\\s+:\\s+([\\w\\.]+)" +
            "\\s+Bit Rate\\s+:\\s+([\\w\\.]+)" +
            "\\s+Sample Encoding\\s?+:\\s+([-\\w\\s]+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private static final String SOXI_DURATION = " -D -V1 ";

    /** @}
     * @name    Data Members
     * @{ */
    private static final Logger LOG = LoggerFactory.getLogger(SoxUtils.class);

    private static String OS = null;
    /** @} */
    
    /**
     * Create a RavenAudioFileFormat file format object from a file.
     *
     * @param path the path of the file to analyze.
     * @return the RavenAudioFileFormat AudioFileFormat.
     * @throws IOException if there is a problem running SoX.
     */
    public static RavenAudioFileFormat getAudioFileFormat(Path path)
            throws IOException {
        if (!Files.exists(path)) {
            throw new FileNotFoundException("File " + path.toAbsolutePath() +
                    " does not exist.");
        }
        if (!Files.isRegularFile(path.toAbsolutePath())) {
            throw new FileNotFoundException("Path " + path.toAbsolutePath() +
                    " does not appear to be a file.");
        }
        String audioStr = soxiCommand(path,SOXI_INFO);
        Matcher m = infoPattern.matcher(audioStr);
        boolean matches = m.find();
        RavenAudioFileFormat baseFormat = new RavenAudioFileFormat();
        // TODO Sanitize the other data in the AudioFileFormat.
        if (matches) {
            int channels = Integer.parseInt(m.group(2));
            double sampleRate = Double.parseDouble(m.group(3));
            long sampleLength = Long.parseLong(m.group(6));
            String sampleEncoding =  m.group(9).trim();

            // duration derived from the sample count and sample rate
            double secondsDur = sampleLength / sampleRate;
            long seconds = (long) Math.floor(secondsDur);
            long nanoseconds = (long) (1e9 * (secondsDur - seconds));
            Duration duration = Duration.ofSeconds(seconds,nanoseconds);

            baseFormat.setType(getType(path));
            baseFormat.setDuration(duration);
            baseFormat.setNumChannels(channels);
            baseFormat.setSampleRate((float) sampleRate);
            baseFormat.setSampleLength(sampleLength);
            baseFormat.setEncoding(sampleEncoding);
            baseFormat.setSampleSizeInBits(getBits(path));
        }

        return baseFormat;
    }
    
    private static String soxiCommand(Path path, String operation) throws IOException  {
        String soxiPath = SoxDeployment.getInstance().getSoxiPath();
        String command = "\"" + soxiPath + "\" " + operation + " \"" + // do not lead with SPACE or escape quotes
                path.toAbsolutePath().normalize().toAbsolutePath() + "\"";
        
        Process pipeline;
        if (OsUtils.getPlatform().equals(Platform.win_x64)) {
            // Execute command in Windows, trying not to break paths. Executing without shell.
            pipeline = Runtime.getRuntime().exec(command);
        } else {
            // Execute command in mac/unix, passing arguments directly without a shell
            List<String> args = new ArrayList<>();
            args.add(soxiPath);
            args.addAll(Arrays.asList(operation.trim().split("\\s+")));
            args.add(path.toAbsolutePath().normalize().toAbsolutePath().toString());
            pipeline = new ProcessBuilder(args).start();
        }

        try (InputStreamReader reader = new InputStreamReader(pipeline.getInputStream());
                BufferedReader stdoutReader = new BufferedReader(reader)) {
            int status = pipeline.waitFor();
            if (status != 0) {
                // error
                LOG.error("exit value {}", pipeline.exitValue());
                try (InputStreamReader errReader = new InputStreamReader(pipeline.getErrorStream());
                    BufferedReader stderrReader = new BufferedReader(errReader)) {
                    String line;
                    while ((line = stderrReader.readLine()) != null) {
                        LOG.error(line);
                    }
                }
                throw new IOException("Invalid SoX command: " + command);
            } // else success

            String line;
            StringBuilder toReturn = new StringBuilder();
            while ((line = stdoutReader.readLine()) != null) {
                toReturn.append(line).append("\n");
            }
            return toReturn.toString().trim();
        } catch (InterruptedException e) {
            LOG.error("Error processing SoX command: {}", command);
            throw new RuntimeException(e);
        }
    }

    /**
     * Test the SoX executable by using the version command.
     * 
     * The following criteria are checked:
     * - can SoX be executed,
     * - is the correct SoX executable found (version line contains 'SoX')
     * - is there no error output to stderr
     * 
     * There is no check on the actual version number.
     * 
     * @param execPath the path of SoX binary,
     * @return true/false
     */
    public static boolean testSox(String execPath) {
        String execName = null;
        boolean isExecFound = false;
        boolean errBool = true;
        try {
            Process process = Runtime.getRuntime().exec(new String[] {execPath, "--version"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // get the standard output stream and 
            String execLine = reader.readLine();
            if (execLine != null) {
                LOG.debug(execLine);
                if (execLine.contains("SoX")) {
                    isExecFound = true;
                    execName = execLine;
                    LOG.info("SoX version: '{}'", execName);
                }
            }
            // get possible error stream
            BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String errorLine = errorReader.readLine();
            errBool = errorLine != null;

            // valid execution when sox was called, there is a exec name and no error message
            if (isExecFound && !errBool) { 
                LOG.info("SoX binary configured successfully.");
            } else {
                LOG.error("SoX binary is not working properly. Check configuration");
            }
        } catch (Exception e) {
            LOG.error(e.getMessage());
            LOG.error("Error testing SoX binary. Check your configuration.");
        }
        return isExecFound && !errBool;
    }

    /**
     * Gets the file type of a given file.
     *
     * @param path the path of the file on which to run SoX.
     * @return the file type, e.g. .wav, .mp3.
     * @throws IOException if there is a problem running SoX.
     */
    public static String getType(Path path) throws IOException {
        return soxiCommand(path,SOXI_TYPE);
    }
    
    /**
     * Gets the number of channels represented by a given file.
     *
     * @param path the path of the file on which to run SoX.
     * @return the number of channels in the file.
     * @throws IOException if there is a problem running SoX.
     */
    public static int getChannels(Path path) throws IOException {
        String dataStr = soxiCommand(path,SOXI_CHANNELS);
        if (dataStr != null) {
            return Integer.parseInt(dataStr);
        } else {
            throw new IOException("Could not determine number of channels.");
        }
    }
    
    /**
     * Gets the number of samples represented by a given file.
     *
     * @param path the path of the file on which to run SoX.
     * @return the number of samples in the file.
     * @throws IOException if there is a problem running SoX.
     */
    public static long getSamples(Path path) throws IOException {
        String dataStr = soxiCommand(path,SOXI_SAMPLES);
        if (dataStr != null) {
            return Long.parseLong(dataStr);
        } else {
            throw new IOException("Could not determine number of samples.");
        }
    }
    
    /**
     * Gets the encoding type of a given file.
     *
     * @param path the path of the file on which to run SoX.
     * @return the encoding type of the file, e.g. signed-integer.
     * @throws IOException if there is a problem running SoX.
     */
    public static String getEncoding(Path path) throws IOException {
        return soxiCommand(path,SOXI_ENCODING);
    }
    
    /**
     * Gets the number of bits used to represent samples in a given file.
     *
     * @param path the path of the file on which to run SoX.
     * @return the number of bits per sample.
     * @throws IOException if there is a problem running SoX.
     */
    public static int getBits(Path path) throws IOException {
        String dataStr = soxiCommand(path, SOXI_BITS);
        if (dataStr != null) {
            return Integer.parseInt(dataStr);
        } else {
            throw new IOException("Could not determine number of bits.");
        }
    }
    
    /**
     * Gets the sample rate of a given file.
     *
     * @param path the path of the file on which to run SoX.
     * @return the samples per second of the file.
     * @throws IOException if there is a problem running SoX.
     */
    public static float getSampleRate(Path path) throws IOException {
        String dataStr = soxiCommand(path, SOXI_RATE);
        if (dataStr != null) {
            return Float.parseFloat(dataStr);
        } else {
            throw new IOException("Could not determine sample rate.");
        }
    }
    
    /**
     * Unzips a zip stream to a destination.
     *
     * @param from  the stream of the zip file to expand.
     * @param to    the path of the destination.
     * @throws IOException if the zip file cannot be read, the destination
     *                     cannot be created or is write-protected, or
     *                     unzipping fails.
     */
    protected static void unzipToPath(InputStream from, Path to) throws IOException {
        Files.createDirectories(to);

        byte[] buffer = new byte[1024];

        // get the zip file content
        ZipInputStream zis =
             new ZipInputStream(from);
        // get the zipped file list entry
        ZipEntry ze = zis.getNextEntry();

        while(ze != null) {
            File newFile = new File(to.toFile(), ze.getName());
            if (ze.isDirectory()) {
                if (!newFile.isDirectory() && !newFile.mkdirs()) {
                    throw new IOException("Failed to create directory " + newFile);
                }
            } else {
                File parent = newFile.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Failed to create directory " + parent);
                }
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
            }
            ze = zis.getNextEntry();
        }

        zis.close();
    }
    
    /**
     * Utility function to get the operating system name.
     * 
     * @return the value of the os.name system property.
     */
    protected static String getOsName() {
        if(OS == null) { 
            OS = System.getProperty("os.name"); 
        }
        
        return OS;
    }
    
    /**
     * Utility function to decide if we are running on a windows platform
     * 
     * It calls {@link #getOsName()}.
     * 
     * @return true if running under Windows
     */
    protected static boolean isWindows() {
        return getOsName().toLowerCase().contains("windows");
    }

    /**
     * Utility function to decide if we are running on a Mac OS platform
     * 
     * It calls {@link #getOsName()}.
     * 
     * @return true if running under Mac OS
     */
    protected static boolean isMacOs() {
        return getOsName().toLowerCase().contains("mac");
    }
    
    public static Duration getDuration(Path path) throws IOException {
        String durationStr = soxiCommand(path, SOXI_DURATION);
        if (durationStr != null) {
            String[] timeVals = durationStr.split("\\.");
            long seconds = Long.parseLong(timeVals[0]);
            long nanoseconds = Long.parseLong(timeVals[1])*1000;
            Duration duration = Duration.ofSeconds(seconds,nanoseconds);
            return duration;
        } else {
            throw new IOException("Could not determine duration.");
        }
    }
    
    /**
     * Get the command line environment required to run the processing pipe
     * 
     * @return the shell executable for the current platform.
     */
    public static String getShell() {
        String shell = "";

        //plattform specific command line environment
        if (System.getProperty("os.name").indexOf("indows") > 0) {
            shell = "cmd.exe";
        } else {
            if (new File("/bin/bash").exists()) {
                shell = "/bin/bash";
            } else if (new File("/bin/sh").exists()) {
                shell = "/bin/sh";
            } else if (new File("/system/bin/sh").exists()) {
                shell = "/system/bin/sh";
            } else {
                LOG.error("Could not find a command line environment (cmd.exe or /bin/bash)");
                throw new Error("Decoding via a pipe will not work: Could not find a command line environment (cmd.exe or /bin/bash)");
            }
        }
        return shell;

    }

    public static String getShellCommand() {
        String shell;
        if (System.getProperty("os.name").indexOf("indows") > 0) {
            shell = "/C";
        } else {
            if (new File("/bin/bash").exists()) {
                shell = "-c";
            } else if (new File("/bin/sh").exists()) {
                shell = "-c";
            } else if (new File("/system/bin/sh").exists()) {
                shell = "-c";
            } else {
                LOG.error("Could not find a command line environment (cmd.exe or /bin/bash)");
                throw new Error("Decoding via a pipe will not work: Could not find a command line environment (cmd.exe or /bin/bash)");
            }
        }
        return shell;
    }
    
    /**
     * Get the SoX executable file name.
     * 
     * @return SoX filename 
     */
    public static String getSoxExecName() {
        String toReturn;
        if (isWindows()) {
            toReturn = "sox.exe";
        } else {
            toReturn = "sox";
        }

        return toReturn;
    }
    
    /**
     * Get the soxi executable file name.
     * 
     * @return soxi filename 
     */
    public static String getSoxiExecName() {
        String toReturn;
        if (isWindows()) {
            toReturn = "soxi.exe";
        } else {
            toReturn = "soxi";
        }

        return toReturn;
    }
    
    /**
     * Retrieve the SoX package file name for the current operating system.
     * 
     * @return the package zip filename or null if there not yet a package was defined 
     */
    protected static String getSoxZipName() {
        String toReturn = null;
        if (isMacOs()) {
            toReturn = "sox-macosx.zip";
        } else if (isWindows()) {
            toReturn = "sox-win.zip";
        }

        return toReturn;
    }
}
