package clo.brp.sox.utils;

import edu.nornedor.raven.core.audio.sox.SoxDeployment;
import edu.nornedor.raven.core.file.FilenameSorter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.scene.control.TreeItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers around the SoX and soxi executables: probing audio files, checking a binary,
 * unpacking a bundled archive and choosing per-OS file names.
 */
public class SoxUtils {
	/**
	 * Sorts files as humans expect, taking into account leading zeroes and counting.
	 */
	private static final Comparator<TreeItem<Path>> filenameSorter = new FilenameSorter();

	private static final Logger sLog = LoggerFactory.getLogger(SoxUtils.class);

	/**
	 * The single-line patterns are used with matches(), so the whole line must be just the label,
	 * colon and value, with no leading or trailing text.
	 */
	private static final Pattern channelPattern =
			Pattern.compile("Channels\\s+:\\s+([0-9]+)");

	private static final Pattern sampleRatePattern =
			Pattern.compile("Sample Rate\\s+:\\s+([0-9\\.]+)");

	private static final Pattern precisionPattern =
			Pattern.compile("Precision\\s+:\\s+([0-9]+-?\\w+)");

	private static final Pattern durationPattern =
	Pattern.compile("Duration\\s+:\\s+([0-9]+:[0-9]+:[0-9]+.[0-9]+)\\s+=\\s+([0-9]+)\\s+samples");

	private static final Pattern sizePattern =
			Pattern.compile("File Size\\s+:\\s+(\\w+)");

	private static final Pattern encodingPattern =
			Pattern.compile("Sample\\s+Encoding\\s?+:\\s+(.*)");

