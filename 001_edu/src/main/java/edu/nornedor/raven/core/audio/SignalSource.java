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
import java.util.stream.Collectors;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to define a logical, seamless sequence of
 * audio files for use by a {@link SignalReader}. The files must all have the
 * same format (sample rate, bit depth, encoding, etc.).
 * <p>
 * A {@code SignalSource} object is designed to determine the gaps between the
 * offset of the beginning of two adjacent files. 
 * <p>
 * A {@code SignalSource} will provide a {@code SignalReader}, which uses input
 * audio file streams together with the info in {@link SignalFile} objects 
 * to perform the required read-through across the sequence.
 * <p>
 * Two different methods will be used to determine the expected length of each
 * file and the gap (silence) between each file.
 *   <li> (Approach 1). Determine the file length and gaps/overlaps
 *        between files based on user-specified timestamp information.
 *   <li> (Approach 2). Determine the file length and gaps/overlaps
 *        between files based on the audio file duration(num samples/sample 
 *        rate).
 * 
 * If a SignalSource has only ONE file then approach 2 is the only possible
 * approach.  
 */
public class SignalSource implements Serializable {
    
    private static final Logger sLog = LoggerFactory.getLogger(SignalSource.class);
  
    public static final String EXT = ".ravensignal";
    
    //*************************************************************************
    // FIELDS
    //*************************************************************************
    
    private boolean padGaps;
    // we require that all files in a signal have the same format.
    private RavenAudioFileFormat signalFormat;
    protected final ArrayList<SignalFile> fileList = new ArrayList<>();
    private Path rootPath;
    
    private Duration durationComposite = Duration.ofSeconds(0);  // calc from file expected durations
    private Duration durationRaw = Duration.ofSeconds(0);;       // calc based on summing file durations without accounting gaps between files
    private final SimpleExtent extentRaw;     // in sample frames. Starts on ZERO.
    private final SimpleExtent extentComposite; // in sample frames. Starts on ZERO.

    private Instant referenceTime;
    
    // TODO: Once zoneId is determined from timestamp, set initial zoneId as null 
    private ZoneId zoneId = ZoneId.of("UTC").normalized();
    
    //*************************************************************************
    // CONSTRUCTOR
    //*************************************************************************
    
    public SignalSource(SimpleExtent selectedExtentComposite, boolean padGaps) {
        this.padGaps = padGaps;
        if (selectedExtentComposite != null) {
            extentComposite = selectedExtentComposite; 
        }
        else {
            extentComposite = new SimpleExtent(0, 0); 
        }
        
        extentRaw = new SimpleExtent(0, 0);
        referenceTime = Instant.EPOCH;
    }

    //*************************************************************************
    // METHODS 
    //*************************************************************************
    
    /**
     * A utility method that returns a {@code SignalSource} with a single 
     * {@link SignalFile} in its {@link SignalFile} list and {@code padGaps} 
     * disabled.
     *
     * @param audiofilePath the {@code audiofile's Path}.
     * @return a {@code SignalSource} with one {@code SignalFile} in its
     * {@code SignalFile} list and {@code padGaps} disabled.
     */
    public static SignalSource fromSingleFile(Path audiofilePath) 
            throws IOException, UnsupportedAudioFileTypeException, FileNotFoundException, FileIoException {
        RavenAudioFileFormat format = AudioFileUtils.getFileFormat(audiofilePath.toFile());
        SignalFile signalfile = new SignalFile(audiofilePath, format, null, format.getDuration());
        SignalSource signalSource = new SignalSource(null, false);
        signalSource.addSignalFile(signalfile);
        return signalSource;
    }
    
    /**
     * A utility method that returns a {@code SignalSource} with a single 
     * {@link SignalFile} in its {@link SignalFile} list and {@code padGaps} 
     * disabled. The {@code SignalFile}'s {@code StartTime} is parsed from the 
     * filename of the path using the {@code DateTimeParseTemplate}'s format 
     * specifier.
     *
     * @param audiofilePath the {@code audiofile's Path}.
     * @return a {@code SignalSource} with one {@code SignalFile} in its
     * {@code SignalFile} list and {@code padGaps} disabled.
     */
    public static SignalSource fromSingleFile(Path audiofilePath, DateTimeParseTemplate parseTemplate) 
            throws UnsupportedAudioFileTypeException, FileNotFoundException, FileIoException, ParseException {
        RavenAudioFileFormat format = AudioFileUtils.getFileFormat(audiofilePath.toFile());
        
        ZonedDateTime zdt = parseTemplate.parse(audiofilePath.getFileName().toString());

        SignalFile signalfile = new SignalFile(audiofilePath, format, zdt.toInstant(), format.getDuration());
        SignalSource signalSource = new SignalSource(null, false);
        signalSource.addSignalFile(signalfile);
        return signalSource;
    }

