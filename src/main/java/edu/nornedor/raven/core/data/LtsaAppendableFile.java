package edu.nornedor.raven.core.data;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.json.RavenGson;
import edu.nornedor.raven.core.view.LTSAData;
import edu.nornedor.raven.core.view.LtsaParams;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A binary file consisting of a json header for a {@link SignalSource} and an {@link LtsaParams} behind which
 * data can be appended
 */
public class LtsaAppendableFile {

    /**
     * The signal from which this file derives
     */
    private final SignalSource signal;

    /**
     * The params used to generate this file
     */
    public final LtsaParams params;

    /**
     * The file that data will be appended to
     */
    private final Path file;

    /**
     * File channel used to write to
     */
    private FileChannel fc;
    
    /**
     * Byte offset where frame data begins. It is set only by writeHeader.
     */
    private long headerSize;

    public LtsaAppendableFile(SignalSource signal, LtsaParams params, Path file) throws IOException {
        this.signal = signal;
        this.params = params;
        this.file = file;
        create();
    }

    /**
     * Creates this using the file object specified upon instantiation
     */
    private void create() throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        System.out.println("writing to file " + file.toAbsolutePath());
        // Any existing file is replaced, so every instance starts from a fresh header.
        Files.deleteIfExists(file);
        fc = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        writeHeader();
        // The header is flushed to disk before closing, so later appends land after it.
        fc.force(true);
        // Close the fc; appending opens a new channel each time.
        fc.close();
    }

    private void writeHeader() throws IOException, JsonIOException {
        final Gson gson = RavenGson.getGson(); // json library
        final String gsonSignal = gson.toJson(signal);
        final String gsonParams = gson.toJson(params);
        final long gsonSignalLength = gsonSignal.getBytes(StandardCharsets.UTF_8).length;
        final long gsonParamsLength = gsonParams.getBytes(StandardCharsets.UTF_8).length;

        // Layout: version name bytes, 8-byte signal JSON length, signal JSON, 8-byte params
        // length, params JSON, 8-byte maxFrames, then frames. Lengths are UTF-8 byte counts, not
        // character counts, and longs are big-endian.
        fc.write(ByteBuffer.wrap(LTSAData.DataVersion.VERSION_2.name().getBytes(StandardCharsets.UTF_8)));
        headerSize = LTSAData.DataVersion.VERSION_2.name().getBytes(StandardCharsets.UTF_8).length;
        // Write length of JSON-encoded signal
        fc.write(ByteBuffer.allocate(Long.BYTES).putLong(gsonSignalLength).rewind());
        // Write JSON-encoded signal
        fc.write(ByteBuffer.wrap(gsonSignal.getBytes(StandardCharsets.UTF_8)));
        headerSize += Long.BYTES;
        headerSize += gsonSignalLength;

        // Write length of JSON-encoded params
        fc.write(ByteBuffer.allocate(Long.BYTES).putLong(gsonParamsLength).rewind());
        // Write JSON-encoded params
        fc.write(ByteBuffer.wrap(gsonParams.getBytes(StandardCharsets.UTF_8)));
        
        
        headerSize += Long.BYTES;
        headerSize += gsonParamsLength;

        // Both divisions truncate. For example, a span of 10000 with window 512 gives 19, and 19 /
        // 4 averages gives 4. When gaps are padded, the composite extent is used instead of the
        // raw one.
        long maxFrames = (int) (
            (double) (int) ((double) (signal.isPadGaps() ?
                signal.getExtentComposite().getSpan() :
                signal.getExtentRaw().getSpan()) / params.getWindowSize())
                / params.getNumAverages());

        fc.write(ByteBuffer.allocate(Long.BYTES).putLong(maxFrames).rewind());
        headerSize += Long.BYTES;
    }

    /**
     * Each call opens its own append channel and returns the number of floats written. Floats are
     * big-endian, like the header.
     */
    public int addFrame(float[] data) throws IOException {
        int written = 0;
        try(FileChannel fc2 = FileChannel.open(file, StandardOpenOption.APPEND)) {
            ByteBuffer bb = ByteBuffer.allocate(data.length * Float.BYTES);
            for (float x: data) {
                bb.putFloat(x);
            }
            bb.rewind();

            written = fc2.write(bb);
        }
        return written / Float.BYTES;
    }

    public long addAllFrames(float[][] data) throws IOException {
        long written = 0;
        try(FileChannel fc2 = FileChannel.open(file, StandardOpenOption.APPEND)) {
            // All rows must have the length of data[0]. An empty array throws, and a longer row
            // overflows the buffer.
            ByteBuffer bb = ByteBuffer.allocate(data[0].length * Float.BYTES);
            for (var row: data) {
                // The float view writes into bb without moving bb's position. clear() resets the
                // buffer for the next row.
                bb.asFloatBuffer().put(row);
                bb.rewind();
                written += fc2.write(bb);
                bb.clear();
            }
        }
        // Returns the float count across all rows.
        return written / Float.BYTES;

    }

    /**
     * Returns the signal from which this file derives
     *
     * @return The signal from which this file derives
     */
    public SignalSource getSignal() {
        return signal;
    }

    /**
     * Returns the params used to generate this file
     *
     * @return The params used to generate this file
     */
    public LtsaParams getParams() {
        return params;
    }

    /**
     * Retrieve file that is written or being written to
     *
     * @return The file that is written or being written to
     */
    public Path getFile() {
        return file;
    }

	public long getHeaderSize() {
		return headerSize;
	}
    
    
}
