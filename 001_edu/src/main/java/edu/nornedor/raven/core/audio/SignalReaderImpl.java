package edu.nornedor.raven.core.audio;

import edu.nornedor.raven.core.audio.sox.SampleFormat;
import edu.nornedor.raven.core.audio.sox.SoxDecoder;

import java.io.IOException;

import javax.sound.sampled.UnsupportedAudioFileException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SignalReaderImpl class steps through the SignalFile list one by one until the samples are
 * consumed. The files are processed in order given in the SignalSource
 * fileList. A Decoder is maintained as a read data stream until
 * that file is closed - thus making disk reads efficient and sequential. If one file runs out of samples,
 * then the next is used. If the padGaps option is turned on, then silence is padded after each file
 * up to the number of samples expected for that file.
 *
 */
public class SignalReaderImpl implements SignalReader, AutoCloseable {
	final private SignalSource signal;
	final private boolean padGaps;
	private SequentialDecoder decoder;
	private long samplesReadTotal; // samples added up for all files
	private long samplesReadPerFile; // samples added up for this file
	private SignalFile currentFile;
	private int fileIndex = 0; // current file index to signal file list
	final private static Logger sLog = LoggerFactory.getLogger(SignalReaderImpl.class);
	private long padding = 0L;
	
	public SignalReaderImpl(SignalSource signal, boolean padGaps ) throws UnsupportedAudioFileException {
		this.padGaps = padGaps;
		this.signal = signal;

		try {
			setFile(signal.getFileList().get(0));
		}
		catch (Exception e) {
			throw new UnsupportedAudioFileException(e.getMessage());
		}
	}
	
	@Override
	/**
	 * Read one or more samples into buffer. If we reach the end of the file
	 * then it is padded with silence if the reader was initialized to do
	 * that. May read from several files if a complete set of 8 bit samples was
	 * not found in a continugous sequential disk file.
	 *
	 * @param size number of samples to read in a frame
	 * @param buffer the buffer to hold all samples
	 * @param offset index in buffer to start putting data
	 */
	public int readData(int size, int[] channels, float[][] buffer, int offset) throws IOException {
		sLog.trace("==> current file: {}  reading {} samples, {} read so far, padding is {}", currentFile.getFilePath().getFileName(), size,
				samplesReadTotal, padding);
		int bytesRead = 0; // actual number of 8 bit channel samples read, including padding.
		int samplesRead = 0; // actual number of 8 bit channel samples read
		long numToRead = size; // number of 8 bit samples we want to read.
		
		// i) Return -1 immediately if we are at the end of the signal, including the padding
		// if padding is requested.
		SimpleExtent e = (padGaps) ? signal.getExtentComposite() : signal.getExtentRaw();
		if (samplesReadTotal >= e.getSpan()) {
			sLog.info("End of signal.");
			return -1;
		}
		
		// ii) if there is no current file, get the file to read. 
		if (this.currentFile == null) {
			try {
				setFile(signal.getFileList().get(fileIndex));
			}
			catch (Exception e2) {
				throw new IOException(e2);
			}
		}
		
		// iii) Read loop: keeps reading and adding to the same buffer with offset and
		// size defining what to read at each iteration of the loop. This will run
		// until the requested 8bit size samples are filled with read data, or padding,
		// or until the end of the signal is reached.
		// Note that zero padding up to the expected length is counted as "read" 
		// when determining if we have read to the end of signal. This is true even when a data
		// block completely fails to be decoded.
		while(numToRead > 0) {
			
			// decode this file only if there is frames remaining to read.
			if (!padGaps || samplesReadPerFile < currentFile.getSamplesRaw()) {
				samplesRead = decoder.decodeSequential((int) numToRead, channels, buffer, bytesRead + offset);
				samplesReadPerFile += samplesRead;
				samplesReadTotal += samplesRead;
				bytesRead += samplesRead;
				numToRead -= samplesRead;
			}
			
			// if we just read down to the last frame, then stop trying to read and prepare for new file/padding,
			// otherwise we will overstep the file boundary when the next file is set. Also note that the 
			// samplesPerFile counter is usually in terms of raw samples, however if we are padding gaps then 
			// it is in terms of expected samples. In other words, when padding is on, the samplesPerFile count will
			// always be incremented to the number of expected samples and switch to the next file, regardless if
			// the decoder itself failed to read the entire block.
			if (numToRead > 0 && samplesReadPerFile >= currentFile.getSamplesRaw()) {
				if (padGaps) {
					while(padding > 0 && samplesRead < size) {
						buffer[0][samplesRead] = 0.0f; // paddings zero
						samplesRead++;
						samplesReadTotal++;
						samplesReadPerFile++;
						bytesRead++;
						padding-= 1;
						numToRead -= 1;
					}
				}
				
				if (padding <= 0) { //final check
					// get next file to read
					try {
						if (signal.getFileList().size() > fileIndex + 1) {
							setFile(signal.getFileList().get(++fileIndex));
						}
						else {
							sLog.info("Reached end of signal.");
							break; // this was the end of read.
						}
					}
					catch (Exception e2) {
						throw new IOException(e2);
					}
				}
			}
		}
		
		return bytesRead;
	}