    /**
     * Add a clip specifier to the list.
     * @param s the SignalFile to add
     */
    public void addSignalFile(SignalFile s) {
        if (this.signalFormat == null) {
            this.signalFormat = s.getFileFormat();
        }
        if (checkFormat(s)) {

            //determine the reference time
            if (fileList.size() == 0) {
                Instant earliestStartTime = s.getStartTime();
                
                if (earliestStartTime != null)
                    referenceTime = earliestStartTime;
                else
                    referenceTime = Instant.EPOCH;
            }
            
            fileList.add(s);
            extentRaw.setEnd(extentRaw.getEnd() + s.getFileFormat().getSampleLength());
            durationRaw = durationRaw.plus(s.getDurationRaw());
            
            // what happens if padGaps is false?? then it doesn't matter what 
            // the expected duaration of the file is.
            if (padGaps) {
            // this is correct if each progressive file starts after any previous file
                durationComposite = Duration.between(fileList.get(0).getStartTime(), 
                                                     s.getStartTime()).plus(s.getDurationExpected());
                //TODO: Double check this
            } else {
                durationComposite = durationRaw;
            }
            
            double totalDurationSec = (durationComposite.toSeconds() + durationComposite.toNanosPart()*10E-10);
            long totalSamples = (long) (totalDurationSec * s.getFileFormat().getSampleRate());

            extentComposite.setEnd(totalSamples);
            sLog.info("adding file, composite duration is " + durationComposite);
        } else {
            throw new IllegalArgumentException("Audio format does not match signal.");
        }
    }
    
    /**
     * The {@code parseTemplate} is used to parse the filenames and determine 
     * the expected duration of the files in the {@code SignalSource}'s 
     * fileList. This is only useful if {@code padGaps=true}. 
     * 
     * @param parseTemplate the {@code parseTemplate} to use to parse the filenames
     */
    private void inferExpectedDurations(DateTimeParseTemplate parseTemplate) 
            throws ParseException {
        
        durationComposite = Duration.ofSeconds(0);
        extentComposite.setEnd(0);
        extentComposite.setStart(0);
        
        if (fileList.size()==1) {
            fileList.get(0).setDurationExpected(fileList.get(0).getDurationRaw());
            durationComposite = fileList.get(0).getDurationExpected();  
            extentComposite.setEnd(fileList.get(0).getSamplesExpected());
        }
        else {
            for (int i=0; i<fileList.size()-1; i++) {
                 // Set the duration of the audiofile
                 Duration durationPath = 
                 Duration.between(
                       parseTemplate.parse(fileList.get(i)
                                                   .getFilePath()
                                                   .getFileName()
                                                   .toString()),
                       parseTemplate.parse(fileList.get(i+1)
                                                   .getFilePath()
                                                   .getFileName()
                                                   .toString())
                 );

                 fileList.get(i).setDurationExpected(durationPath);
                 durationComposite = durationComposite.plus(fileList.get(i).getDurationExpected());
                 extentComposite.setEnd(extentComposite.getEnd() + fileList.get(i).getSamplesExpected());
            } 

            // Handle the last one
            durationComposite = durationComposite.plus(fileList.get(fileList.size()-1).getDurationRaw());
            extentComposite.setEnd(extentComposite.getEnd() + fileList.get(fileList.size()-1).getSamplesExpected());
        }

    } 

    private void resetExpectedDurations() {
        durationComposite = Duration.ofSeconds(0);
        for (SignalFile file : fileList) {
            file.setDurationExpected(file.getDurationRaw());
            durationComposite = durationComposite.plus(file.getDurationExpected());
        }
        extentComposite.setStart(0);
        extentComposite.setEnd(extentRaw.getEnd());
    }
    
    private boolean checkFormat(SignalFile s) {
        RavenAudioFileFormat f = s.getFileFormat();
        return (signalFormat.matches(f));
    }

    public ArrayList<SignalFile> getFileList() {
        return fileList;
    }
    