	/**
	 * Matches the whole soxi report in one pass. Groups: 1 input file, 2 channels, 3 rate, 4
	 * precision, 5 duration text, 6 sample count, 7 file size, 8 bit rate, 9 encoding. The fields
	 * must appear in this order.
	 */
	private static final Pattern infoPattern =
			Pattern.compile("Input File\\s+:\\s+(.*)\\s+Channels\\s+:\\s+([0-9]+)\\s+" +
					"Sample\\s+Rate\\s+:\\s+([0-9\\.]+)\\s+Precision\\s+:\\s+([-\\w+]+)\\s+" +
					"Duration\\s+:\\s+([0-9]+:[0-9]+:[0-9]+.[0-9]+)\\s+=\\s+([0-9]+)\\s+samples.*" +
					"\\s+File Size\\s+:\\s+([\\w\\.]+)" +
					"\\s+Bit Rate\\s+:\\s+([\\w\\.]+)" +
					"\\s+Sample Encoding\\s?+:\\s+([-\\w\\s]+)", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	/**
	 * Filled on the first call to getOsName and reused after that.
	 */
	private static String OS = null;

	public static String getOsName()
	{
		if(OS == null) { OS = System.getProperty("os.name"); }
		return OS;
	}
	public static boolean isWindows()
	{
		// Case-insensitive substring test on the OS name.
		return getOsName().toLowerCase().contains("windows");
	}
	public static boolean isMacOs()
	{
		return getOsName().toLowerCase().contains("mac");
	}

	/**
	 * Measures the number of channels present in the audio file, using the soxi binary.
	 * @param path to audio file.
	 * @return number of channels.
	 * @throws Exception on failure.
	 */
	public static int getChannels(Path path) throws Exception {
		// Runs soxi on the file and returns the first "Channels" value. Returns -1 when soxi exits
		// non-zero or no line matches.
		int rval = -1;
		final String soxi = SoxDeployment.getInstance().getSoxiPath();
		sLog.info("Checking sample rate in " + path.getFileName() + " using " + soxi);
		final List<String> params = new ArrayList<>(); // call options
		Exception err = null;
		params.add(0, soxi);
		params.add(path.toString());
		final ProcessBuilder pb = new ProcessBuilder(params);
		// Merges stderr into stdout so a single reader sees both the report and any error text.
		pb.redirectErrorStream(true);
		Process process = null;
		try {
			process = pb.start();
			process.waitFor();

			// SoXi returns errors to stdout, so read from that.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String currentLine;
			if (process.exitValue() == 0) { // success
				while ((currentLine = reader.readLine()) != null) {
					final Matcher matcher = channelPattern.matcher(currentLine);
					if (matcher.matches()) {
						final String intString = matcher.group(1);
						// The pattern guarantees digits, but a value beyond int range throws
						// NumberFormatException. The catch below does not handle that, so it
						// propagates after the finally block runs.
						rval = Integer.parseInt(intString);
						break;
					}
				}
			} else { // failure
				while ((currentLine = reader.readLine()) != null) {
					sLog.error(currentLine);
				}
			}
		} catch (InterruptedException | IOException ex) {
			err = ex;
			System.err.println("Error while checking channel count." + "\n" + ex.getMessage());
		} finally {
			params.clear();
			if (process != null) { // Insurance
				process.destroy();
			}
			if (err != null) {
				throw err;
			}
		}
		sLog.info("Found " + rval + " channels.");
		return rval;
	}

	/**
	 * Reads the soxi output for the audio file into a SoxInfo record.
	 * @param path to audio file.
	 * @return the parsed info, or null if the output could not be parsed.
	 * @throws Exception on failure.
	 */
	public static SoxInfo getSoxInfo(Path path) throws Exception {
		// Returns null when soxi exits non-zero or its output does not match infoPattern. Every
		// exception, including a number parse failure, is rethrown after cleanup.
		int chan = -1;
		double rate = 0.0;
		String precision = "";
		Duration dur =  Duration.of(0, ChronoUnit.SECONDS);
		long samples = 0L;
		String size = "";
		String soxEncoding = "";
		SoxInfo info = null;

		final String soxi = SoxDeployment.getInstance().getSoxiPath();
		sLog.info("Checking sample rate in " + path.getFileName() + " using " + soxi);
		final List<String> params = new ArrayList<>(); // call options
		Exception err = null;
		params.add(0, soxi);
		params.add(path.toString());
		final ProcessBuilder pb = new ProcessBuilder(params);
		pb.redirectErrorStream(true);
		Process process = null;
		try {
			process = pb.start();
			process.waitFor();

			// SoXi returns errors to stdout, so read from that.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String currentLine;
			if (process.exitValue() != 0) { // failure
				while ((currentLine = reader.readLine()) != null) {
					sLog.error(currentLine);
				}
			} else { // Supposedly it was successful.
				// Read the whole multiline output.
				StringBuilder sb = new StringBuilder();
				// The output is joined with newlines because infoPattern spans several lines.
				while ((currentLine = reader.readLine()) != null) {
					sb.append(currentLine + "\n"); // Builds an output string.
				}

				sLog.trace("Read info: " + sb.toString());


				Matcher matcher = infoPattern.matcher(sb.toString());

				if(matcher.find()) {
					chan = Integer.parseInt(matcher.group(2));
					rate = Double.parseDouble(matcher.group(3));
					precision = matcher.group(4).trim();
					samples = Long.parseLong(matcher.group(6));
					size = matcher.group(7).trim();
					soxEncoding = matcher.group(9).trim();
					// Duration comes from the sample count and rate, not from group 5. For
					// example, 96000 samples at 48000.0 Hz give 2.0 s, which is 2,000,000,000 ns.
					dur = Duration.ofNanos((long)((double)samples / rate * 1e9));

					info = new SoxInfo(chan, rate, precision, dur, samples, size, soxEncoding);
				}

			}
		} catch ( Exception ex) {
			err = ex;
			System.err.println("Error while checking file info." + "\n" + ex.getMessage());
		} finally {
			params.clear();
			if (process != null) { // Insurance
				process.destroy();
			}
			if (err != null) {
				throw err;
			}
		}
		return info;
	}

	/**
	 * Measures the sample rate of the audio file using the soxi binary.
	 * @param path to audio file.
	 * @return sample rate of the audio file.
	 * @throws Exception on failure.
	 */
	public static double getSampleRate(Path path) throws Exception {
		// Stays -1 when soxi fails or no "Sample Rate" line matches.
		double sampleRate = -1;
		final String soxi = SoxDeployment.getInstance().getSoxiPath();
		sLog.info("Checking sample rate in " + path.getFileName() + " using " + soxi);
		final List<String> params = new ArrayList<>(); // call options
		Exception err = null;
		params.add(0, soxi);
		params.add(path.toString());
		final ProcessBuilder pb = new ProcessBuilder(params);
		pb.redirectErrorStream(true);
		Process process = null;
		try {
			process = pb.start();
			process.waitFor();

			// SoXi returns errors to stdout, so read from that.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String currentLine;
			if (process.exitValue() == 0) { // success
				while ((currentLine = reader.readLine()) != null) {
					final Matcher matcher = sampleRatePattern.matcher(currentLine);
					if (matcher.matches()) {
						final String sampleString = matcher.group(1);
						sampleRate = Double.parseDouble(sampleString);
						break;
					}

				}
			} else { // failure
				while ((currentLine = reader.readLine()) != null) {
					sLog.error(currentLine);
				}
			}
		} catch (Exception ex) {
			err = ex;
			System.err.println("Error while checking sample rate." + "\n" + ex.getMessage());
		} finally {
			params.clear();
			if (process != null) { // Insurance
				process.destroy();
			}
			if (err != null) {
				throw err;
			}
		}
		sLog.info("Sample rate is " + sampleRate + " Hz.");
		return sampleRate;
	}


	/**
	 * Sorts all the children of the given tree item and then all the children
	 * of those children and so on as a depth-first search.
	 * @param parent tree item to sort children of
	 */
	public static void sortAll(TreeItem<Path> parent) {
		// Depth-first: each level is sorted before its children, and leaves are not descended
		// into.
		parent.getChildren().sort(filenameSorter);
		for (TreeItem<Path> child: parent.getChildren()) {
			if (!child.isLeaf()) {
				sortAll(child);
			}
		}
	}


	/**
	 * Test the SoX executable to make sure it's built correctly.
	 * @param executablePath path to SoX executable.
	 * @return true if it seems there are no errors.
	 */
	public static boolean testSox(String executablePath) {
		// Passes only if the first stdout line of "--version" contains "SoX" and stderr prints
		// nothing at all. Any exception yields false.
		boolean foundVersion = false;
		// Starts true and is cleared only once stderr proves empty, so an exception before that
		// point leaves the test failed.
		boolean foundError = true;
		Process process;

		// Test SoX version
		try {
			final ProcessBuilder pb;
			pb = new ProcessBuilder(executablePath, "--version");
			process = pb.start();
			String line;

			// check stdout
			final BufferedReader reader =
					new BufferedReader(new InputStreamReader(process.getInputStream()));
			if ((line = reader.readLine()) != null) {
				sLog.debug(line);
				if (line.contains("SoX")) {
					foundVersion = true;
					sLog.info("SoX version: '" + line + "'");
				}
			}

			// check stderr
			final BufferedReader errorReader =
					new BufferedReader(new InputStreamReader(process.getErrorStream()));
			if ((line = errorReader.readLine()) == null) {
				foundError = false;
			}

			if (foundVersion && !foundError) {
				sLog.info("SoX binary configured successfully.");
			} else {
				sLog.error("SoX binary is not working properly. Check configuration");
			}
		} catch (Exception e) {
			sLog.error(e.getMessage());
			sLog.error("Error testing SoX binary. Check your configuration.");
		}

		return (foundVersion && !foundError);
	}

	/**
	 * Unzips a zip stream into the given folder.
	 * @param from Stream from input resource
	 * @param dest folder to unpack into
	 * @throws IOException if unpack failed
	 */
	public static void unzipToPath(InputStream from, Path dest) throws IOException {
		byte[] buffer = new byte[1024];
		// Entry names are resolved against dest. Directory entries are created as directories, and
		// file entries get their parent folders first. Closing the archive at the end closes from
		// as well.
		Files.createDirectories(dest);
		final ZipInputStream zArchive = new ZipInputStream(from);

		ZipEntry entry  = zArchive.getNextEntry();

		while (entry != null) {
			File newFile = new File(dest.toFile(), entry.getName());

			if (entry.isDirectory()) {
				if (!newFile.isDirectory() && !newFile.mkdirs()) {
					throw new IOException("Failed to create directory " + newFile);
				}
			} else {
				// make sure the parent folder exists
				File parent = newFile.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Failed to create directory " + parent);
				}

				// write file content
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				// read() returns -1 at the end of the current entry, so each pass of the outer
				// loop copies exactly one entry.
				while ((len = zArchive.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}
			entry = zArchive.getNextEntry();
		}

		zArchive.close();
	}

	/**
	 * Returns null on any OS other than macOS and Windows, so callers must handle a missing
	 * archive name.
	 */
	public static String getSoxZipName() {
		final String zip;
		if (isMacOs()) {
			zip = "sox-macosx.zip";
		} else if (isWindows()) {
			zip = "sox-win.zip";
		} else {
			zip = null;
		}
		return zip;
	}

	public static String getSoxExecName() {
		final String soxName;
		// Windows binaries carry the .exe suffix; every other system uses the bare name.
		if (isWindows()) {
			soxName = "sox.exe";
		} else {
			soxName = "sox";
		}
		return soxName;
	}

	public static String getSoxiExecName() {
		final String soxiName;
		if (isWindows()) {
			soxiName = "soxi.exe";
		} else {
			soxiName = "soxi";
		}
		return soxiName;
	}

}
