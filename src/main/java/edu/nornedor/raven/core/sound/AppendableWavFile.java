/*
 * Writes a 44-byte PCM WAVE header with placeholder sizes, appends raw sample bytes after it, and
 * patches the two size fields on close. Calls must come in that order: the constructor, then
 * append any number of times, then close once.
 */
package edu.nornedor.raven.core.sound;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A PCM WAVE file that grows as {@link SoundRecorder} appends captured bytes;
 * {@link #close()} writes the final RIFF and data chunk sizes into the header.
 */
public class AppendableWavFile {

    private static final int HEADER_SIZE = 44;

    private final RandomAccessFile file;
    private long dataSize = 0;

    public AppendableWavFile(File wavFile, int sampleRate, int channels, int bitsPerSample) throws IOException {
        file = new RandomAccessFile(wavFile, "rw");
        // Truncating an existing file means none of its old content can remain after the new data.
        file.setLength(0);
        // Bytes per sample frame: 2 channels of 16 bits give 4, so the byte rate at 44100 Hz is
        // 44100 * 4 = 176400.
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(HEADER_SIZE - 8).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * blockAlign)
                .putShort((short) blockAlign).putShort((short) bitsPerSample);
        // The data size starts at 0 and the RIFF size at 36, the values for an empty file, until
        // close rewrites both.
        header.put("data".getBytes()).putInt(0);
        file.write(header.array());
    }

    public void append(byte[] bytes) throws IOException {
        file.write(bytes);
        dataSize += bytes.length;
    }

    public void close() throws IOException {
        ByteBuffer size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        file.seek(4);
        // The RIFF size at offset 4 counts everything after its own 8 bytes: 1000 appended bytes
        // give 36 + 1000 = 1036, and offset 40 then gets 1000.
        file.write(size.putInt(0, (int) (HEADER_SIZE - 8 + dataSize)).array());
        file.seek(40);
        file.write(size.putInt(0, (int) dataSize).array());
        file.close();
    }
}