    @Override
    public String toString() {
        sLog.info("Composite Duration: {}h {}m {}.{}s", 
            durationComposite.toHoursPart(),
            durationComposite.toMinutesPart(),
            durationComposite.toSecondsPart(),
            durationComposite.toMillisPart());
        sLog.info("Raw Duration: {}h {}m {}.{}s",
            durationRaw.toHoursPart(),
            durationRaw.toMinutesPart(),
            durationRaw.toSecondsPart(),
            durationRaw.toMillisPart());
        return "SignalInfo " + fileList.size() + " files, " + extentRaw.getSpan() + " samples, " + (extentRaw.getSpan()/signalFormat.getSampleRate()) + " sec " + " - " + durationComposite + " expected";
    }

    /**
     * Determines the deepest directory that contains every file in the
     * fileList, starting from the parent of the first file and moving up one
     * level at a time. The result is stored as the {@code rootPath}.
     * 
     * @return the common root {@code Path} of all files
     */
   
    public Path getCommonRootPath() {
        
        //start with the first file in the list
        //and assume that its parent is the correct root
        Path currentRootPath = fileList.get(0).getFilePath().getParent();
        if (currentRootPath == null) { // no parent folder, e.g. a relative path of a file name alone
            rootPath = null;
            return null;
        }
        boolean pathTrimmed;
        
        while (true) {
            pathTrimmed = false;
            start: for (SignalFile signalFile : fileList) {    
                if (!signalFile.getFilePath().startsWith(currentRootPath)) {
                    //we want to trim this rootPath and try again in the loop
                    pathTrimmed = true;
                    sLog.info("file " + signalFile.getFilePath().toAbsolutePath() + " does not start with " + currentRootPath.toAbsolutePath());
                    break start;
                }
            }
            //if we get through all of the files, SUCCESS - trimming is done
            if (!pathTrimmed) {
                sLog.info("no trimming.");
                sLog.info("root is " + currentRootPath.toAbsolutePath());
                
                rootPath = currentRootPath;
                return rootPath;
            }
            else {
                currentRootPath = currentRootPath.getParent();
                if (currentRootPath == null) { // no common root, e.g. files on different drives
                    rootPath = null;
                    return null;
                }
                sLog.info("new root path is " + currentRootPath.toAbsolutePath());
            }
        }
    }

    public Path getPathForFile(SignalFile file) {
        return this.rootPath.resolve(file.getFilePath());
    }
    
    public Path getPathForFile(int n) {
        return getPathForFile(fileList.get(n));
    }
    
    /**
     * Set the root path for all of the files in the signal and make each file
     * path relative to it.
     * @param rootPath the new root path
     */
    public void relativizeFilePaths(Path rootPath) {
        this.rootPath = rootPath;
        for (SignalFile f : fileList) {
            f.setFilePath(this.rootPath.relativize(f.getFilePath()));
        }
    }
    
    public SignalReader getReader() throws UnsupportedAudioFileException {
        return new SignalReaderImpl(this, padGaps);
    }

    public static SignalSource getSubSignalOfTime(SignalSource parentSignalSource, Instant startTime, Instant endTime) {
        ArrayList<SignalFile> fileList = parentSignalSource.getFileList();
        ArrayList<SignalFile> subSignalFileList = new ArrayList<>();
        sLog.info("padGaps: " + parentSignalSource.isPadGaps());
        SignalSource subSignalSource = new SignalSource(null, parentSignalSource.isPadGaps());
        
        for(SignalFile signalFile: fileList){
            Instant fileStart = signalFile.getStartTime();
            Instant fileEnd = fileStart.plus(signalFile.getDurationRaw());
            
            if ((startTime.compareTo(fileStart) >= 0 && startTime.compareTo(fileEnd) <= 0) ||
                (endTime.compareTo(fileStart) >= 0 && endTime.compareTo(fileEnd) <= 0) ||
                (startTime.compareTo(fileStart) <= 0 && endTime.compareTo(fileEnd) >= 0)) {
                sLog.info("adding signal file to subSignalFileList : " + signalFile.getStartTime().toString());
                subSignalFileList.add(signalFile);
            }
        }

        return getSubSignal(parentSignalSource, subSignalFileList);
    }