	/**
	 * Skip forward in the sample stream at least the given number of samples but
	 * it will be up to the number of samples expected if in a padded area. This
	 * function is used to pan across the signal in steps. Upon down stream calling
	 * read, the stream will behave as if that amount of silence had been read.
	 * If the frame is not and integer multiple of the number of channels, then the reader will 
	 * NOT be aligned! This is currently not handled - the caller must be aware that
	 * the skip size should always be integer multiple of of the channel count.
	 * 
	 * @param size total 8 bit samples to skip (if padded causes stream to appear to be ahead).
	 */
	@Override
	public int skip(int size) throws IOException {
		if (this.currentFile == null) {
			try {
				setFile(signal.getFileList().get(fileIndex));
			}
			catch (Exception e2) {
				throw new IOException(e2);
			}
		}
		
		sLog.debug("Skip size requested: {}", size);

		int skipped = 0;
		while(skipped < size) { 
			int skippedNow = 0;
			
			// Try to skip in the current file if anything's left.
			int skipSize = (int)Math.min(currentFile.getSamplesRaw(), size - skipped);
			int skippedFile = decoder.skip(skipSize);
			skippedNow += skippedFile;
			samplesReadTotal += skippedFile;
			samplesReadPerFile += skippedFile;
			
			// Check for available padding at end of file. If there is, skip that,
			// but not more than the total number of 8 bit samples remaining
			// to skip. If the available padding to skip is larger than that,
			// then only the remaining samples will be used first. The
			// next iteration of this loop will handle the rest.
			if (this.padGaps && samplesReadPerFile >= currentFile.getSamplesRaw()) {
				int skipPadd = (int)Math.min(size - (skipped + skippedFile), 
						          currentFile.getSamplesExpected() - currentFile.getSamplesRaw());
				sLog.debug("Adding padding of {} to skipped", skipPadd);
				skippedNow += Math.min(skipPadd, size - skipped);
				padding -= skipPadd;
				samplesReadTotal += skipPadd;
				samplesReadPerFile += skipPadd;
			}
			skipped += skippedNow;
			
			sLog.debug("skipped total: {}  per file: {}", samplesReadTotal, samplesReadPerFile);

			// in case we reached the end of the current file, but still need to skip
			// more - check if there are more files:
			if (skipped < size && samplesReadPerFile >= currentFile.getSamplesRaw()) {
				if (signal.getFileList().size() > fileIndex + 1) {
					sLog.debug("moving to next file to skip more. skipped = {}, i = {}", skippedNow, size);
					setFile(signal.getFileList().get(++fileIndex));
				}
				else {
					sLog.error("End of file list, skipped = {}, i = {}, samples expected = {}, padding = {}", skipped, size, signal.getExtentComposite().getSpan(), padGaps);
					break; // end of file/signal
				}
			}
		}
		return skipped;
	}

	/**
	 * Assign the reader to a new SignalFile and create a new decoder 
	 * for that file. 
	 *
	 * @param file the new file to read from.
	 */
	private void setFile(SignalFile file) {
		this.currentFile = file;
		
		// dispose old decoders:
		if (decoder!= null) {
			decoder.close();
		}
		
		// setup zero padding offset wrt the file start
		// Note if not padding gaps, then the padding value will always be zero
		padding = (padGaps) ? currentFile.getSamplesExpected() - currentFile.getSamplesRaw() : 0L  ;

		sLog.info("padding {} with {} samples", currentFile.getFilePath().getFileName(), padding);
		
		// reset counters
		samplesReadPerFile =0;
		decoder = getDecoder(file);
	}
	
	/**
	 * @param file the new file to read from.
	 * @return a file decoder
	 */
	private SequentialDecoder getDecoder(SignalFile file) {
		SequentialDecoder dec = new SoxDecoder(file.getFilePath().toFile(), 0.0f, SampleFormat.FLOAT_32);
		return dec;
	}
	
	/**
	 * Clear resources
	 */
	@Override
	public void close() throws Exception {
		if (decoder!= null) {
			decoder.close();
		}
    }
}
