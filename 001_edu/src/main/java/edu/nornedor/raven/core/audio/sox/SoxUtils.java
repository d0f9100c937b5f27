package edu.nornedor.raven.core.audio.sox;

import edu.nornedor.raven.core.audio.RavenAudioFileFormat;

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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for SoX, mostly interactions with SoXi
 */
public class SoxUtils {


    // SoXi command templates
    private static final String SOXI_TYPE = " -t -V1 ";
    private static final String SOXI_RATE = " -r -V1 ";
    private static final String SOXI_SAMPLES = " -s -V1 ";
    private static final String SOXI_BITS = " -b -V1 ";
    private static final String SOXI_ENCODING = " -e -V1 ";
    private static final String SOXI_CHANNELS = " -c -V1 ";
    private static final String SOXI_INFO = " -V1 ";

    private static final Pattern infoPattern = Pattern.compile(
            "Input File\\s+:\\s+(.*)\\s+" +
                    "Channels\\s+:\\s+([0-9]+)\\s+" +
                    "Sample\\s+Rate\\s+:\\s+([0-9\\.]+)\\s+" +
                    "Precision\\s+:\\s+([-\\w+]+)\\s+" +
                    "Duration\\s+:\\s+([0-9]+:[0-9]+:[0-9]+.[0-9]+)\\s+=\\s+([0-9]+)\\s+samples.*\\s+" +
                    "File Size\\s+:\\s+([\\w\\.]+)\\s+" +
                    "Bit Rate\\s+:\\s+([\\w\\.]+)\\s+" +
                    "Sample Encoding\\s?+:\\s+([-\\w\\s]+)$", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private static final String SOXI_DURATION = " -D -V1 ";

    private static final Logger LOG = LoggerFactory.getLogger(SoxUtils.class);

    /**
     * Function that returns a RavenAudioFileFormat with the file attributes of a specific file.
     *
     * @param path Path to the file for which file attributes should be returned.
     * @return RavenAudioFileFormat with all file attributes
     * @throws IOException
     */
    public static RavenAudioFileFormat getAudioFileFormat(final Path path) throws IOException {
        if (!Files.exists(path)) {
            throw new FileNotFoundException("File " + path.toAbsolutePath() + " does not exist.");
        }

        if (!Files.isRegularFile(path.toAbsolutePath())) {
            throw new FileNotFoundException("Path " + path.toAbsolutePath() + " does not appear to be a file.");
        }

        String info = soxiCommand(path, SOXI_INFO);

        Matcher m = infoPattern.matcher(info);
        boolean foundMatch = m.find();

        RavenAudioFileFormat result = new RavenAudioFileFormat();
        if (foundMatch) {
            int numChannels = Integer.parseInt(m.group(2));
            double sampleRateD = Double.parseDouble(m.group(3));
            long length = Long.parseLong(m.group(6));

            String encoding = m.group(9).trim();

            final double numSeconds = (double) length / sampleRateD;
            final long numSecondsInt = (long) Math.floor(numSeconds);
            final Duration duration = Duration.ofSeconds(numSecondsInt, (long) ((numSeconds - numSecondsInt) * 1000000000));

            result.setType(getType(path));
            result.setDuration(duration);
            result.setNumChannels(numChannels);
            result.setSampleRate((float) sampleRateD);
            result.setSampleLength(length);
            result.setEncoding(encoding);
            result.setSampleSizeInBits(getBits(path));
        }

        return result;

    }

    /**
     * Executes SoXi commands
     * @param path File to query.
     * @param command SoXi options to pass.
     * @return Trimmed standard output of SoXi.
     * @throws IOException If SoXi exits with a non-zero value.
     */
    private static String soxiCommand(final Path path, final String command) throws IOException {
        final String soxiExe = SoxDeployment.getInstance().getSoxiPath().toAbsolutePath().toString();
        final List<String> args = new ArrayList<>();
        args.add(soxiExe);
        for (final String option : command.trim().split("\\s+")) {
            if (!option.isEmpty()) {
                args.add(option);
            }
        }
        args.add(path.toAbsolutePath().normalize().toAbsolutePath().toString());
        final String cmd = String.join(" ", args);
        final Process process = new ProcessBuilder(args).start();
        try (
                InputStreamReader infoStream = new InputStreamReader(process.getInputStream());
                BufferedReader infoReader = new BufferedReader(infoStream)
        ) {
            process.waitFor();
            if (process.exitValue() != 0) {
                LOG.error("exit value {}", process.exitValue());
                try (
                        InputStreamReader errorStream = new InputStreamReader(process.getErrorStream());
                        BufferedReader errorReader = new BufferedReader(errorStream)
                ) {
                    String error;
                    while ((error = errorReader.readLine()) != null) {
                        LOG.error(error);
                    }
                }
                throw new IOException("Invalid SoX command: " + cmd);
            }

            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = infoReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            return sb.toString().trim();
        } catch (InterruptedException e) {
            LOG.error("Error processing SoX command: {}", cmd);
            throw new RuntimeException(e);
        }
    }

    /**
     * Tests the SoX install by attempting to get a version from SoX.
     * Test checks for any error output from SoX.
     * @param executable Filepath to SoX executable
     */
    public static boolean testSox(final String executable) {

        boolean isWorking = false;
        boolean hasErrorMessage = true;

        try {
            final ProcessBuilder pb = new ProcessBuilder(executable, "--version");
            final Process proc = pb.start();

            final BufferedReader stdOutReader = new BufferedReader(
                    new InputStreamReader(proc.getInputStream()));

            String outputLine;
            if ((outputLine = stdOutReader.readLine()) != null) {
                LOG.debug(outputLine);
                if (outputLine.contains("SoX")) {
                    isWorking = true;
                    LOG.info("SoX version: '" + outputLine + "'");
                }
            }

            final BufferedReader stdErrReader = new BufferedReader(
                    new InputStreamReader(proc.getErrorStream()));

            String errorLine;
            if ((errorLine = stdErrReader.readLine()) == null) {
                hasErrorMessage = false;
            }

            if (isWorking && !hasErrorMessage) {
                LOG.info("SoX binary configured successfully.");
            } else {
                LOG.error("SoX binary is not working properly. Check configuration");
            }

        } catch (Exception e) {
            LOG.error(e.getMessage());
            LOG.error("Error testing SoX binary. Check your configuration.");
        }

        return isWorking && !hasErrorMessage;
    }

    /**
     * Function for returning the audio type of a file using the "soxi" executable.
     *
     * @return Type representation as a String.
     */
    public static String getType(final Path path) throws IOException {
        return soxiCommand(path, SOXI_TYPE);
    }

    /**
     * Function for returning the number of channels in an audio file using the "soxi" executable.
     *
     * @return Number of channels in the audio file
     */
    public static int getChannels(final Path path) throws IOException {
        String numChannels = soxiCommand(path, SOXI_CHANNELS);
        if (numChannels != null) {
            return Integer.parseInt(numChannels);
        }
        throw new IOException("Could not determine number of channels.");
    }

    /**
     * Function for returning the number of samples in an audio file using the "soxi" executable.
     *
     * @return Number of samples as a long.
     */
    public static long getSamples(final Path path) throws IOException {
        String samples = soxiCommand(path, SOXI_SAMPLES);
        if (samples != null) {
            return Long.parseLong(samples);
        }
        throw new IOException("Could not determine number of samples.");
    }

    /**
     * Function for returning the encoding of an audio file using the "soxi" executable.
     *
     * @return String identifying the file's encoding.
     */
    public static String getEncoding(final Path path) throws IOException {
        return soxiCommand(path, SOXI_ENCODING);
    }

    /**
     * Function for returning the number of bits per sample of an audio file using the "soxi" executable.
     *
     * @return Number of bits per sample as an integer.
     */
    public static int getBits(final Path path) throws IOException {
        String numBits = soxiCommand(path, SOXI_BITS);
        if (numBits != null) {
            return Integer.parseInt(numBits);
        }
        throw new IOException("Could not determine number of bits.");
    }

    /**
     * Function for returning the sample rate of an audio file using the "soxi" executable.
     *
     * @return Sample rate as a float.
     */
    public static float getSampleRate(final Path path) throws IOException {
        String sampleRate = soxiCommand(path, SOXI_RATE);
        if (sampleRate != null) {
            return Float.parseFloat(sampleRate);
        }
        throw new IOException("Could not determine sample rate.");
    }



    /**
     * Function for unzipping a zip stream of files.
     *
     * @param zip  Stream of the zip file.
     * @param targetDir Target directory to extract contents.
     * @throws IOException
     */
    protected static void unzipToPath(final InputStream zip, final Path targetDir) throws IOException {
        Files.createDirectories(targetDir);

        byte[] buffer = new byte[1024];

        ZipInputStream zis = new ZipInputStream(zip);
        ZipEntry zipEntry = zis.getNextEntry();
        while (zipEntry != null) {

            File newFile = new File(targetDir.toFile(), zipEntry.getName());
            if (zipEntry.isDirectory()) {
                if (!newFile.isDirectory() && !newFile.mkdirs()) {
                    throw new IOException("Failed to create directory " + newFile);
                }
            } else {
                // create the parent directory if the archive has no entry for it
                File parent = newFile.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Failed to create directory " + parent);
                }

                // write file content
                FileOutputStream fos = new FileOutputStream(newFile);
                int len;
                while ((len = zis.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
            }
            zipEntry = zis.getNextEntry();
        }

        zis.close();
    }

    private static String OS = null;

    protected static String getOsName() {
        if (OS == null) {
            OS = System.getProperty("os.name");
        }
        return OS;
    }

    protected static boolean isWindows() {
        return getOsName().toLowerCase().contains("windows");
    }

    protected static boolean isMacOs() {
        return getOsName().toLowerCase().contains("mac");
    }

    /**
     * Function for returning the duration of an audio file using the "soxi" executable.
     */
    public static Duration getDuration(final Path path) throws IOException {
        final String durationString = soxiCommand(path, SOXI_DURATION);
        if (durationString != null) {
            final String[] durString = durationString.split("\\.");
            return Duration.ofSeconds(
                    Long.parseLong(durString[0]),
                    Long.parseLong(durString[1]) * 1000);
        }
        throw new IOException("Could not determine duration.");
    }

    /**
     * Function that returns the platform-specific shell executable used for executing commands
     */
    public static String getShell() {
        String shell = null;
        if (System.getProperty("os.name").indexOf("indows") > 0) {
            shell = "cmd.exe";
        } else if (new File("/bin/bash").exists()) {
            shell = "/bin/bash";
        } else if (new File("/bin/sh").exists()) {
            shell = "/bin/sh";
        } else if (new File("/system/bin/sh").exists()) {
            shell = "/system/bin/sh";
        } else {
            SoxUtils.LOG.error("Could not find a command line environment (cmd.exe or /bin/bash)");
            throw new Error("Decoding via a pipe will not work: Could not find a command line environment (cmd.exe or /bin/bash)");
        }
        return shell;
    }


    /**
     * Function that returns the platform-specific shell option for executing a command string
     */
    public static String getShellCommand() {
        String shellCommand = null;
        if (System.getProperty("os.name").indexOf("indows") > 0) {
            shellCommand = "/C";
        } else if (new File("/bin/bash").exists()) {
            shellCommand = "-c";
        } else if (new File("/bin/sh").exists()) {
            shellCommand = "-c";
        } else if (new File("/system/bin/sh").exists()) {
            shellCommand = "-c";
        } else {
            SoxUtils.LOG.error("Could not find a command line environment (cmd.exe or /bin/bash)");
            throw new Error("Decoding via a pipe will not work: Could not find a command line environment (cmd.exe or /bin/bash)");
        }
        return shellCommand;
    }

    public static String getSoxExecName() {
        final String exeName;
        if (isWindows()) {
            exeName = "sox.exe";
        } else {
            exeName = "sox";
        }
        return exeName;
    }

    public static String getSoxiExecName() {
        final String exeName;
        if (isWindows()) {
            exeName = "soxi.exe";
        } else {
            exeName = "soxi";
        }
        return exeName;
    }

    protected static String getSoxZipName() {
        final String zipName;
        if (SoxUtils.isMacOs()) {
            zipName = "sox-macosx.zip";
        } else if (SoxUtils.isWindows()) {
            zipName = "sox-win.zip";
        } else {
            zipName = null;
        }
        return zipName;
    }

}
