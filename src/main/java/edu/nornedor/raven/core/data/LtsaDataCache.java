package edu.nornedor.raven.core.data;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import edu.nornedor.raven.core.fft.BandTable;
import edu.nornedor.raven.core.utils.MemAllocations;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache used to load ltsa data frames from disk
 */
public class LtsaDataCache {

    private final float sampleRate;

    private final boolean hmd;

    private final LoadingCache<Long, FloatBuffer> cache;

    private final int bins;

    private final long frames;

    private final Path path;

    private final long dataOffset;

    private static final Logger LOG = LoggerFactory.getLogger(LtsaDataCache.class);

    private final long cacheSizeInFrames;

    private SpectrumCalibration calibration;

    private final float[] calArray;
    
    /**
     * Frames are stored as bins floats each, back to back after dataOffset in the file at p.
     */
    public LtsaDataCache(Path p, long dataOffset, int bins, long frames, float sampleRate, boolean hmd,
                         SpectrumCalibration calibration) {
        this.bins = bins;
        this.frames = frames;
        this.path = p;
        this.dataOffset = dataOffset;
        this.sampleRate = sampleRate;
        this.hmd = hmd;
        // Frame size is bins * 4 bytes, e.g. 513 bins take 2052 bytes; capacity is the budget over
        // that, capped at frames.
        cacheSizeInFrames = Math.min(frames, MemAllocations.MEM_LTSA_CACHE / (bins * 4L));
        LOG.info("Initializing cache for {}. Capacity = {} frames.", p.getFileName(), cacheSizeInFrames);
        LOG.info("Cache size is {} MB", (cacheSizeInFrames * bins * 4) / (1024*1024));
    	// Synchronous cache: a miss reads the file on the caller's thread.
    	cache = Caffeine.newBuilder()
                        .maximumSize(cacheSizeInFrames)
                        .build(this::loadCache);
        //Apply the calibration. The shape of the array is as follows:
        //   If there is a Y value for the Hz in the bin a probe at Y is created.
        //   If there is not a Y value, the probe takes on the value of a Y probe interpolated between the two nearest Y values.
        //   If there are no Y values, the probe is set to zero.
    	calArray = new float[bins];
    	setCalibration(calibration);

    }
    
    public void invalidateAll() {
    	if(cache != null) cache.invalidateAll();
    }
    
    /**
     * Same rule as in GramDataCache: null calibration means zero offsets; hmd bins take the band
     * table's column 1 frequency, and linear bins step sampleRate / (2 * (bins - 1)).
     */
    public void setCalibration(SpectrumCalibration calibration) {
    	this.calibration = calibration;
        var bwTable = BandTable.getMillidecadeBandTable(sampleRate);
        for(int i=0; i<bins; i++) {
        	if(calibration == null) {
        		calArray[i] = 0;
        	}
        	else {
        		float calVal = 0;
                if(hmd) {
                    calVal = calibration.getValueAt((float)bwTable[i][1]) - calibration.getFixedOffset();
                }
                else {
                	float bandVal = i*(this.sampleRate/((bins-1)*2));
                	calVal = calibration.getValueAt(bandVal) - calibration.getFixedOffset();
                }
            	calArray[i] = calVal;
        	}

        }
    }

    public FloatBuffer getFrame(long idx) {
        return cache.get(idx);
    }

    /**
     * Returns a new array; the cached frame stays uncalibrated.
     */
    public float[] getCalibratedFrame(long idx) {
    	var n = cache.get(idx);
    	float[] out = new float[calArray.length];
    	for(int i=0; i<calArray.length; i++) {
    		out[i] = n.get(i) - calArray[i];
    	}
    	return out;
    }
    
    public void logStats() {
        LOG.debug(cache.stats().toString());
    }
    
    /**
     * Maps one frame read-only. The mapping stays valid after the file and channel are closed.
     */
    private FloatBuffer loadCache(Long idx) throws IOException {
    	if(idx > frames) {
    		LOG.error("index {} exceeds number of frames ({}) for this cache", idx, frames);
    		// An index above frames yields a zeroed frame instead of a file read.
    		return ByteBuffer.allocate(bins * 4).asFloatBuffer();
    	}
        try(RandomAccessFile file = new RandomAccessFile(path.toFile(), "r")) {
            FileChannel fc = file.getChannel();
            // idx is long, so the offset cannot overflow int, e.g. offset 1024, 513 bins and frame
            // 10 give 1024 + 20520 = 21544.
            long pos = dataOffset + (idx * bins * 4); // data offset + idx * bins * 4 bytes
            long len = (bins * 4L); // size of float x bins
            MappedByteBuffer buf = fc.map(FileChannel.MapMode.READ_ONLY, pos, len);
            // Floats are read big-endian, the default ByteBuffer order, so the file must store
            // them that way.
            return buf.asFloatBuffer();
        }
    }

    // Return a subsample of the spectrogram as a floating point array
    public float[] getSubImage(long frameStart, long frameEnd, int binStart, int binEnd, double width, double height) {

        // Column-major like GramDataCache.getSubImage, but each frame is read synchronously;
        // calArray is subtracted.
        double stepFrame = (frameEnd - frameStart) / width;
        double stepBin = (binEnd - binStart) / height;

        int idx = 0;
        float[] subImage = new float[(int)width * (int) height];
        for(int i = 0; i < width; i++) {
            FloatBuffer fb = getFrame((long)Math.floor(frameStart + (i * stepFrame)));
            for (int j = 0; j < height; j++) {
                idx = (int) Math.floor(binStart + (j * stepBin));
                subImage[(int)(i * height + j)] = fb.get(idx) - calArray[idx];

            }
        }

        return subImage;
    }

    /**
     * Replaces any cached frame at idx and counts against capacity like a loaded one.
     */
    public void putFrame(long idx, FloatBuffer fb) {
        cache.put(idx, fb);
    }

    public long getCacheSizeInFrames() {
        return cacheSizeInFrames;
    }

	public SpectrumCalibration getCalibration() {
		return calibration;
	}

}