    public static SignalSource getSubSignalOfPaths(SignalSource parentSignalSource, ArrayList<Path> filePaths) {
        ArrayList<SignalFile> fileList = parentSignalSource.getFileList();
        ArrayList<SignalFile> subSignalFileList = new ArrayList<>();
        sLog.info("padGaps: " + parentSignalSource.isPadGaps());
        SignalSource subSignalSource = new SignalSource(null, parentSignalSource.isPadGaps());
        
        for(SignalFile signalFile: fileList){
            if (filePaths.contains(signalFile.getFilePath())) {
                sLog.info("adding signal file to subSignalFileList : " + signalFile.getStartTime().toString());
                subSignalFileList.add(signalFile);
            }
        }

        return getSubSignal(parentSignalSource, subSignalFileList);
    }

    public static SignalSource getSubSignal(SignalSource parentSignalSource, ArrayList<SignalFile> subSignalFileList) {
        if(parentSignalSource == null) {
            return null;
        }

        sLog.info("padGaps: " + parentSignalSource.isPadGaps());
        SignalSource subSignalSource = new SignalSource(null, parentSignalSource.isPadGaps());

        for(SignalFile signalFile: subSignalFileList) {
            sLog.info("adding signal file to subSignal : " + signalFile.getStartTime().toString());
            subSignalSource.addSignalFile(signalFile);
        }

        if (subSignalSource.getFileList().isEmpty()) {
            sLog.error("No signal file was added to the sub signal");
            return null;
        }

        // sort out reference time
        subSignalSource.setReferenceTime(subSignalSource.getFileList().get(0).getStartTime());

        return subSignalSource;
    }

    public void save(Path filePath) throws IOException {
        Gson gson = RavenGson.getGson();
        String json = gson.toJson(this);
        try (FileWriter writer = new FileWriter(filePath.toFile())) {
            writer.write(json);
        }
        catch (IOException ex) {
            sLog.error("Error writing SignalSource to {}.\n{}", 
                   filePath.toAbsolutePath(), ex.getMessage());
            throw ex;
        }
    }

    public static SignalSource load(Path filePath) throws IOException, 
                                                    JsonSyntaxException, 
                                                    JsonIOException {
        Gson gson = RavenGson.getGson();
        SignalSource s;
        try (FileReader reader = new FileReader(filePath.toFile())) {
            s = gson.fromJson(reader, SignalSource.class);
        }
        catch (Exception ex) {
            sLog.error("Error creating SignalSource from file {}.\n{}", 
                   filePath.toAbsolutePath(), ex.getMessage());
            throw ex;
        }
        return s;
    }

    public void enablePadGaps(DateTimeParseTemplate parseTemplate) throws ParseException {
        padGaps = true; 
        inferExpectedDurations(parseTemplate);
    }

    public void disablePadGaps() {
        padGaps = false;
        resetExpectedDurations();
    }

    public void setStartTimes(DateTimeParseTemplate parseTemplate) throws ParseException {

        for (int i=0; i<fileList.size(); i++) {
             // Set the start time of the audiofile
             ZonedDateTime zdt = parseTemplate.parse(fileList.get(i)
                                                         .getFilePath()
                                                         .getFileName()
                                                         .toString());

             fileList.get(i).setStartTime(zdt.toInstant());
             fileList.get(i).setZoneId(zdt.getZone());
             
             // Set this signalSource's referenceTime to the start time of the 
             // first file in its fileList:
             if (i == 0) {
                 setReferenceTime(fileList.get(0).getStartTime());
                
                 ZoneId zid = fileList.get(0).getZoneId();
                 if (zid != null) {
                     setZoneId(zid);
                 }
             }
        } 
    }

        
    @FunctionalInterface
    public static interface RootPathCallback {
        
        Path getNewRootPath(Path currentRoot);
    }
    
    public static boolean validateRootPath(SignalSource ss, RootPathCallback callback) {
        Path rootPath = ss.getRootPath();
        File f = ( rootPath == null ? null : rootPath.toFile());

        while (f == null || !f.isDirectory()) {
            // Ask the callback for a new root path, or null.
            rootPath = callback.getNewRootPath(rootPath);
            if (rootPath == null) {
                return false;
            }
           
            f = rootPath.toFile();
        }
        if (!rootPath.equals(ss.getRootPath())) {
            updateFilesWithRootPath(ss,ss.getRootPath(), rootPath);
            ss.setRootPath(rootPath);
        }

        return true;
    }
    
    
    /**
     *  removes the "oldPath" root from any file paths in fileList and adds the
     *  "newPath" root.
    */ 
     private static void updateFilesWithRootPath(SignalSource ss, Path oldPath, Path newPath) {
        // add new root 
        for (SignalFile sf : ss.getFileList()) {
            Path p = sf.getFilePath();
            if (oldPath != null && p.startsWith(oldPath)) { // meaning the old root path is good, so remove it
                p = oldPath.relativize(p);
            }
            // now set root as new root path
            p = newPath.resolve(p);
            sf.setFilePath(p);
        }
    }
     
