/*
 * Serves float samples of the bound signal source from fixed-size chunks kept in an asynchronous
 * Caffeine cache, with loads run on a private four-thread pool. init works out the chunk length
 * and how many chunks to keep from the memory budget, then rebuilds the cache. It runs at
 * construction and whenever the bound source changes; a null source only clears the cache.
 * readSample and readSamples map sample positions to chunk indices, block until each chunk is
 * loaded and copy values out. prefetchWave warms chunks around the middle of the signal as a
 * JavaFX Task.
 */
package edu.nornedor.raven.core.data;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;

import edu.nornedor.raven.core.audio.SignalReader;
import edu.nornedor.raven.core.audio.SignalSource;
import edu.nornedor.raven.core.ui.StatusMonitor;
import edu.nornedor.raven.core.utils.DaemonThreadFactory;
import edu.nornedor.raven.core.utils.MemAllocations;
import edu.nornedor.raven.core.utils.StringUtils;

import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaveDataCache {

    /**
     * Stays 1, and cache stays null, until init runs with a source that has a signal format.
     */
    private long chunkSize = 1; // samples
    private static final long MAX_MEM_BYTES = MemAllocations.MEM_WAVE_CACHE;
    private AsyncLoadingCache<Long, AudioSegment> cache;
    /**
     * Total sample count of the current source, taken from its extent span in init.
     */
    private long size = 0L; // in samples
    private static final Logger LOG = LoggerFactory.getLogger(WaveDataCache.class);
    private final ThreadPoolExecutor waveCachePool = new ThreadPoolExecutor(
            4,
            4,
            50,
            TimeUnit.MILLISECONDS,
            new LifoBlockingQueue<>(5),
            new DaemonThreadFactory("waveDataCache"));
    private final SignalSourceProperty signalSourceProperty = new SignalSourceProperty();
    /**
     * Number of chunks the cache may hold at once; it also caps how many chunks prefetchWave
     * requests.
     */
    private long cacheSize; // in chunks


    public WaveDataCache(SignalSourceProperty sourceProperty){
        signalSourceProperty.bind(sourceProperty);
        // A new source triggers a rebuild so chunk boundaries and length match it; a null source
        // drops the cached chunks but keeps the old cache object.
        signalSourceProperty.addListener((observable, oldValue, newValue) -> {
            if(newValue != null){
                init();
            }else{
                invalidateAll();
            }
        });
        init();
        try{
            // If pool registration fails, the error is only logged, so construction still
            // succeeds.
            StatusMonitor.getInstance().addPool(waveCachePool);
        }catch(Exception e){
            LOG.error("Runtime not initialized", e);
        }

    }

    private void init(){
        SignalSource source = signalSourceProperty.get();
        // Without a source or signal format there is nothing to size chunks from, so any existing
        // cache is left as it is.
        if(source == null || source.getSignalFormat() == null){
            return;
        }
        // Chunks of the previous source are dropped before the cache is replaced.
        invalidateAll();

        size = source.getExtentComposite().getSpan();

        final int bytesPerSample = Float.BYTES;
        final float sampleRate = source.getSignalFormat().getSampleRate();
        LOG.info("sample rate is {}", sampleRate);
        LOG.info("number of samples is {}", StringUtils.COMMAS.format(size));
        LOG.info("Total size is {} MB", StringUtils.COMMAS.format(size * bytesPerSample / (1024 * 1024)));
        LOG.info("Max allowed bytes is {} MB", StringUtils.COMMAS.format(MAX_MEM_BYTES / (1024 * 1024)));

        final long maxChunkSizeInBytes = MAX_MEM_BYTES / 4;
        LOG.info("Max duration is {}", Duration.ofSeconds((long) (maxChunkSizeInBytes / sampleRate)));

        // Chunk length in samples is capped at 1 << 25, which is 33,554,432 samples or 128 MiB of
        // floats.
        this.chunkSize = (long) Math.min( (1 << 25), maxChunkSizeInBytes * bytesPerSample);
        LOG.info("chunk size is {} samples, {} bytes",
                chunkSize,
                StringUtils.COMMAS.format(chunkSize * bytesPerSample));
        // Counts the whole chunks that fit in the budget; for example, a 1 GiB budget with 128 MiB
        // chunks gives 8.
        long numChunksCanFitInMem = (long) Math.floor(MAX_MEM_BYTES / (double)(chunkSize * bytesPerSample));
        LOG.info("num chunks we can cache is {}", numChunksCanFitInMem);
        LOG.info("num * size = {} samples", StringUtils.COMMAS.format(numChunksCanFitInMem * chunkSize));
        this.cacheSize =  (long) Math.min(
                numChunksCanFitInMem,
                Math.floor(MAX_MEM_BYTES / (double) (chunkSize * bytesPerSample)));

        LOG.info("cache size in chunks: {} or {} MB",
                cacheSize,
                StringUtils.COMMAS.format(cacheSize * chunkSize * bytesPerSample / (1024 * 1024)));

        // maximumSize counts entries and each entry is one chunk, so cacheSize bounds the number
        // of chunks held; loads run on waveCachePool.
        this.cache = Caffeine.newBuilder()
                .maximumSize(cacheSize)
                .executor(waveCachePool)
                .buildAsync(this::loadCache);
    }

    private void invalidateAll(){
        if(cache != null){
            cache.synchronous().invalidateAll();
        }
    }

    private AudioSegment loadCache(Long index){
        LOG.info("loading cache for index {}", index);
        // Each chunk index maps to a fixed sample range: with chunkSize 1000, index 3 starts at
        // sample 3000.
        long start = chunkSize * index;
        int toRead = (int) chunkSize;
        // The final chunk is cut short at the source's span, so its segment holds fewer than
        // chunkSize samples.
        if(start + toRead > signalSourceProperty.get().getExtentComposite().getSpan()){
            toRead = (int) (signalSourceProperty.get().getExtentComposite().getSpan() - start);
        }
        // A new reader is opened for each chunk, skipped forward to the chunk start, and closed by
        // try-with-resources.
        try(SignalReader reader = signalSourceProperty.get().getReader()){
            float[][] buffer = new float[1][toRead];
            LOG.info("skipping to sample {}", start);
            reader.skip(start);
            final int read = reader.readData(toRead, new int[]{1}, buffer, 0);
            LOG.info("requested {}, read {}", toRead, read);
            AudioSegment segment = new AudioSegment();
            segment.setStartSample(start);
            // The end sample is exclusive and comes from the requested count, not from the count
            // that readData reports.
            segment.setEndSample(start +toRead);
            segment.setData(FloatBuffer.wrap(buffer[0]));

            return segment;
        }catch(Exception e){
            LOG.error("Error loading cache", e);
        }
        return null;
    }


    private long getIndexForSample(long sample){
        return sample / chunkSize;
    }

    public float readSample(long sample){
        long index = getIndexForSample(sample);
        // For example, with chunkSize 1000, sample 2500 gives index 2 and offset 500.
        int offset = (int) (sample - index * chunkSize);
        // The caller blocks until the chunk is loaded; a failed or missing chunk yields 0 rather
        // than an exception.
        AudioSegment s = cache.get(index).exceptionally(throwable -> {
            LOG.error("Exception getting cache segment", throwable);
            return null;
        }).join();
        if(s != null){
            return s.getData().get(offset);
        }
        return 0;
    }

    /**
     * Prefetches wave segments around the middle of the signal, enough to
     * cover the given number of visible samples.
     */
    public Task<Void> prefetchWave(long visibleSamples){
        return new Task<Void>() {
            @Override
            protected Void call() {
                if(visibleSamples <= 0){
                    LOG.error("Prefetch value of {} is invalid.", visibleSamples);
                    return null;
                }

                int numSegments = (int) Math.ceil(size() / (double) getChunkSize());
                // Requests 1.5 times the chunks needed to cover the visible samples, limited by
                // the chunks in the signal and by the cache capacity so that all prefetched chunks
                // can fit together. For example, chunkSize 1000 and 4000 visible samples give 4 ×
                // 1.5 = 6 chunks.
                int toFetch = (int) Math.min(
                        Math.min(
                                (int) Math.ceil(visibleSamples / (double) getChunkSize()) * 1.5,
                                numSegments),
                        cacheSize);


                LOG.debug("Prefetching {} wave segments", toFetch);
                AtomicInteger progress = new AtomicInteger();
                Platform.runLater(() -> updateProgress(progress.get(), toFetch));

                // Since toFetch never exceeds numSegments, the range starts at or above 0 and ends
                // at or below numSegments. Integer division trims odd counts: toFetch 3 with
                // center 5 requests indices 4 and 5.
                int center = numSegments / 2;
                for(int i = center - toFetch/2; i < center + toFetch/2; i++){
                    // Each chunk is joined before the next one is requested, so prefetch loads run
                    // one after another. Progress advances on the FX thread whether or not a load
                    // failed.
                    cache.get((long) i).handle((audioSegment, throwable) -> {
                        if(throwable != null){
                            LOG.error("Exception getting cache segment", throwable);
                        }else{
                            LOG.info("Fetched wave cache segment {} -> {}", audioSegment.getStartSample(), audioSegment.getEndSample());
                        }

                        Platform.runLater(()-> updateProgress(progress.incrementAndGet(), toFetch));

                        return audioSegment;
                    }).join();
                }
                return null;
            }
        };
    }

    /**
     * Reads {@code numSamples} samples starting at {@code sample}.
     */
    public FloatBuffer readSamples(int numSamples, long sample){
        // Positions that are never filled stay 0, because allocate zero-fills and the loop stops
        // at the first missing chunk or at the end of the data.
        FloatBuffer buffer = FloatBuffer.allocate(numSamples);
        int writeOffset = 0;
        // Each pass copies from one chunk, so a request that crosses chunk boundaries takes
        // several passes. The loop also stops once the source becomes null.
        while(signalSourceProperty.get() != null && writeOffset < numSamples){
            long index = getIndexForSample(sample + writeOffset);
            AudioSegment s = cache.get(index)
                    .handle((segment, throwable) -> {
                        if(throwable != null){
                            LOG.error("Exception getting cache segment {}", index, throwable);
                            return null;
                        }
                        return segment;
                    })
                    .join();
            if(s != null && s.getData() != null){
                int chunkOffset = (int)(sample + writeOffset - s.getStartSample());
                int remainingToRead = numSamples - writeOffset;
                // Segments start at index * chunkSize, so this counts the samples left in the
                // chunk after chunkOffset. For example, with chunkSize 1000, sample 950 and 100
                // requested, the first pass copies 50 from chunk 0 and the second copies 50 from
                // chunk 1.
                int remainingInSegment = (int) (s.getEndSample() - index * chunkSize) - chunkOffset;

                int toRead = (int) Math.min(remainingInSegment, remainingToRead);
                if(toRead <= 0){
                    // no more samples available at this position
                    break;
                }

                // The absolute bulk put leaves the buffer's position at 0, so callers read from
                // the start without flipping.
                buffer.put(writeOffset, s.getData(), chunkOffset, toRead);
                writeOffset += toRead;
            }else{
                break;
            }
        }
        return buffer;
    }

    public long size(){
        return size;
    }

    public long getChunkSize(){
        return chunkSize;
    }

}
