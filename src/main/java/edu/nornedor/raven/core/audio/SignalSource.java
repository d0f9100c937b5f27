package edu.nornedor.raven.core.audio;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import edu.nornedor.raven.core.exception.FileIoException;
import edu.nornedor.raven.core.exception.FileNotFoundException;
import edu.nornedor.raven.core.exception.UnsupportedAudioFileTypeException;
import edu.nornedor.raven.core.json.RavenGson;
import edu.nornedor.raven.core.utils.DateTimeParseTemplate;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A signal source contains information required to read a composite signal from a list of signal files.
 * It is comprised of a list of {@link SignalFile} describing the individual signal files as well as some
 * global properties.  All files are required to have a matching audio format.
 *
 * Files may have gaps or overlaps.  The SignalSource keeps track of the SignalFiles together with their
 * start times.
 *
 * The file list is assumed to be temporally sequential
 */
public class SignalSource implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(SignalSource.class);

    public static final String EXT = ".ravensignal";

    /**
     * If true, gaps and overlaps are padded with zeros or truncated based upon normative file naming convention
     */
    private boolean padGaps;

    private RavenAudioFileFormat signalFormat;

    private final ArrayList<SignalFile> fileList = new ArrayList<>();

    /**
     * Holds the common root path of the files
     */
    private Path rootPath;
    /**
     * The duration of the signal.
     *
     * If padGaps is true, the durationComposite will be the time difference between the first file start time
     * and a point in time that equals the last file start time + the duration of the last file.
     *
     * If padGaps is false, the durationComposite will equal the durationRaw.
     */
    private Duration durationComposite = Duration.ofSeconds(0);

    /**
     * The sum of all durations of all files.
     */
    private Duration durationRaw = Duration.ofSeconds(0);

    /**
     * This is the sum of the samples in all files.
     */
    private final SimpleExtent extentRaw;

    /**
     * The extentComposite is the range of all addressable sample numbers. Note that because of gaps, it cannot be
     * assumed that the computed index from time will have data at that index.  Because of overlaps, there can be
     * multiple data at that index.  Four cases exist for each sample number:
     *
     * case 0: That time slice was not in any file [gap]
     * case 1: There is one file with sample data                   [0]
     * case 2: Two files overlap with sample data                   [0][1]
     * case N: N files overlap with sample data                     [0][1]...[N]
     *
     * If padGaps is true, the start of the extent is the start of the samples in the first file and the end
     * of the extent is the start of the first file + the durationComposite in samples
     *
     * If padGaps is false, the start of the extent is 0, and the end ime of the extent is the durationRaw in samples.
     *
     */
    private SimpleExtent extentComposite;

    /**
     * The start time of the first file, or the EPOCH if it has none.
     */
    private Instant referenceTime;

    /**
     * normalized() turns the "UTC" region id into the UTC offset. That offset is not equal to
     * ZoneId.of("UTC") in equals.
     */
    private ZoneId zoneId = ZoneId.of("UTC").normalized();

    /**
     * Creates new instance of {@code SignalSource}.
     * This is a zero file signal.  It is not usable until files are added.
     *
     * A SignalSource must include at least one file.  The first file added will define the sample rate constraints
     * for all files added thereafter.
     *
     * @param padGaps whether to treat gaps and overlaps as if data spans the time and truncate samples accordingly
     */
    public SignalSource(SimpleExtent extent, boolean padGaps) {
        this.padGaps = padGaps;
        // The caller's extent object is kept by reference and its end is overwritten as files are
        // added.
        this.extentComposite = Objects.requireNonNullElseGet(extent, () -> new SimpleExtent(0L, 0L));
        this.extentRaw = new SimpleExtent(0L, 0L);
        this.referenceTime = Instant.EPOCH;
    }

    /**
     * Create a new signal source given a single absolute file location
     * @param audioFilePath the path to one file of the audio signal.
     * @return A SignalSource object representing the signal.
     * @throws UnsupportedAudioFileTypeException File is not a supported audio format
     * @throws FileNotFoundException file does not exist
     */
    public static SignalSource fromSingleFile(Path audioFilePath) throws UnsupportedAudioFileTypeException, FileNotFoundException, FileIoException {
        final var audioFormat = AudioFileUtils.getFileFormat(audioFilePath.toFile());
        // A null start time becomes EPOCH when the file is added.
        final var signalFile = new SignalFile(audioFilePath, audioFormat, null, audioFormat.getDuration());
        // No padding and no given extent, so the composite duration equals the raw one.
        var signalSource = new SignalSource(null, false);
        signalSource.addSignalFile(signalFile);
        return signalSource;
    }

    public static SignalSource fromSingleFile(Path audioFilePath, DateTimeParseTemplate parseTemplate)
            throws UnsupportedAudioFileTypeException, FileNotFoundException, FileIoException, ParseException {
        final var audioFormat = AudioFileUtils.getFileFormat(audioFilePath.toFile());

        // Only the file name is parsed, not its directories. A ParseException propagates before
        // any SignalSource is built.
        final ZonedDateTime parsed = parseTemplate.parse(audioFilePath.getFileName().toString());
        final var signalFile = new SignalFile(audioFilePath, audioFormat, parsed.toInstant(), audioFormat.getDuration());
        var signalSource = new SignalSource(null, false);
        signalSource.addSignalFile(signalFile);
        return signalSource;
    }

    /**
     * Adds SignalFile to list of files.  All new files must match the format of files already added.
     * Files are appended in an ordinal fashion.
     * "Append" means that positional indexing is added to the end of the applicable signal, not in the middle.
     * "Order" means that sourceFiles are offset by the summed length of all appended files.
     *
     * @param file    {@code SignalFile} to be added to the SignalSource
     */
    public void addSignalFile(SignalFile file) {
        //check that formats match
        if (signalFormat == null) {
            // The first file's format becomes the signal format before the check runs, so every
            // later file is compared against it.
            signalFormat = file.getFileFormat();
        }

        if (checkFormat(file)) {
            //set reference time to first file's startTime.  If not defined, it is the EPOCH
            //set first file's startTime to EPOCH if not defined
            if (fileList.isEmpty()) {
                if (file.getStartTime() != null) {
                    referenceTime = file.getStartTime();
                } else {
                    referenceTime = Instant.EPOCH;
                    // The first file's start time is written into the SignalFile object, so a
                    // caller-supplied file with no start time comes back with EPOCH.
                    file.setStartTime(Instant.EPOCH);
                }
            } else {
                // Subsequent files are placed in ordinal sequence.  Set their startTime as if continuous
                if (file.getStartTime() == null) {
                    final SignalFile priorFile = fileList.get(fileList.size() - 1);
                    // Without a start time, the file begins where the prior file's data ends. A
                    // prior file starting at 10:00:00 with 60 s of data puts this file at
                    // 10:01:00. The passed SignalFile itself is modified.
                    file.setStartTime(priorFile.getStartTime().plus(priorFile.getDurationRaw()));
                }
            }
            fileList.add(file);
            //update file extent
            extentRaw.setEnd(extentRaw.getEnd() + file.getFileFormat().getSampleLength());
            durationRaw = durationRaw.plus(file.getDurationRaw());
            if (padGaps) {
                //composite duration include gap space as measured between SignalFiles:
                //the time from the first file's start to this file's start plus this file's expected duration
                durationComposite = Duration.between(fileList.get(0).getStartTime(), file.getStartTime()).plus(file.getDurationExpected());
            } else {
                //composite duration is sum of all file durations.  Overlaps are logical.  fill gaps are not added
                durationComposite = durationRaw;
            }
            // The composite end is the composite duration in seconds, nanoseconds included, times
            // the sample rate, truncated toward zero. For example, 2.5 s at 48000 Hz gives sample
            // 120000. The start of extentComposite is never touched here, so a start passed to the
            // constructor is kept.
            long endSampleComp = (long)((durationComposite.toSeconds()+ durationComposite.toNanosPart()*1e-9)
                    * file.getFileFormat().getSampleRate());
            extentComposite.setEnd(endSampleComp);
        } else {
            throw new IllegalArgumentException("Audio format does not match signal.");
        }
    }

    /**
     * Infer the expected duration of a file by inspecting the file names before and after that file
     * in an ordinal sense.
     * This is used when padGaps is enabled.
     *
     * The DateTime for the last file cannot be determined from name pattern, so the durationExpected for that file
     * is taken to be the actual durationRaw
     */
    private void inferExpectedDurations(DateTimeParseTemplate timeTemplate) throws ParseException {
        //  The goals is to have the durationComposite and the extent align
        durationComposite = Duration.ofSeconds(0);
        // Both ends are zeroed, so any start given to the constructor is lost once padding is
        // enabled.
        extentComposite.setEnd(0L);
        extentComposite.setStart(0L);
        // A single file has no following name to infer from, so its raw duration is used.
        if (fileList.size() == 1) {
            fileList.get(0).setDurationExpected(fileList.get(0).getDurationRaw());
            durationComposite = fileList.get(0).getDurationExpected();
            extentComposite.setEnd(fileList.get(0).getSamplesExpected());
        } else {
            //assume all but the last file have an expected duration which is determined from the file names
            for (int i = 0; i < (fileList.size() - 1); i++) {
                // Expected duration is the gap between consecutive file-name times. With names at
                // 10:00 and 10:05 it is 5 min, whatever length the first file really has. A
                // ParseException here leaves earlier files updated and the composite sums partial,
                // since both were reset before the loop.
                var durationExpected = Duration.between(
                        timeTemplate.parse(fileList.get(i).getFilePath().getFileName().toString()),
                        timeTemplate.parse(fileList.get(i + 1).getFilePath().getFileName().toString())
                );
                fileList.get(i).setDurationExpected(durationExpected);
                durationComposite = durationComposite.plus(fileList.get(i).getDurationExpected());
                extentComposite.setEnd(extentComposite.getEnd() + fileList.get(i).getSamplesExpected());
            }
            //get a duration for the last file assuming that the files are continuous
            durationComposite = durationComposite.plus(fileList.get(fileList.size()-1).getDurationRaw());
            extentComposite.setEnd(extentComposite.getEnd() + fileList.get(fileList.size()-1).getSamplesExpected());
        }
    }

    /**
     * Reset the expected durations of the SignalFiles to their actual durations.
     * This occurs when padGaps has just been disabled.
     */
    private void resetExpectedDurations() {
        durationComposite = Duration.ofSeconds(0);
        // A new object replaces the extent rather than resetting it, so a reference obtained
        // earlier from getExtentComposite keeps the old values.
        extentComposite = new SimpleExtent(0L, 0L);
        for (SignalFile sf: fileList) {
            sf.setDurationExpected(sf.getDurationRaw());
            durationComposite = durationComposite.plus(sf.getDurationExpected());
            extentComposite.setEnd(extentComposite.getEnd() + sf.getSamplesRaw());
        }
    }

    /**
     * Determines whether the audio format exhibits sample rate, samples per frame, and sample size match.
     * @param file file to be tested for compatible audio format.
     * @return true if the source has matching audio format.
     */
    private boolean checkFormat(SignalFile file) {
        final var fileFormat = file.getFileFormat();
        return signalFormat.matches(fileFormat);
    }

    @Override
    public String toString() {
        // Requires at least one added file, since signalFormat is null until then.
        return "SignalInfo " + fileList.size() + " files, " + extentRaw.getSpan() + " samples, " + extentRaw.getSpan()/signalFormat.getSampleRate() + " sec  - " + durationComposite + " expected";
    }

    /**
     * Needs at least one file. Starting at the first file's parent, it climbs until every file
     * path starts with it. Path.startsWith compares whole name elements, so /data/rec is not a
     * prefix of /data/recordings. The result is also stored as rootPath, and it is null when no
     * common ancestor exists.
     */
    public Path getCommonRootPath() {
        //compute the shared path of the sourceFiles
        final Path startingPath = fileList.get(0).getFilePath();
        Path parent = startingPath.getParent();
        // getParent is null when the first path has a single name element, such as a bare file
        // name.
        if (parent == null) {
            LOG.error("getParent() returned null for {}",startingPath);
            parent = Path.of("/"); //on mac, this is the root of the hard drive
            LOG.info("Setting temp root to {}", parent.toAbsolutePath());
        }
        while (true) {
            var allFilesHaveSameRoot = true;
            for (SignalFile signalFile : fileList) {
                if (!(signalFile.getFilePath().startsWith(parent))) {
                    allFilesHaveSameRoot = false;
                    break;
                }
            }
            if (allFilesHaveSameRoot) {
                break;
            }
            parent = parent.getParent();
            if (parent == null) {
                break;
            }
        }
        LOG.info("New common root path is {}", parent);
        rootPath = parent;
        return rootPath;
    }

    /**
     * The SignalSource's rootPath + SignalFile's relative file path
     */
    public Path getPathForFile(SignalFile file) {
        // Path.resolve returns the file path unchanged when it is already absolute.
        return rootPath.resolve(file.getFilePath());
    }

    public Path getPathForFile(int indexOfFile) {
        return getPathForFile(fileList.get(indexOfFile));
    }

    /**
     * Set the root of all the file paths, and adjust the file paths to be relative to the rootPath
     */
    public void relativizeFilePaths(Path rootPath) {
        this.rootPath = rootPath;
        for (SignalFile signalFile : fileList) {
            // Path.relativize throws IllegalArgumentException unless the root and each file path
            // are both absolute or both relative.
            signalFile.setFilePath(this.rootPath.relativize(signalFile.getFilePath()) );
        }
    }

    /**
     * This is a convenience method that will return an instantiated SignalReader associated with this SignalSource
     * @return SignalReader instance
     * @throws UnsupportedAudioFileException audio file format of sourceFiles does not match format required by signal.
     */
    public SignalReader getReader() throws UnsupportedAudioFileException {
        // The reader takes the padding mode in effect at this call.
        return new SignalReaderImpl(this, padGaps);
    }

    /**
     * Get the sub signal of the signal source containing all files in the specified date time range
     * @param sourceSignal The source signal
     * @param selectedStartDateTime The start time of the range
     * @param selectedEndDateTime The end time of the range
     * @return signal source containing files that were within the time range
     */
    public static SignalSource getSubSignalOfTime(SignalSource sourceSignal, Instant selectedStartDateTime, Instant selectedEndDateTime) {
        List<SignalFile> selectedFileList = getFileListOfTime(sourceSignal, selectedStartDateTime, selectedEndDateTime);
        return getSubSignal(sourceSignal, selectedFileList);
    }

    /**
     * Get the list of signal files in the specified date time range
     * @param sourceSignal The source signal
     * @param selectedStartDateTime The start time of the range
     * @param selectedEndDateTime The end time of the range
     * @return List of signal files within the time range
     */
    public static List<SignalFile> getFileListOfTime(SignalSource sourceSignal, Instant selectedStartDateTime, Instant selectedEndDateTime) {
        return sourceSignal.getFileList().stream().filter(sf -> {
            Instant fileStartTime = sf.getStartTime();
            // Files with no start time are never selected.
            if(fileStartTime == null){
                LOG.warn("File startTime is null, don't add to file list");
                return false;
            }
            Instant fileEndTime = fileStartTime.plus(sf.getDurationRaw());
            // Bounds are inclusive and use raw duration. A file covering 10:00 to 10:05 is
            // selected for a range starting at 10:05. The three cases are: range start inside the
            // file, range end inside the file, or the range covering the whole file.
            return  (selectedStartDateTime.compareTo(fileStartTime) >= 0 && selectedStartDateTime.compareTo(fileEndTime) <= 0) ||
                    (selectedEndDateTime.compareTo(fileStartTime) >= 0 && selectedEndDateTime.compareTo(fileEndTime) <= 0) ||
                    (selectedStartDateTime.compareTo(fileStartTime) <= 0 && selectedEndDateTime.compareTo(fileEndTime) >= 0);
        }).collect(Collectors.toList());
    }

    /**
     * @param sourceSignal The source signal
     * @param sampleTimeDateTime The time of a sample
     * @return return the name of the signal file containing the given dateTime
     */
    public static String getSignalFileNameAtTime(SignalSource sourceSignal, Instant sampleTimeDateTime){
        if(sourceSignal == null){
            return "";
        }
        for(SignalFile sf: sourceSignal.getFileList()){
            Instant fileStartTime = sf.getStartTime();
            if(fileStartTime == null){
                LOG.error("Can't get the file name by time.  some file has null startTime");
                return "";
            }
            Instant fileEndTime = fileStartTime.plus(sf.getDurationRaw());
            // Bounds are inclusive and the first match wins. A time exactly on the boundary of two
            // continuous files returns the earlier file. An empty string means no source, a file
            // without a start time, or no match.
            if(sampleTimeDateTime.compareTo(fileStartTime) >= 0 && sampleTimeDateTime.compareTo(fileEndTime) <= 0){
                return sf.getFilePath().getFileName().toString();
            }
        }
        return "";
    }

    /**
     * Get the subset of sgnal files that match the given list of paths and construct a signal source with them.
     * @param sourceSignal Signal source supplying signal files
     * @param pathList list of paths to match
     * @return signal source containing only the signals that match the path list
     */
    public static SignalSource getSubSignalOfPaths(SignalSource sourceSignal, ArrayList<Path> pathList) {
        ArrayList<SignalFile> fileList = sourceSignal.getFileList();
        ArrayList<SignalFile> selectedFileList = new ArrayList<>();
        for (SignalFile signalFile : fileList) {
            // Matching uses Path.equals, so a relative and an absolute form of the same file do
            // not match.
            if (pathList.contains(signalFile.getFilePath())) {
                if(signalFile.getStartTime() == null){
                    LOG.warn("adding signal file to subSignalFileList, startTime is null ");
                }
                selectedFileList.add(signalFile);
            }
        }
        return getSubSignal(sourceSignal, selectedFileList);
    }

    /**
     * Returns a representation of this {@code SignalSource} and all of its constituent SignalFiles
     * in a list file format where each SignalFile is represented by its absolute path to the underlying
     * file, one absolute path per line, separated by the system EOL character.
     */
    public String toListFile() {
        StringBuilder listFileText = new StringBuilder();
        for (SignalFile signalFile : this.getFileList()) {
            listFileText.append(signalFile.getFilePath().toAbsolutePath());
            listFileText.append(System.lineSeparator());
        }
        return listFileText.toString();
    }

    /**
     * Get the subsection of the signal specified by the fileList.  The referenceTime of the sub signal is the
     * start time of its first file, or the EPOCH if that file has none.  The rootPath is taken from the sourceSignal.
     * @param sourceSignal Signal source from which to make the new signal
     * @param selectedFileList List of signal files to use for new signal
     * @return the subSignal containing the file list, or null if no file was added
     */
    public static SignalSource getSubSignal(SignalSource sourceSignal, List<SignalFile> selectedFileList) {
        if (null == sourceSignal) {
            return null;
        }
        // The sub signal takes its padding mode from the source. It returns null when the source
        // is null or when no file is selected.
        SignalSource subSignal = new SignalSource(null, sourceSignal.isPadGaps());
        for(SignalFile sf: selectedFileList){
            if(sf.getStartTime() == null){
                LOG.warn("adding signal file to subSignal, startTime is null ");
            }
            // The same SignalFile objects are shared with the source signal. Files without a start
            // time get one assigned here, which also changes them in the source.
            subSignal.addSignalFile(sf);
        }
        if(subSignal.getFileList().isEmpty()){
            LOG.error("No signal file was added to the sub signal");
            return null;
        }
        if (subSignal.padGaps) { // it ends with its last file's samples, not with the gap the whole signal pads after them
            SignalFile last = subSignal.fileList.get(subSignal.fileList.size() - 1);
            // The tail is the shorter of raw and expected duration. With a raw duration of 50 s
            // and an expected duration of 60 s, the sub signal stops 50 s after the last file's
            // start.
            Duration tail = last.getDurationRaw().compareTo(last.getDurationExpected()) < 0 ? last.getDurationRaw() : last.getDurationExpected();
            subSignal.durationComposite = Duration.between(subSignal.fileList.get(0).getStartTime(), last.getStartTime()).plus(tail);
            subSignal.extentComposite.setEnd((long) ((subSignal.durationComposite.toSeconds() + subSignal.durationComposite.toNanosPart() * 1e-9)
                    * last.getFileFormat().getSampleRate()));
        }
        if(subSignal.getFileList().get(0).getStartTime() != null) {
            subSignal.setReferenceTime(subSignal.getFileList().get(0).getStartTime());
        }else{
            subSignal.setReferenceTime(Instant.EPOCH);
        }
        // The root path is copied from the source, not recomputed from the selected files.
        subSignal.setRootPath(sourceSignal.rootPath);
        return subSignal;
    }


    public void save(Path path) throws IOException {
        var gson = RavenGson.getGson();
        var json = gson.toJson(this);
        // The file is overwritten if it exists.
        try(var fileWriter = new FileWriter(path.toFile())) {
            fileWriter.write(json);
        } catch (IOException e) {
            LOG.error("Error writing SignalSource to {}.\n{}", path.toAbsolutePath(), e.getMessage());
            throw e;
        }
    }

    public static SignalSource load(Path path) throws IOException, JsonSyntaxException, JsonIOException {
        Gson gson = RavenGson.getGson();
        try(var fileReader = new FileReader(path.toFile())) {
            // Gson returns null when the file holds no JSON value, so callers must handle a null
            // result.
            SignalSource signalSource = gson.fromJson(fileReader, SignalSource.class);
            return signalSource;
        }catch (Exception e) {
            LOG.error("Error creating SignalSource from file {}.\n{}", path.toAbsolutePath(), e.getMessage());
            throw e;
        }
    }

    /**
     * turn on the gap padding
     */
    public void enablePadGaps(DateTimeParseTemplate dtpd) throws ParseException {
        this.padGaps = true;
        // padGaps is set before inference, so a ParseException leaves padding on with partially
        // inferred durations.
        inferExpectedDurations(dtpd);
    }

    /**
     * turn off the gap padding
     */
    public void disablePadGaps() {
        this.padGaps = false;
        resetExpectedDurations();
    }

    /**
     * @param dtpd The template to use for the conversion
     * Goes through all the files, attempts to apply the template to auto date, sets the start date/time for each of the
     * files.  Also sets the reference time based upon the first file's start date/time
     */
    public void setStartTimes(DateTimeParseTemplate dtpd) throws ParseException {
        // Every file's start time and zone are overwritten from its name, including EPOCH defaults
        // and times that addSignalFile set. A ParseException stops the loop with earlier files
        // already changed.
        for (int i = 0; i < fileList.size(); i++) {
            final ZonedDateTime fileDateTime = dtpd.parse(fileList.get(i).getFilePath().getFileName().toString());
            fileList.get(i).setStartTime(fileDateTime.toInstant());
            fileList.get(i).setZoneId(fileDateTime.getZone());
            //the first file also defines the reference time and zone of the signal
            if (i == 0) {
                if (fileList.get(0).getStartTime()!=null) {
                  setReferenceTime(fileList.get(0).getStartTime());
                } else {
                    setReferenceTime(Instant.EPOCH);
                }
                //Get zoneId and set ss zoneId
                final var tzTime =  fileList.get(0).getZoneId();
                if (tzTime != null) {
                    setZoneId(tzTime);
                }
            }
        }
    }

    /**
     * Makes sure the rootPath of a SignalSource points to an existing directory and if not, it calls the callback
     * to get a new directory.
     * @param signalSource SignalSource to fix if needed.
     * @param callback Callback to obtain new rootPath from the caller.
     * @return true if rootPath points to an existing directory, false if the callback returned null
     * @updated rootPath replaces old rootPath if supplied rootPath is valid
     */
    public static boolean validateRootPath(SignalSource signalSource, RootPathCallback callback) {
        Path rootPath = signalSource.getRootPath();
        File rootFile = (rootPath == null) ? null : rootPath.toFile();
        // The callback is asked again, with the last rejected path, until it returns an existing
        // directory or null.
        while (rootFile == null || !rootFile.isDirectory()) {
            rootPath = callback.getNewRootPath(rootPath);
            if (rootPath == null) {
                // User canceled or a fatal error occurred
                return false;
            }
            rootFile = rootPath.toFile();
        }

        if (!rootPath.equals(signalSource.getRootPath())) {
            // Found a new rootPath that exists, now move all the files in the SignalSource to the new rootPath
            if (signalSource.getRootPath() != null) {
                updateFilesWithRootPath(signalSource, signalSource.getRootPath(), rootPath);
            }
            // Set the new root path after the SignalFiles have been updated
            signalSource.setRootPath(rootPath);
        }
        return true;
    }

    /**
     * Update the SignalSource file paths so they live in the new rootPath, replacing the old rootPath components with the new ones.
     * @param signalSource Source to change
     * @param oldRootPathName Old root to find and replace
     * @param newRootPathName New root to set
     * @updated signalSource All files paths updated to new rootPath
     */
    private static void updateFilesWithRootPath(SignalSource signalSource, Path oldRootPathName, Path newRootPathName) {
        List<SignalFile> signalFileList = signalSource.getFileList();

        for (var signalFile : signalFileList) {
            Path tmpPath = signalFile.getFilePath();
            // Drops as many leading name elements as the old root has, then resolves the rest on
            // the new root. For example, old root /a/b (2 names) and file /a/b/c/d.wav give
            // c/d.wav, which becomes /x/c/d.wav under new root /x. Each file path must begin with
            // the old root and have more names than it, or subpath throws
            // IllegalArgumentException.
            signalFile.setFilePath(
                    newRootPathName.resolve(
                            tmpPath.subpath( oldRootPathName.getNameCount(), tmpPath.getNameCount())
                    )
            );
        }
    }

    /**
     * Given a signal source, some of whose constituent sourceFiles may no longer exist, return a new SignalSource
     * that is identical to the input SignalSource if those files still exist and excludes those SignalFiles whose
     * underlying paths no longer exist.
     * @return the sub signal of the existing files, or null if none exist
     */
    public static SignalSource getSignalSourceWithoutMissingFiles(SignalSource source) {
        ArrayList<SignalFile> sourceFileList = new ArrayList<>(source.getFileList());
        // Existence is checked on the paths as stored, so relative paths are resolved against the
        // working directory. The result is null when no file exists.
        ArrayList<Path> filteredPathList = (ArrayList<Path>) sourceFileList.stream()
                .map(SignalFile::getFilePath)
                .filter(p -> p.toFile().exists())
                .collect(Collectors.toList());
        return getSubSignalOfPaths(source, filteredPathList);
    }

    /**
     * Check that all the SignalFile paths within a SignalSource point to existing files.
     *
     * This method will terminate and return false as soon as the first missing file is encountered
     * (filesystem call { Path.toFile().exists() } is expensive)
     * @param signalSource Source to check.
     * @return false if any SignalFile in the SignalSource does not point to a location on the filesystem.
     */
    public static boolean validateAllFilesExist(SignalSource signalSource) {
        boolean missingFound = false;

        // Stops at the first missing file, so only that one is logged.
        for(SignalFile signalFile : signalSource.getFileList() ) {
            if (!signalFile.getFilePath().toFile().exists()) {
                LOG.error("File doesn't exist: {}", signalFile.getFilePath());
                missingFound = true;
                break;
            }
        }

        return !missingFound;
    }

    public boolean isPadGaps() {
        return this.padGaps;
    }

    public RavenAudioFileFormat getSignalFormat() {
        return this.signalFormat;
    }

    /**
     * The live list is returned. Changing it bypasses the format check and leaves durations and
     * extents stale.
     */
    public ArrayList<SignalFile> getFileList() {
        return this.fileList;
    }

    public Path getRootPath() {
        return this.rootPath;
    }

    public Duration getDurationComposite() {
        return this.durationComposite;
    }

    public Duration getDurationRaw() {
        return this.durationRaw;
    }

    public SimpleExtent getExtentRaw() {
        return this.extentRaw;
    }

    public SimpleExtent getExtentComposite() {
        return this.extentComposite;
    }

    public Instant getReferenceTime() {
        return this.referenceTime;
    }

    public ZoneId getZoneId() {
        return this.zoneId;
    }

    /**
     * Every mutable field takes part, so the hash changes as files are added or paths are
     * rewritten. Do not keep instances in hashed collections while changing them.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SignalSource)) return false;
        final SignalSource other = (SignalSource) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.isPadGaps() != other.isPadGaps()) return false;
        final Object this$signalFormat = this.getSignalFormat();
        final Object other$signalFormat = other.getSignalFormat();
        if (this$signalFormat == null ? other$signalFormat != null : !this$signalFormat.equals(other$signalFormat))
            return false;
        final Object this$fileList = this.getFileList();
        final Object other$fileList = other.getFileList();
        if (this$fileList == null ? other$fileList != null : !this$fileList.equals(other$fileList)) return false;
        final Object this$rootPath = this.getRootPath();
        final Object other$rootPath = other.getRootPath();
        if (this$rootPath == null ? other$rootPath != null : !this$rootPath.equals(other$rootPath)) return false;
        final Object this$durationComposite = this.getDurationComposite();
        final Object other$durationComposite = other.getDurationComposite();
        if (this$durationComposite == null ? other$durationComposite != null : !this$durationComposite.equals(other$durationComposite))
            return false;
        final Object this$durationRaw = this.getDurationRaw();
        final Object other$durationRaw = other.getDurationRaw();
        if (this$durationRaw == null ? other$durationRaw != null : !this$durationRaw.equals(other$durationRaw))
            return false;
        final Object this$extentRaw = this.getExtentRaw();
        final Object other$extentRaw = other.getExtentRaw();
        if (this$extentRaw == null ? other$extentRaw != null : !this$extentRaw.equals(other$extentRaw)) return false;
        final Object this$extentComposite = this.getExtentComposite();
        final Object other$extentComposite = other.getExtentComposite();
        if (this$extentComposite == null ? other$extentComposite != null : !this$extentComposite.equals(other$extentComposite))
            return false;
        final Object this$referenceTime = this.getReferenceTime();
        final Object other$referenceTime = other.getReferenceTime();
        if (this$referenceTime == null ? other$referenceTime != null : !this$referenceTime.equals(other$referenceTime))
            return false;
        final Object this$zoneId = this.getZoneId();
        final Object other$zoneId = other.getZoneId();
        if (this$zoneId == null ? other$zoneId != null : !this$zoneId.equals(other$zoneId)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SignalSource;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isPadGaps() ? 79 : 97);
        final Object $signalFormat = this.getSignalFormat();
        result = result * PRIME + ($signalFormat == null ? 43 : $signalFormat.hashCode());
        final Object $fileList = this.getFileList();
        result = result * PRIME + ($fileList == null ? 43 : $fileList.hashCode());
        final Object $rootPath = this.getRootPath();
        result = result * PRIME + ($rootPath == null ? 43 : $rootPath.hashCode());
        final Object $durationComposite = this.getDurationComposite();
        result = result * PRIME + ($durationComposite == null ? 43 : $durationComposite.hashCode());
        final Object $durationRaw = this.getDurationRaw();
        result = result * PRIME + ($durationRaw == null ? 43 : $durationRaw.hashCode());
        final Object $extentRaw = this.getExtentRaw();
        result = result * PRIME + ($extentRaw == null ? 43 : $extentRaw.hashCode());
        final Object $extentComposite = this.getExtentComposite();
        result = result * PRIME + ($extentComposite == null ? 43 : $extentComposite.hashCode());
        final Object $referenceTime = this.getReferenceTime();
        result = result * PRIME + ($referenceTime == null ? 43 : $referenceTime.hashCode());
        final Object $zoneId = this.getZoneId();
        result = result * PRIME + ($zoneId == null ? 43 : $zoneId.hashCode());
        return result;
    }

    private void setRootPath(Path rootPath) {
        this.rootPath = rootPath;
    }

    public void setReferenceTime(Instant referenceTime) {
        this.referenceTime = referenceTime;
    }

    public void setZoneId(ZoneId zoneId) {
        this.zoneId = zoneId;
    }

    @FunctionalInterface
    public interface RootPathCallback {
        Path getNewRootPath(Path originalRootPath);
    }
}
