package com.fenveria.lovequiz.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.util.MathUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Custom class for handling image caching
 * It uses a combination of memory caching and disk caching
 * Use this class via {@link #getInstance()} method
 */
public class BitmapCache{

    /**
     * Static instance of {@link BitmapCache} class for global usage
     */
    private static BitmapCache instance;

    /**
     * Cache files live here as "<identifier>.cache".
     */
    private static File cacheDir;

    /**
     * Number of files in cache at the time of {@link #fileNames}
     * initilization
     */
    private static int fileCount;

    /**
     * Bytes held by memoryCache bitmaps, recomputed in updateMemorySize.
     */
    private static long memorySize;
    /**
     * Disk limit in bytes; -1 means no limit.
     */
    private static int sizeLimit;
    /**
     * Total bytes of indexed files at the last reindex.
     */
    private static long diskSize;

    /**
     * Memory limit in megabytes allocated for storing bitmap data in
     * memory. Use this value for loading cache
     */
    private final static long memoryLimitMb = computeMemoryLimit();
    private final static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Array containing bitmap file names used for image
     * key searching
     */
    private static SparseArray<String> fileNames = new SparseArray<>();

    /**
     * Buffer used for storing bitmaps in memory
     * Accessed and used from reader thread
     */
    private static ConcurrentHashMap<String, Bitmap> memoryCache = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<>();

    /**
     * With a bounded queue, threads beyond the 2 core threads start only when 60 tasks are
     * waiting. Past 8 threads, submit throws RejectedExecutionException, which the callers catch
     * and log.
     */
    private static ArrayBlockingQueue<Runnable> readQueue = new ArrayBlockingQueue<>(60);
    private static ArrayBlockingQueue<Runnable> writeQueue = new ArrayBlockingQueue<>(20);

    private static ThreadPoolExecutor readExecutor =
            new ThreadPoolExecutor(2, 8, 300, TimeUnit.SECONDS, readQueue);
    /**
     * With zero core threads, ThreadPoolExecutor still starts one worker for the first queued
     * task. More workers, up to 16, appear only after 20 writes are waiting.
     */
    private static ThreadPoolExecutor writeExecutor =
            new ThreadPoolExecutor(0, 16, 60, TimeUnit.SECONDS, writeQueue);

    private static Random random = new Random();

    private BitmapCache(){
        Preferences pref = Preferences.getInstance();
        cacheDir = LoveQuiz.getContext().getCacheDir();

        refreshFileIndex();

        // The preference is in units of 10 MB, clamped to [0, 50]. For example, 5 gives
        // 5*1024*1024*10 = 52,428,800 bytes, and 50 gives 524,288,000, which still fits in an int.
        // A value of 0 or a missing preference means unlimited.
        if(pref.contains("cache_multiplier") && pref.getInt("cache_multiplier") != 0)
            sizeLimit = MathUtils.clampInt(pref.getInt("cache_multiplier"), 0, 50) * 1024 * 1024 * 10;
        else
            sizeLimit = -1;
    }

    /**
     * Rebuilds the total from scratch; the ConcurrentHashMap iteration tolerates concurrent puts
     * and removes.
     */
    private void updateMemorySize(){
        memorySize = 0;
        Enumeration<String> keys = memoryCache.keys();
        while (keys.hasMoreElements()){
            String key = keys.nextElement();
            Bitmap bitmap = memoryCache.get(key);
            if(bitmap != null)
                memorySize += bitmap.getAllocationByteCount();
        }
    }

    /**
     * Get the time after which all cache items must be deleted (14 days)
     * @return
     * Timestamp in milliseconds
     */
    private static long getExpiryCutoff(){
        // get current time in millis and subtract 2 weeks
        return System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 14;
    }

    /**
     * Compute the {@link #memoryLimitMb} based on total application heap size
     * Use the result for setting memory size for storing images
     * @return
     * 1/9 of application heap size
     */
    private static int computeMemoryLimit(){
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        // Both divisions truncate to whole megabytes. For example, a 256 MB heap gives round(256 /
        // 9.0) = 28 MB.
        maxMemory /= 1024;
        /// Divide the result by 1024 again to get megabytes
        maxMemory /= 1024;


        return Math.round(maxMemory / 9.0F);
    }

    /**
     * Delete all files older than 14 days
     */
    private synchronized static void deleteExpiredFiles(){
        // fileNames is walked by index from the end, so removals do not skip entries.
        for (int i = fileNames.size() - 1; i >= 0; i--) {
            File file = new File(String.format("%s/%s.%s", cacheDir, fileNames.valueAt(i), "cache"));
            if(file.exists()){
                long date = file.lastModified();
                // The cutoff is now minus 1000*60*60*24*14 = 1,209,600,000 ms, which still fits in
                // an int. DiskReadTask refreshes lastModified on every read, so expiry counts from
                // the last use.
                if(getExpiryCutoff() > date){
                    // An entry leaves the index only when the delete succeeds.
                    if(file.delete())
                        fileNames.removeAt(i);
                }
            }
        }
    }

    /**
     * Force the memory management to clean up the memory caches
     */
    public static void clearMemory(){
        // Referents of live soft references are cleared before both maps are emptied.
        Enumeration<String> keys = softCache.keys();

        while (keys.hasMoreElements()){
            String key = keys.nextElement();

            SoftReference<Bitmap> reference = softCache.get(key);
            if(reference != null){
                Bitmap bitmap = reference.get();
                if(bitmap == null)
                    continue;

                reference.clear();
            }
        }


        softCache.clear();
        memoryCache.clear();
    }

    /**
     * Access the cache instance
     * Use this method for loading and saving bitmaps
     * @return
     * Instance of {@link BitmapCache} containing cache methods
     */
    public synchronized static BitmapCache getInstance(){
        // Lazy singleton; synchronized so the constructor, which reads preferences and indexes the
        // disk, runs once.
        if(instance == null)
            instance = new BitmapCache();

        return instance;
    }

    /**
     * Both figures are as of the last refreshFileIndex.
     */
    public synchronized static CacheSize getCacheSize(){
        return new CacheSize(fileNames.size(), diskSize);
    }

    /**
     * Check if {@link #memorySize} exceeds {@link #memoryLimitMb}
     * and if the {@link #memoryCache} is not empty
     * @return
     * True when the limit is exceeded, false otherwise
     */
    private static boolean isMemoryFull(){
        // For example, a 28 MB limit is 29,360,128 bytes. memorySize is only as fresh as the last
        // load call.
        long limit = memoryLimitMb * 1024 * 1024;
        return memorySize > limit && memoryCache.size() > 0;
    }

    /**
     * Performs re-indexing on {@link #fileNames}
     * Clears the existing index and loads all file names from the
     * {@link #cacheDir} directory, recomputing {@link #diskSize}.
     * Skipped when the number of files did not change
     */
    private synchronized static void refreshFileIndex(){
        try{
            File[] files = cacheDir.listFiles();

            // The index is rebuilt only when the entry count changes, so replacing files
            // one-for-one keeps the old index and diskSize. A null from listFiles throws here and
            // is swallowed by the catch.
            if(fileCount == files.length)
                return;

            diskSize = 0;

            fileNames.clear();

            for(int i = 0; i < files.length; i++){
                File file = files[i];
                if(file == null || file.isDirectory())
                    continue;

                String name = file.getName();

                if(name.lastIndexOf('.') >= 0){
                    name = name.substring(0, name.lastIndexOf('.'));
                    // Keys are listing positions, so skipped directories leave gaps.
                    fileNames.put(i, name);
                    diskSize += file.length();
                }
            }

            fileCount = fileNames.size();

        } catch (Exception ignored) {}
    }

    /**
     * Format the size in bytes to KiB, MiB, GiB
     * @param bytes
     * Size in bytes
     * @param si
     * True for SI format (1000 multiplier), false for binary
     * @return
     * Formatted string of size
     */
    private static String formatSize(long bytes, boolean si) {
        final int unit = si ? 1000 : 1024;

        if (bytes < unit) return bytes + " B";

        // The exponent is the whole power of unit below bytes. For example, 1,500,000 with si
        // gives exp 2, prefix 'M' and "1.5 MB", and 1536 binary gives "1.5 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefixes = si ? "kMGTPE" : "KMGTPE";

        StringBuilder suffix = new StringBuilder();
        suffix.append(prefixes.charAt(exp - 1));
        if(!si)
            suffix.append('i');


        double value = bytes / Math.pow(unit, exp);

        // The default locale decides the decimal separator.
        return String.format(Locale.getDefault(), "%.1f %sB", value, suffix.toString());
    }

    /**
     * Set the disk size limit for storing images
     * @param sizeMb
     * Limit in units of 10 megabytes, disabled when not within (0,50]
     */
    public static void setSizeLimitMb(int sizeMb){
        // Units of 10 MB. For example, 3 gives 31,457,280 bytes, while 0 or less means unlimited.
        if(MathUtils.clampInt(sizeMb, 0, 50) > 0)
            sizeLimit = sizeMb * 1024 * 1024 * 10;
        else
            sizeLimit = -1;
    }

    /**
     * Method that calls {@link #refreshFileIndex()}
     *
     * @see {BitmapCache#refreshFileIndex}
     */
    public void refresh(){
        refreshFileIndex();
    }

    /**
     * Internally calls {@link DiskWriteTask} class for saving bitmap
     * into disk cache
     * @param identifier
     * Name identifier for the bitmap in cache
     * @param image
     * Bitmap that will be saved to cache
     */
    public void saveToDisk(String identifier, Bitmap image){

        try{
            if(sizeLimit != -1){
                // Compared against diskSize from the last reindex, so one write can pass the
                // limit. At or over the limit, the write is dropped silently.
                if(diskSize < sizeLimit)
                    writeExecutor.submit(new DiskWriteTask(new CacheEntry(identifier, image)));
            }
            else
                writeExecutor.submit(new DiskWriteTask(new CacheEntry(identifier, image)));
        }
        catch (Exception ex) {
            Log.e("BitmapCache", ex.getMessage(), ex);
        }
    }

    /**
     * True with probability 1/inverseProb, so 20 means 5%. inverseProb must be positive, or
     * nextInt throws.
     */
    private static boolean randomChance(int inverseProb){
        if(random.nextInt(inverseProb) == 0)// For detecting if ./. == 0 then true
            return true;
        return false;
    }

    /**
     * Checks if FileOutputStream is still valid
     * @param stream
     * @return false if the channel position is negative, true otherwise
     */
    private static boolean isStreamValid(FileOutputStream stream){
        try {
            FileChannel channel = stream.getChannel();
            return channel.position() >= 0;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Check if certain thumbnail is inside cache folders
     * @param identifier
     * Identifer of thumbnail for searching
     * @return
     * True if file exists, false otherwise
     */
    public boolean containsFile(String identifier){

        try {
            if(identifier == null)
                return false;

            if(fileNames == null)
                return false;

            // Scans the in-memory index only; the disk is not checked.
            synchronized (BitmapCache.class) {
            for (int i = 0; i < fileNames.size(); i++) {
                if(i > fileNames.size() - 1)
                    break;

                String fileName = fileNames.valueAt(i);
                if(fileName == null)
                    continue;

                if(fileName.equals(identifier))
                    return true;
            }
            }

            // Reached only on a miss: 1 in 20 misses schedules expiry cleanup.
            if(randomChance(20))
                new TrimTask().execute();

        }catch (Exception ex){
            try {
                Log.e("BitmapCache", ex.getMessage(), ex);
            } catch (Exception exc){
                Log.e("BitmapCache", exc.getMessage(), exc);
            }
        }

        return false;
    }

    /**
     * Method used for loading bitmaps from cache
     * Bitmaps are loaded asynchronnously
     * @param identifier
     * Name identifier of bitmap in cache, the name assumes that the bitmap is in format of jpeg
     * <b>Do not include the file extension</b>
     * @param callback
     * Callback object for retrieving loaded bitmaps
     */
    public void load(String identifier, BitmapCallback callback){
         try{
            // The "avata@null" identifier is ignored, and its callback never fires.
            if(identifier == null || identifier.equals("avata@null"))
                return;

            // A live soft reference answers synchronously on the caller's thread. A miss answers
            // later on a reader thread.
            if(softCache.containsKey(identifier)){
                SoftReference<Bitmap> reference = softCache.get(identifier);
                if(reference != null){
                    Bitmap bitmap = reference.get();
                    if(bitmap != null){
                        // A recycled bitmap gets no callback at all.
                        if(!bitmap.isRecycled())
                            callback.onLoaded(bitmap);
                    } else{
                        softCache.remove(identifier);
                        memoryCache.remove(identifier);
                        readExecutor.submit(new DiskReadTask(identifier, callback));
                    }
                } else
                    softCache.remove(identifier);
            } else
                readExecutor.submit(new DiskReadTask(identifier, callback));

            // 1 in 10 loads may clear memory. The check uses memorySize from the previous load,
            // because the update below comes afterwards.
            if(randomChance(10)){
                if(isMemoryFull())
                    clearMemory();
            }

             updateMemorySize();

        } catch (Exception ex){
            Log.e("BitmapCache", ex.getMessage(), ex);
        }
    }

    private static class DiskWriteTask implements Runnable{

        private CacheEntry entry;

        private DiskWriteTask(CacheEntry entry){
            this.entry = entry;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("BitmapCacheWorker");
            try{
                if(entry == null || entry.getKey() == null || entry.getKey().length() == 0)
                    throw new NullPointerException("Identifier is null");


                File file = new File(String.format("%s/%s.%s", cacheDir, entry.getKey(), "cache"));
                // An existing file is never overwritten, so a saved identifier keeps its first
                // image.
                if(!file.exists() && file.createNewFile()){
                    FileOutputStream stream = new FileOutputStream(file);
                    // JPEG at quality 75 drops any alpha channel.
                    try {
                        entry.getBitmap().compress(compressFormat, 75, stream);
                    } finally {
                        stream.close();
                    }
                }

                // Reindexes so that containsFile and diskSize see the new file.
                refreshFileIndex();

            }
            catch (Exception ex){
                Log.e("BitmapCache", ex.getMessage(), ex);
            }
        }
    }

    private static class DiskReadTask implements Runnable{

        private BitmapCallback callback;
        private String key;

        private DiskReadTask(String key, BitmapCallback callback){
            this.key = key;
            this.callback = callback;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("BitmapCacheWorker");

            // Randomly clear the buffer cache from memory
            if(randomChance(10)){
                // A full memory cache is cleared on 1 in 10 reads.
                if(isMemoryFull())
                    memoryCache.clear();
            }

            if(memoryCache.containsKey(key)){
                Bitmap bitmap = memoryCache.get(key);
                if(bitmap != null){
                    if(!softCache.containsKey(key))
                        softCache.put(key, new SoftReference<>(bitmap));

                    // A memory hit returns early only when there is a callback; with a null
                    // callback the disk is read anyway.
                    if(callback != null){
                        callback.onLoaded(bitmap);
                        return;
                    }
                }
            }

            try{
                // Look up inside the disk cache
                File file = new File(String.format("%s/%s.%s", cacheDir, key, "cache"));

                // When no file exists, the callback is never called.
                if(file.exists()){
                    FileInputStream stream = new FileInputStream(file);
                    BufferedInputStream buffer = new BufferedInputStream(stream);
                    Bitmap bitmap = BitmapFactory.decodeStream(buffer);
                    buffer.close();
                    if(bitmap != null) {
                        if(!softCache.containsKey(key))
                            softCache.put(key, new SoftReference<>(bitmap));
                        if(!memoryCache.containsKey(key))
                            memoryCache.put(key, bitmap);
                    }

                    // The callback can receive null when decoding fails.
                    if(callback != null)
                        callback.onLoaded(bitmap);

                    // Touching the timestamp postpones expiry for files that are still read.
                    if(!file.setLastModified(System.currentTimeMillis()))
                        String.format("[%s] Cant modify timestamp for file", key);
                }
            }
            catch (Exception ex){
                Log.e("BitmapCache", ex.getMessage(), ex);
            }
        }
    }

    /**
     * AsyncTask runs deleteExpiredFiles off the calling thread.
     */
    private static class TrimTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            Thread.currentThread().setName("BitmapCacheWorker");

            try{
                deleteExpiredFiles();
            }catch (Exception ex){
                Log.e("BitmapCache", ex.getMessage(), ex);
            }

            return null;
        }
    }

    /**
     * Class that represents single cache entry containing key identifier
     * and bitmap image
     */
    private static class CacheEntry{

        private String key;
        private Bitmap bitmap;

        private CacheEntry(String key, Bitmap bitmap){
            this.bitmap = bitmap;
            this.key = key;
        }

        private Bitmap getBitmap() {
            return bitmap;
        }

        private String getKey() {
            return key;
        }
    }

    public static class CacheSize{

        private long bytes;

        private CacheSize(int fileCount, long bytes){
            this.bytes = bytes;
        }

        public long getBytes() {
            return bytes;
        }

        /**
         * Uses SI units (1000 multiplier).
         */
        public String getFormattedSize(){
            return formatSize(bytes, true);
        }
    }

    /**
     * Callback class for handling cache loading operations
     *
     * @see {BitmapCache#load(String, BitmapCallback)}
     */
    public interface BitmapCallback{
        /**
         * May run on the caller's thread or on a reader thread, and bitmap may be null.
         */
        void onLoaded(Bitmap bitmap);
    }
}
