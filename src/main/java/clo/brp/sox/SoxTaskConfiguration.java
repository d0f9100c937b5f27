package clo.brp.sox;

import clo.brp.sox.data.FormatPanelDataModel;
import clo.brp.sox.data.OptionsPanelDataModel;
import clo.brp.sox.data.RavenCompassDataModel;
import clo.brp.sox.data.RenamePanelDataModel;

import edu.nornedor.raven.core.audio.sox.SoxDeployment;

import ie.corballis.sox.AudioFileFormat;
import ie.corballis.sox.SoXEffect;
import ie.corballis.sox.Sox;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.temporal.Temporal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A record that specifies how to do conversion on a particular file
 */
public class SoxTaskConfiguration {
    private final Path inputPath;
    private final Path outputPath;
    private final OptionsPanelDataModel options;
    private final RenamePanelDataModel rename;
    private final FormatPanelDataModel formats;

    /**
     * Create a new job
     * @param inputPath root folder of the input files
     * @param outputPath root folder of the output files
     * @param config settings of the conversion
     */
    public SoxTaskConfiguration(Path inputPath, Path outputPath, RavenCompassDataModel config) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.formats = config.getFormatModel();
        this.options = config.getOptionsModel();
        this.rename = config.getRenameModel();
    }

    public Extension getInputExtension() {
        return formats.getInputFormat();
    }

    public Path getInputPath() {
        return inputPath;
    }

    public Extension getOutputExtension() {
        return formats.getOutputFormat();
    }

    public Path getOutputPath() {
        return outputPath;
    }

    public OptionsPanelDataModel getOptions() {
        return options;
    }

    public RenamePanelDataModel getRename() {
        return rename;
    }

    public FormatPanelDataModel getFormats() {
        return formats;
    }

    private static final Logger sLog = LoggerFactory.getLogger(SoxTaskConfiguration.class);

    /**
     * Get a sox object for this input file of the current configuration
     * @param inputFile file to convert
     * @param channels number of channels of the input file
     * @param currentChannel channel to extract when splitting channels
     * @param result collects the output files
     * @return configured sox command
     * @throws Exception if the output folders cannot be created or source and destination are the same
     */
    public Sox getSoxForFile(Path inputFile, int channels, int currentChannel, ConversionResult result) throws Exception {

        Path outputFile = null;
        Path inputParentFolder = inputFile.getParent();
        Path outputParentFolder = getOutputPath();
        String filenameWithExtension = inputFile.getFileName().toString();
        // The file name must contain a dot, or lastIndexOf gives -1 and substring throws; only the
        // last extension is cut, so "a.b.wav" gives "a.b".
        String filenameWithoutExtension = filenameWithExtension.substring(0, filenameWithExtension.lastIndexOf("."));
        String newFilenameWithoutExtension = filenameWithoutExtension;

        // create any preserve folders
        if (options.isPreserveFolders()) {
            // The parent's names past the input root's count form the subfolder to rebuild, e.g.
            // root /in (1 name) and parent /in/x/y (3) give subpath(1, 3) = x/y. This assumes the
            // file lies under the input root, written in the same form.
            int sourceDirStartIndex = getInputPath().getNameCount(), sourceDirEndIndex = inputParentFolder.getNameCount();
            if (sourceDirStartIndex == sourceDirEndIndex) {
                // file in root source directory
                outputParentFolder = getOutputPath();
            } else {
                // file in subdirectory
                Path relativePath = inputParentFolder.subpath(sourceDirStartIndex, sourceDirEndIndex);
                outputParentFolder = getOutputPath().resolve(relativePath);
            }
            // Succeeds when the folder already exists.
            Files.createDirectories(outputParentFolder);
        }

        if (rename.isRename()) {
            // Date folders nest under whatever folder was chosen above. The date is read from the
            // original name, before any rename.
            if (rename.isBrpFormat() && rename.isCreateFolders()) {
                Temporal dateTimeObject = rename.getDateTime(filenameWithoutExtension);
                Path relativePath = rename.getRelativeOutputPath(formats.getOutputFormat(), dateTimeObject);
                outputParentFolder = outputParentFolder.resolve(relativePath);
                Files.createDirectories(outputParentFolder);
            }
            newFilenameWithoutExtension = rename.getFilename(filenameWithoutExtension);
        }

        // adjust the output name for channel splitting
        if (options.isSplitChannels() && channels > 1) {
            // Appended after renaming so the suffix always survives; channel 3 gives "_CH03".
            newFilenameWithoutExtension = newFilenameWithoutExtension + String.format("_CH%02d", currentChannel);
        }

        // create the final output file path
        outputFile =
                outputParentFolder.resolve(newFilenameWithoutExtension + formats.getOutputFormat().getDotExtension());

        // check if the output file path is the same as the input file path
        if (inputFile.equals(outputFile)) {
            // Path.equals compares path text without touching the disk, so a relative and an
            // absolute path to one file do not match here.
            sLog.error("Source and destination file are the same. Skipping " + inputFile);
            outputFile = null;
            // Throwing ends this file before it is added to the result.
            throw new IOException("Source and destination file are the same.");
        }

        Sox sox = new Sox(SoxDeployment.getInstance().getSoxPath());
        // Input goes first. The comment, bit depth, compression and file type added next come
        // before the output file, so sox applies them to the output.
        sox.inputFile(inputFile.toAbsolutePath().toString());

        //Write a blank comment to the output file
        // Windows requires a different sox comment syntax.
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            sox.argument("\"--comment\"");
            sox.argument("\"\"");
        } else {
            sox.argument("--comment");
            sox.argument("");
        }


        // if changing bitrate, add the -b argument
        if (getOptions().isChangeBits()) {
            sox.bits(getOptions().getBits());
        }

        // add flac compression argument if needed
        if (getOutputExtension().equals(Extension.FLAC)) {
            // The level is glued to the flag, e.g. 8 gives "-C8".
            sox.argument("-C" + getOptions().getFlacCompression());
        }

        // add wav pcm kind if needed
        if (getOutputExtension().equals(Extension.WAV) && getOptions().isWavpcm())
            sox.fileType(AudioFileFormat.WAVPCM);

        // finally, add the output file
        sox.outputFile(outputFile.toAbsolutePath().toString());

        // Recorded when the command is built, before sox has run.
        result.getOutputFiles().add(outputFile);

        // add the rest of the parameters/effects
        if (getOptions().isChangeSampleRate()) {
            String quality = getOptions().getQuality();
            // Only these two exact strings add a rate effect; any other quality, including the
            // default "", leaves the rate unchanged even with change sample rate on.
            if (quality.equals("Very High")) {
                sox.effect(SoXEffect.RATE, "-v", getOptions().getSampleRate());
            } else if (quality.equals("High")) {
                sox.effect(SoXEffect.RATE, "-h", getOptions().getSampleRate());
            }
        }
        // Must stay the same test as the "_CH" suffix above, or names and channel content stop
        // matching.
        if (getOptions().isSplitChannels() && channels > 1) {
            // sox numbers channels from 1, so currentChannel must lie in 1..channels.
            sox.effect(SoXEffect.REMIX, Integer.toString(currentChannel));
        }

        if (getOptions().isChangeGain()) {
            sox.effect(SoXEffect.GAIN, getOptions().getGainValue());
        }

        return sox;
    }
}
