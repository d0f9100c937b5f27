package edu.nornedor.raven.core.view;

import com.google.gson.Gson;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.exception.DataVersionException;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains a model of the data, as well as information about the signal
 * source.
 *
 */
public class LTSAData implements Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(LTSAData.class);

    public static final String EXT = ".ravenltsa";

    /**
     * Represents the current data model, spectrogram data from this ltsa
     * stored as time frames X frequency bins, over the entire length of the file
     */
    private final float[][] data;
    public enum DataVersion { VERSION_1, VERSION_2 }

    /**
     * saveToBinary writes the version string first, so it appears within the opening bytes after
     * the stream header. A shorter file is simply searched as read.
     */
    public static void checkVersion(Path path, DataVersion version) throws IOException, DataVersionException {
        // the version marker is expected within the first 32 bytes
        try(FileInputStream in = new FileInputStream(path.toFile())) {
            byte[] buffer = in.readNBytes(32);
            String str = new String(buffer, StandardCharsets.UTF_8);
            if(!str.contains(version.toString())) {
                throw new DataVersionException("File is not " + version + " data, cannot migrate.");
            }
        }
    }

    public LTSAData(float[][] data, SignalSource signalSource){
        this.data = data;
        this.signal = signalSource;
    }

    private final SignalSource signal;

    public LtsaParams params;

    /**
     * Saves the {@link LTSAData#data}  to a binary file
     * This file is meant to be used by {@link LTSAData#loadFromBinary(Path)}
     * @param filePath path to save binary to
     * @throws IOException if data could not be written
     */
    @Deprecated
    public void saveToBinary(Path filePath) throws IOException {
        // At least one frame is required, since the log reads data[0].
        float[][] ltsaData1 = data;

        LOG.info("Writing ltsaData {}x{} to file {}", ltsaData1.length, ltsaData1[0].length, filePath.getFileName());

        Gson gson = RavenGson.getGson();
        String jsonSignal = gson.toJson(signal);
        String jsonParams = gson.toJson(params);
        try (ObjectOutputStream objectOutputStream =
                new ObjectOutputStream(new FileOutputStream(filePath.toString()))) {
            // The write order here must match the read order in loadFromBinary.
            objectOutputStream.writeObject(DataVersion.VERSION_1.toString());
            objectOutputStream.writeObject(jsonSignal);
            objectOutputStream.writeObject(jsonParams);
            objectOutputStream.writeObject(ltsaData1);
        } catch(IOException i) {
            throw new IOException(i);
        }
    }

    /**
     * Exports the data as a .csv file: a "Frames" line, a "Bins" line,
     * then one comma-separated row of values per frame.
     * @param csvPath the path to save a .csv file
     */
    @Deprecated
    public void saveToCSV(Path csvPath) throws IOException {
        // Empty data, or a first row with no bins, produces no file at all.
        if (this.data == null || this.data.length < 1 || this.data[0].length < 1) {
            LOG.error("Failed to export to CSV, empty data");
            return;
        }
        LOG.info("Writing ltsaData {}x{} to CSV file {}", this.data.length, this.data[0].length, csvPath.getFileName());
        int frameBins = this.data.length;
        int frequencyBins = this.data[0].length;
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(csvPath.toString())))) {
            pw.print("Frames," + frameBins);
            pw.println();
            pw.print("Bins," + frequencyBins);
            pw.println();
            for (int i = 0; i < this.data.length; i++) {
                for (int j = 0; j < this.data[i].length; j++) {
                    pw.print((this.data[i][j]));

                    if (j < this.data[i].length - 1) pw.print(",");// Print , except for final var
                }
                pw.println();
            }
        } catch(IOException i) {
            LOG.error("Failed to save to csv:{}", String.valueOf(i));
        }
    }

    public static LTSAData loadFromBinary(Path filePath) throws IOException, DataVersionException {
        checkVersion(filePath, DataVersion.VERSION_1);
        Gson gson = RavenGson.getGson();
        LOG.info("Reading LTSA data from {}", filePath.getFileName());
        try (ObjectInputStream objectInputStream =
                     new ObjectInputStream(new FileInputStream(filePath.toString()))) {
            // The filter is installed before the first readObject. Signal and params are stored as
            // JSON strings, so only strings and float arrays are needed.
            objectInputStream.setObjectInputFilter(LTSAData::filterBinaryContent);

            var version = (String) objectInputStream.readObject();
            if(Objects.requireNonNull(version).equals(DataVersion.VERSION_1.toString())) {
                var signalSourceJson = (String) objectInputStream.readObject();
                var jsonLtsaParamsData = (String)objectInputStream.readObject();
                float[][] fftArray = (float[][]) objectInputStream.readObject();
                var signalSource = gson.fromJson(signalSourceJson, SignalSource.class);
                LTSAData data = new LTSAData(fftArray, signalSource);
                var params = gson.fromJson(jsonLtsaParamsData, LtsaParams.class);
                data.params = params;
                // The bin count is taken from the loaded array width rather than the stored
                // params. This requires at least one frame.
                data.params.setBins(fftArray[0].length);
                return data;
            }
            else {
                throw new DataVersionException("Could not load data version " + version);
            }

        } catch (IOException | ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Accepts only the types written by {@link LTSAData#saveToBinary(Path)}.
     */
    private static ObjectInputFilter.Status filterBinaryContent(ObjectInputFilter.FilterInfo info) {
        Class<?> clazz = info.serialClass();
        // Checks without a class, such as depth or array length, are left undecided for other
        // filters to judge.
        if (clazz == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        if (clazz == String.class || clazz == float[][].class || clazz == float[].class) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

    public float[][] getData() {
        return data;
    }

    public SignalSource getSignal() {
        return signal;
    }

    public LtsaParams getParams() {
        return params;
    }

    public void setParams(LtsaParams params) {
        this.params = params;
    }
}
