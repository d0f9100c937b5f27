/*
 * Holds a computed LTSA as a frames-by-bins float matrix, together with its signal source and
 * parameters, and moves it to and from disk. saveToBinary writes a Java object stream of four
 * entries in a fixed order: the version name, the signal as JSON, the parameters as JSON, then the
 * matrix. loadFromBinary reads them back in that same order and rebuilds the object. It reads
 * through a filter that admits only strings and float arrays. saveToCSV writes a plain-text export
 * of the matrix that nothing here reads back.
 */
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
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LTSAData implements Serializable {
    private static final Logger sLog = LoggerFactory.getLogger(LTSAData.class);
    public static final String EXT = ".ravenltsa";
    /**
     * The first index is the frame (time) and the second is the frequency bin; both writers take
     * the column count from row 0.
     */
    private final float[][] data;
    private final SignalSource signal;
    /**
     * Stays null until setParams is called; the public field and setParams both write it.
     */
    public LtsaParams params;
    public LTSAData(float[][] data, SignalSource signal) {
        this.data = data;
        this.signal = signal;
    }

    public void saveToBinary(Path file) throws IOException {
        // Expects at least one frame, because the log call reads d[0].
        float[][] d = data;
        sLog.info("Writing ltsaData {}x{} to file {}", d.length, d[0].length, file.getFileName());
        Gson gson = RavenGson.getGson();
        // Signal and parameters go in as JSON strings, so the stream itself carries only String
        // and float array types, which the load filter requires.
        String jSignal = gson.toJson(signal);
        String jParams = gson.toJson(params);
        try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file.toString()))) {
            // The enum constant's name is the version tag that loadFromBinary checks first.
            outputStream.writeObject(DataVersion.VERSION_1.toString());
            outputStream.writeObject(jSignal);
            outputStream.writeObject(jParams);
            outputStream.writeObject(d);
        } catch (IOException e) {
            throw new IOException(e);
        }
    }

    /**
     * Exports to CSV: a 'Frames,n' line and a 'Bins,n' line, followed by
     * one comma-separated row of bin values per frame.
     */
    public void saveToCSV(Path file) throws IOException {
        // When there is no frame or the first frame has no bins, nothing is written and no
        // exception reaches the caller.
        if (data == null || data.length < 1 || data[0].length < 1) {
            sLog.error("Failed to export to CSV, empty data");
            return;
        }
        sLog.info("Writing ltsaData {}x{} to CSV file {}", data.length, data[0].length, file.getFileName());
        int numFrames = data.length;
        // The bin count comes from the first row only, while each row below is printed with its
        // own length. For 2 frames of 3 bins the file holds "Frames,2", "Bins,3" and then two
        // lines of three values.
        int numBins = data[0].length;

        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(file.toString())))) {
            //Write frame and bin count as headers
            String headerFrame = "Frames," + numFrames;
            writer.print(headerFrame);
            writer.println();
            String headerBin = "Bins," + numBins;
            writer.print(headerBin);
            writer.println();

            //Write data rows, data from float[][] array,
            for (int i = 0; i < data.length; i ++) {
                for (int j = 0; j < data[i].length; j++) {
                    writer.print(data[i][j]);
                    if (j < data[i].length -1) {
                        writer.print(",");
                    }
                }
                writer.println();
            }
        } catch (IOException e) {
            // Write failures are logged here instead of propagating, so the caller sees a normal
            // return.
            sLog.error("Failed to save to csv:" + e);
        }
    }

    public static LTSAData loadFromBinary(Path file) throws IOException, DataVersionException {
        Gson gson = RavenGson.getGson();
        sLog.info("Reading LTSA data from {}", file.getFileName());
        try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file.toString()))) {
            // Set before the first readObject, so every object in the stream passes through the
            // filter.
            inputStream.setObjectInputFilter(LTSAData::filterStoredClasses);
            String version = (String) inputStream.readObject();
            // A null version raises a NullPointerException, which the catch below does not turn
            // into an IOException.
            if (!Objects.requireNonNull(version).equals(DataVersion.VERSION_1.toString())) {
                throw new DataVersionException("Could not load data version " + version);
            }
            // Reads must follow the write order of saveToBinary; an entry of the wrong type fails
            // at its cast with a ClassCastException.
            String jSignal = (String) inputStream.readObject();
            String jParams = (String) inputStream.readObject();
            float[][] data = (float[][]) inputStream.readObject();
            SignalSource signal = gson.fromJson(jSignal, SignalSource.class);
            LTSAData ltsaData = new LTSAData(data, signal);
            ltsaData.setParams(gson.fromJson(jParams, LtsaParams.class));
            return ltsaData;
        } catch (IOException | ClassNotFoundException e) {
            // Read errors, including classes the filter rejects, and ClassNotFoundException all
            // reach the caller as an IOException.
            throw new IOException(e);
        }
    }

    private static ObjectInputFilter.Status filterStoredClasses(ObjectInputFilter.FilterInfo info) {
        Class<?> c = info.serialClass();
        // Filter calls that carry no class, such as depth or array-length checks, are left
        // undecided rather than rejected.
        if (c == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }
        // Only String and the two float array types are allowed; any other class, including the
        // JSON model types, is rejected.
        return (c == String.class || c == float[][].class || c == float[].class)
                ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    }

    private enum DataVersion {
        VERSION_1,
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

    public void setParams(LtsaParams ltsaParams) {
        this.params = ltsaParams;
    }
}
