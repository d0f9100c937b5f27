/*
 * Reads, builds and exports long-term spectral average data kept in a binary file. The file starts
 * with a 9-byte ASCII version tag, then two length-prefixed UTF-8 JSON blocks for the signal
 * source and the parameters, then a frame count, then frames of numBins floats. fromFile parses
 * that header and records where frames begin, while fromV1Data and migrateV1 rewrite older data
 * into this layout through LtsaAppendableFile. Each instance owns an LtsaDataCache over the same
 * file, which the prefetch task fills with sampled frames and saveToCSV reads back calibrated.
 */
package edu.nornedor.raven.core.view;

import com.google.gson.Gson;

import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.data.LtsaAppendableFile;
import edu.nornedor.raven.core.data.LtsaDataCache;
import edu.nornedor.raven.core.exception.DataVersionException;
import edu.nornedor.raven.core.json.RavenGson;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LTSADataV2 {

    private final SignalSource signal;
    /**
     * Byte offset just past the header where the first frame begins; the prefetch task skips to it
     * and the cache is given it too.
     */
    private final long dataStart;
    private final int numBins;
    private final Path path;
    public final LtsaParams params;
    private final long numFrames;
    private final LtsaDataCache cache;

    private static final Logger LOG = LoggerFactory.getLogger(LTSADataV2.class);

    public LTSADataV2(
        Path path, SignalSource signal, LtsaParams params, long numFrames, long dataStart
    ) {
        this.path = path;
        this.signal = signal;
        this.params = params;
        this.numFrames = numFrames;
        this.dataStart = dataStart;
        this.numBins = params.getBins();
        this.cache = new LtsaDataCache(path, dataStart, numBins, numFrames,
            signal.getSignalFormat().getSampleRate(), params.isHybridMilliDecades(), null);
    }

    public static LTSADataV2 fromFile(Path ltsaFile) throws IOException, DataVersionException {
        try (FileChannel channel = FileChannel.open(ltsaFile, StandardOpenOption.READ)) {
            // The tag is exactly 9 bytes and is compared with the enum constant name, so any other
            // tag raises DataVersionException before anything else is read.
            ByteBuffer buffer = ByteBuffer.allocate(9);
            channel.read(buffer);
            final String version = new String(buffer.array(), StandardCharsets.US_ASCII);
            if (!version.equals(LTSAData.DataVersion.VERSION_2.name())) {
                throw new DataVersionException("Invalid data version: " + version);
            }

            // Each JSON block is preceded by its byte length as a big-endian long, ByteBuffer's
            // default order, narrowed to int to size the read buffer.
            final String signalJson = readString(channel, (int) readLong(channel));
            final String paramsJson = readString(channel, (int) readLong(channel));
            final long numFrames = readLong(channel);
            final Gson gson = RavenGson.getGson();
            final SignalSource signal = gson.fromJson(signalJson, SignalSource.class);
            final LtsaParams params = gson.fromJson(paramsJson, LtsaParams.class);
            // After the frame count the channel sits at the end of the header, so this position is
            // the data start offset rather than the length of the whole file.
            final long fileSize = channel.position();
            return new LTSADataV2(ltsaFile, signal, params, numFrames, fileSize);
        }
    }

    /**
     * Decodes the next eight bytes as a long, rewinding first because the read left the buffer
     * position at its end.
     */
    private static long readLong(FileChannel channel) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        channel.read(buffer);
        return buffer.rewind().getLong();
    }

    private static String readString(FileChannel channel, int length) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate(length);
        channel.read(buffer);
        return new String(buffer.array(), StandardCharsets.UTF_8);
    }

    /**
     * Rewrites a version 1 file in place in the version 2 layout: the original is copied to a
     * temporary file and removed, then the new file is written at the original path from data
     * loaded out of the copy.
     */
    public static void migrateV1(Path ltsaFile) throws DataVersionException, IOException {
        LTSAData.checkVersion(ltsaFile, LTSAData.DataVersion.VERSION_1);
        Path tmp = Files.createTempFile("raven-core-", "ltsa-v2-migrate");
        Files.copy(ltsaFile, tmp, StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(ltsaFile);
        try {
            final LTSAData v1Data = LTSAData.loadFromBinary(tmp);
            final LtsaAppendableFile appendableFile = new LtsaAppendableFile(
                v1Data.getSignal(), v1Data.getParams(), ltsaFile);
            appendableFile.addAllFrames(v1Data.getData());
        } catch (Exception e) {
            Files.move(tmp, ltsaFile, StandardCopyOption.REPLACE_EXISTING);
            throw e;
        }
        Files.deleteIfExists(tmp);
    }

    /**
     * Returns a JavaFX task that reads the frames once, in order, from the data start but stores
     * only every increment-th one in the cache, and yields this instance when done.
     */
    public Task<LTSADataV2> getPrefetchTask() {
        return new Task<>() {
            @Override
            protected LTSADataV2 call() throws Exception {
                try (BufferedInputStream channel = new BufferedInputStream(
                    new FileInputStream(path.toFile()))) {
                    channel.skip(dataStart);
                    // Example: 10000 frames and a 1000-frame cache give increment 10, caching
                    // frames 0, 10, 20 and so on; when the ratio rounds to 0, max lifts it to 1 so
                    // every frame is cached.
                    final int increment = Math.max(1, (int) Math.round(
                        (double) numFrames / (double) cache.getCacheSizeInFrames()));
                    LOG.debug("Prefetching {} frames, increment = {}", cache.getCacheSizeInFrames(),
                        increment);
                    int frameSize = numBins * Float.BYTES;
                    for (long i = 0; i < numFrames; i++) {
                        // Frames that are not cached are still read, because the stream only moves
                        // forward and the next kept frame lies after them.
                        byte[] buffer = channel.readNBytes(frameSize);
                        if (i % increment == 0) {
                            cache.putFrame(i, ByteBuffer.wrap(buffer)
                                .asFloatBuffer());
                            updateProgress(i, numFrames);
                            // Progress is updated only on cached frames; frame 2500 of 10000 shows
                            // 25 %.
                            updateMessage(String.format("Loading frames %2d %%",
                                (i * 100) / numFrames));
                        }
                    }
                }
                return LTSADataV2.this;
            }
        };
    }

    /**
     * Writes the version 1 frames to ltsaFile and returns a view over that file, taking the
     * writer's header size as the data start and the row count of the frame array as the frame
     * count.
     */
    public static LTSADataV2 fromV1Data(LTSAData v1Data, Path ltsaFile) throws IOException {
        final LtsaAppendableFile appendableFile = new LtsaAppendableFile(
            v1Data.getSignal(), v1Data.getParams(), ltsaFile);
        final float[][] data = v1Data.getData();
        appendableFile.addAllFrames(data);
        final long fileSize = appendableFile.getHeaderSize();
        return new LTSADataV2(ltsaFile, v1Data.getSignal(), v1Data.getParams(), data.length,
            fileSize);
    }

    /**
     * Writes one CSV line per frame with numBins comma-separated calibrated values taken through
     * the cache, with no header row and no trailing comma.
     */
    public void saveToCSV(Path csvFile) {
        try (PrintWriter printer = new PrintWriter(new FileOutputStream(csvFile.toFile()))) {
            for (int i = 0; i < numFrames; i++) {
                float[] frame = getCache().getCalibratedFrame(i);
                for (int j = 0; j < numBins; j++) {
                    printer.print(frame[j]);
                    if (j < numBins - 1) {
                        printer.print(",");
                    }
                }
                printer.println();
            }
        } catch (IOException e) {
            // An I/O failure surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public SignalSource getSignal() {
        return this.signal;
    }

    public long getDataStart() {
        return this.dataStart;
    }

    public int getNumBins() {
        return this.numBins;
    }

    public Path getPath() {
        return this.path;
    }

    public LtsaParams getParams() {
        return this.params;
    }

    public long getNumFrames() {
        return this.numFrames;
    }

    public LtsaDataCache getCache() {
        return this.cache;
    }
}
