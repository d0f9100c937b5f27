/*
 * Computes spectrogram frames on demand: a frame index picks a hop-spaced block of samples from
 * the wave cache, which is windowed with a Hann window, turned into a power spectrum in dB, and
 * held in an async Caffeine cache whose loads run on a four-thread daemon pool. setCalibration
 * fills a per-bin array, and the read paths subtract it from each frame. When the observed signal
 * becomes null, every cached frame is dropped. The sub-image methods sample frames and bins at
 * even steps to fill a width-by-height grid.
 */
package edu.nornedor.raven.core.data;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import edu.nornedor.raven.core.colormap.InterpolatedColorMap;
import edu.nornedor.raven.core.fft.BandTable;
import edu.nornedor.raven.core.fft.DataWindow;
import edu.nornedor.raven.core.fft.HannWindowType;
import edu.nornedor.raven.core.gram.GramParameters;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;
import edu.nornedor.raven.core.utils.FftUtils;
import edu.nornedor.raven.core.utils.MemAllocations;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.paint.Color;

import org.jtransforms.fft.FloatFFT_1D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GramDataCache {

    private final float sampleRate;

    private final boolean hmd;
    
    private final WaveDataCache waveCache;

    private final AsyncLoadingCache<Long, FloatBuffer> cache;

    private final int bins;

    private final long totalFrames;

    private final GramParameters params;

    private static final Logger LOG = LoggerFactory.getLogger(GramDataCache.class);

    private final long cacheSizeInFrames;

    private SpectrumCalibration calibration;
    
    private final float[] calArray;

	private final DataWindow window;

	private final FloatFFT_1D dft;

	private final ChangeListener<Object> signalListener;
	
	private final ExecutorService gramCachePool =
			Executors.newFixedThreadPool(4, new DaemonThreadFactory("gramDataCache"));
   	
    public GramDataCache(SignalSourceProperty signal, WaveDataCache waveCache, GramParameters params, float sampleRate, boolean hmd,
                         SpectrumCalibration calibration) {
        this.params = params;
        bins = params.getBins();
        // Rounds up so a partial hop still gets a frame; e.g. a span of 1000 samples with hop 256
        // gives 3.906, so 4 frames.
        totalFrames = (long) Math.ceil((double) signal.get().getExtentComposite().getSpan() / params.getHopSize());
        this.sampleRate = sampleRate;
        this.hmd = hmd;
        LOG.debug("number of frames for signal/params = {}", totalFrames);
        // Capacity is the memory budget divided by one frame's bytes (bins × 4), capped at
        // totalFrames; e.g. 1024 bins take 4096 bytes per frame.
        cacheSizeInFrames = Math.min(totalFrames, MemAllocations.MEM_GRAM_CACHE / (bins * (long) Float.BYTES));
        LOG.info("Initializing cache for Gram. Capacity = {} frames.", cacheSizeInFrames);
        LOG.info("Cache size is {} MB", (cacheSizeInFrames * bins * Float.BYTES) / (1024*1024));
    	// maximumSize counts entries, and each entry is one frame of bins floats.
    	cache = Caffeine.newBuilder()
    			.maximumSize(cacheSizeInFrames)
    			.executor(gramCachePool)
                .buildAsync(this::loadCache);
        //Apply the calibration. The shape of the array is as follows:
        //   If there is a Y value for the Hz in the bin a probe at Y is created.
        //   If there is not a Y value, the probe takes on the value of a Y probe interpolated between the two nearest Y values.
        //   If there are no Y values, the probe is set to zero.
    	calArray = new float[bins];
    	// Must come after calArray is allocated, since setCalibration writes into it.
    	setCalibration(calibration);
        window = new HannWindowType().createWindow(params.getWindowSize());
        dft = new FloatFFT_1D(params.getDftSize());
        this.waveCache = waveCache;
        // Kept in a field because WeakChangeListener holds only a weak reference; without this
        // strong reference the listener could be collected and stop firing.
        signalListener = (observableValue, oldSignal, newSignal) -> {
            if(newSignal == null) {
                invalidateAll();
            }
        };
        signal.addListener(new WeakChangeListener<>(signalListener));
    }
    
    private void invalidateAll() {
    	if(cache != null) cache.synchronous().invalidateAll();
    }
    
    public void setCalibration(SpectrumCalibration calibration) {
    	this.calibration = calibration;
        var bwTable = BandTable.getMillidecadeBandTable(sampleRate);
        // Each bin gets zero when calibration is null; otherwise the calibration value at the
        // bin's frequency minus the fixed offset.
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
                	// Linear bins span 0 to Nyquist; e.g. sampleRate 48000 with 513 bins gives
                	// 46.875 Hz per bin, so the last bin is 24000 Hz.
                	float bandVal = i*(this.sampleRate/((bins-1)*2));
                	calVal = calibration.getValueAt(bandVal) - calibration.getFixedOffset();
                }
            	calArray[i] = calVal;
        	}

        }
    }


    /**
     * Values are uncalibrated dB; callers must subtract calArray themselves.
     */
    public CompletableFuture<FloatBuffer> getFrame(long idx) {
        return cache.get(idx);
    }

    public CompletableFuture<FloatBuffer> getCalibratedFrame(long idx) {
    	// The subtraction builds a new array, leaving the cached buffer unchanged.
    	return cache.get(idx).thenApplyAsync((inBuffer) -> {
    		float[] out = new float[calArray.length];
    		for(int i=0; i<calArray.length; i++) {
    			out[i] = inBuffer.get(i) - calArray[i];
    		}
    		return FloatBuffer.wrap(out);
    	});

    }
    
    
    private FloatBuffer loadCache(Long idx) {
    	// Indexes above totalFrames are logged and get a zero-filled buffer of window-size floats
    	// instead of a computed spectrum.
    	if(idx > totalFrames) {
    		LOG.error("index {} exceeds number of frames ({}) for this cache", idx, totalFrames);
    		return ByteBuffer.allocate(window.getSize() * Float.BYTES).asFloatBuffer();
    	}
        // Each frame reads dftSize samples from idx × hop, so frames overlap whenever dftSize
        // exceeds the hop.
        long start = idx * params.getHopSize();

        var samples = waveCache.readSamples(params.getDftSize(), start);
        float[] psd = new float[bins];
        // The window is applied in place on the sample array before the spectrum is taken.
        window.apply(samples.array());

        FftUtils.sandboxPSD(dft, params.getDftSize(), sampleRate, samples.array(), psd);
        FftUtils.convertLinearToDb(psd, bins, 0, 1.0, false, 1.0f, 1.0f);
        FloatBuffer ffb = FloatBuffer.wrap(psd);

        return ffb;
    }

    // Return a subsample of the spectrogram as a floating point array
    public float[] getSubImage(long frameStart, long frameEnd, int binStart, int binEnd, double width, double height) throws ExecutionException, InterruptedException {

        // Steps map output pixels to sources; e.g. frames 0 to 1000 over width 500 give stepFrame
        // 2, so column i reads frame floor(2i).
        double stepFrame = (frameEnd - frameStart) / width;
        double stepBin = (binEnd - binStart) / height;

        int idx = 0;
        float[] subImage = new float[(int)width * (int) height];
        for(int i = 0; i < width; i++) {
            CompletableFuture<FloatBuffer> fb = getFrame((long)Math.floor(frameStart + (i * stepFrame)));
            // join blocks until the frame is loaded, so the later fb.get() returns at once.
            fb.join();
            for (int j = 0; j < height; j++) {
                idx = (int) Math.floor(binStart + (j * stepBin));
                // Column-major layout: each column's bins sit together at i × height + j.
                subImage[(int)(i * height + j)] = fb.get().get(idx) - calArray[idx];

            }
        }

        return subImage;
    }
    // asynchronously load a subimage into the intBuffer when it's ColorMap color has been loaded from the gram cache
    // then when the colormap is finishing updating update the UI
    public void getSubImageAsync(InterpolatedColorMap colormap, long frameStart, long frameEnd, int binStart, int binEnd,
    		double width, double height, IntBuffer buf, Runnable onFinished) {
        double stepFrame = (frameEnd - frameStart) / width;
        double stepBin = (binEnd - binStart) / height;
        for(int i = 0; i < width; i++) {
        	// Copied into a local so the callback below can capture the column.
        	int col = i;
        	long gramIdx = (long)Math.floor(frameStart + (col * stepFrame));
        	CompletableFuture<FloatBuffer> gramFrameFuture = getFrame(gramIdx);
        	// Each column is filled by its own callback, possibly on a pool thread; pixels go
        	// row-major at col + j × width, and onFinished runs once per finished column, so width
        	// times in all.
        	gramFrameFuture.thenAccept(frame -> {
                for (int j = 0; j < height; j++) {
                	int idx = (int) Math.floor(binStart + (j * stepBin));
                    float value = frame.get(idx) - calArray[idx];
                    buf.put((int)(col + j * width), intForColor(colormap.getColor(value)));
                }
        	})
        	.thenAccept((v) -> onFinished.run());
        }
    }


    /**
     * Packs channels as opaque ARGB; e.g. pure red gives 0xffff0000.
     */
    public static int intForColor(Color color) {
        int red = (int)Math.round(color.getRed() * 255.0);
        int green = (int)Math.round(color.getGreen() * 255.0);
        int blue = (int)Math.round(color.getBlue() * 255.0);

        // always fully opaque
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    public long getCacheSizeInFrames() {
        return cacheSizeInFrames;
    }

	public SpectrumCalibration getCalibration() {
		return calibration;
	}

	/**
	 * Returns the live array, which setCalibration rewrites in place.
	 */
	public float[] getCalArray() {
		return calArray;
	}
    
    
}