    /**
     * For every file in signalSource{@code SignalSource}'s fileList, map the 
     * SignalFile's {@code Path}, then filter so that only SignalFiles' {@code Paths} 
     * that exist are collected to a list, then pass that list and the 
     * sourceSignal to the {@code getSubSignalOfPaths} method to get a 
     * signalSource without missing files. 
     * 
     * 
     * <p> After a signalSource has been loaded, unless the entire Signal was 
     * loaded, it is best to check for potential missing files before performing 
     * operations on the signalSource
     * 
     * @param sourceSignal - the signalSource that contains possibly missing files
     * @return a signal source without any missing files, null otherwise
     */
    public static SignalSource getSignalSourceWithoutMissingFiles(SignalSource sourceSignal) {
        ArrayList<SignalFile> sfArrayList = new ArrayList<>(sourceSignal.getFileList());

        // collect existent paths
        List<Path> existentPathsList = sfArrayList.stream()
                .filter(sf -> (sourceSignal.getRootPath() == null ? sf.getFilePath()
                        : sourceSignal.getPathForFile(sf)).toFile().exists())
                .map(SignalFile::getFilePath).collect(Collectors.toList());

        return getSubSignalOfPaths(sourceSignal, (ArrayList<Path>) existentPathsList);
    }
    
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SignalSource)) return false;
        final SignalSource other = (SignalSource) o;
        if (!other.canEqual((Object) this)) return false;
        if (this.isPadGaps() != other.isPadGaps()) return false;
        final Object this$signalFormat = this.getSignalFormat();
        final Object other$signalFormat = other.getSignalFormat();
        if (this$signalFormat == null ? other$signalFormat != null : !this$signalFormat.equals(other$signalFormat)) return false;
        final Object this$fileList = this.getFileList();
        final Object other$fileList = other.getFileList();
        if (this$fileList == null ? other$fileList != null : !this$fileList.equals(other$fileList)) return false;
        final Object this$rootPath = this.getRootPath();
        final Object other$rootPath = other.getRootPath();
        if (this$rootPath == null ? other$rootPath != null : !this$rootPath.equals(other$rootPath)) return false;
        final Object this$durationComposite = this.getDurationComposite();
        final Object other$durationComposite = other.getDurationComposite();
        if (this$durationComposite == null ? other$durationComposite != null : !this$durationComposite.equals(other$durationComposite)) return false;
        final Object this$durationRaw = this.getDurationRaw();
        final Object other$durationRaw = other.getDurationRaw();
        if (this$durationRaw == null ? other$durationRaw != null : !this$durationRaw.equals(other$durationRaw)) return false;
        final Object this$extentRaw = this.getExtentRaw();
        final Object other$extentRaw = other.getExtentRaw();
        if (this$extentRaw == null ? other$extentRaw != null : !this$extentRaw.equals(other$extentRaw)) return false;
        final Object this$extentComposite = this.getExtentComposite();
        final Object other$extentComposite = other.getExtentComposite();
        if (this$extentComposite == null ? other$extentComposite != null : !this$extentComposite.equals(other$extentComposite)) return false;
        final Object this$referenceTime = this.getReferenceTime();
        final Object other$referenceTime = other.getReferenceTime();
        if (this$referenceTime == null ? other$referenceTime != null : !this$referenceTime.equals(other$referenceTime)) return false;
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

    public boolean isPadGaps() {
        return this.padGaps;
    }

    public RavenAudioFileFormat getSignalFormat() {
        return this.signalFormat;
    }

    public Path getRootPath() {
        return this.rootPath;
    }

    private void setRootPath(final Path rootPath) {
        this.rootPath = rootPath;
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

    public void setReferenceTime(final Instant referenceTime) {
        this.referenceTime = referenceTime;
    }

    public ZoneId getZoneId() {
        return this.zoneId;
    }

    public void setZoneId(final ZoneId zoneId) {
        this.zoneId = zoneId;
    }
   
}
