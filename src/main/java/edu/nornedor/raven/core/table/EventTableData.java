package edu.nornedor.raven.core.table;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Path;

import javafx.collections.ObservableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON-format data container for saving a table to disk along with its signal data
 * or load a table from disk
 */

public class EventTableData implements Serializable {

    private static final Logger sLog = LoggerFactory.getLogger(EventTableData.class);

    /**
     * Associated saved file extension
     */
    public static final String EXT = ".raventable";

    /**
     * List of events from table to save
     */
    public ObservableList<EventTableEntry> eventList;

    /**
     * Signal to which these events refer
     */
    public SignalSource signal;

    /**
     * Saves table to file in json format
     * @param destination file previously designated by Editor Window and
     * EventTableController for overwriting
     * @throws IOException
     */
    public void saveToJSon(Path destination) throws IOException {

        // Using the custom gson for the entire table
        String jsonString = RavenGson.getGson().toJson(this);
        long time = System.currentTimeMillis();
        sLog.info("writing EventTableData to standard json");

        // Opening the writer truncates any existing file. The JSON is built beforehand, so a
        // serialization failure leaves the previous file untouched.
        try (FileWriter writer = new FileWriter(destination.toFile())) {
            writer.write(jsonString);
        }
        catch(IOException ex) {
            sLog.error("IO exception writing event table to Json file");
            // The original exception is kept as the cause, so callers find the real failure one
            // level down.
            throw new IOException(ex);
        }
    }

    /**
     * Rebuilds table and signal from Json file
     * @param sourceFile file that was previously used to save this table
     * @return imported eventTableData
     * @throws IOException
     */
    public static EventTableData loadFromJSon(File sourceFile) throws IOException {
        // FileReader and FileWriter both use the platform default charset, so files move between
        // machines only where those charsets agree.
        try (FileReader reader = new FileReader(sourceFile)) {
            // Gson returns null for an empty file instead of throwing, so callers must handle a
            // null result.
            var etd = RavenGson.getGson().fromJson(reader, EventTableData.class);
            return etd;
        }
        catch (IOException ex) {
            sLog.error("IO exception loading event table from Json file: "  + sourceFile);
            throw new IOException(ex);
        }
    }

}
