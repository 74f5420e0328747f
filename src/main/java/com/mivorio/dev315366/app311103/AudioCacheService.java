package com.mivorio.dev315366.app311103;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

/**
 * Retrieves files from a downloader, caches them on a media card and returns an item representing the cached data
 * */
public class AudioCacheService extends Service implements AudioCacheStore {
    /** Filename of the loaded cache */
    String loadedFile = "";
    /** Filename of the cache being loaded */
    String loadingFile;
    /** We are loading the cache */
    boolean loading;
    /** Cache filename to load once the current cache is saved */
    String pendingFile = "";
    /** Filename of the cache being saved */
    String savingFile;
    /** We are saving the cache */
    boolean saving;

    /** Listener of download operations changes */
    CacheCallback listener;
    /** Item cache */
    AudioCacheStore cache = new AudioCacheMap();

    /**
     * Each receiver is non-null exactly while it is registered. onCreate registers only null ones,
     * and onDestroy unregisters before nulling them, so no receiver is registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Registers a receiver for broadcasts sent by this application
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the flag keeps these receivers from getting broadcasts sent by other apps.
        // Apps targeting API 34 or later must pass such a flag for context-registered receivers,
        // or registration throws. Older platforms only have the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts saving the cache
     * <p/>
     **/
    private void startSave(String filename) {
        // Requests for the file already being saved are ignored, so repeated calls do not start a
        // second saver for the same file. Empty names are ignored too.
        if((filename != null) && (filename.length() > 0) && (cache != null) && (! filename.equals(savingFile) ) ) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast holds because the only values this class assigns to cache are AudioCacheMap
            // instances or null, and null is excluded by the guard above.
            intent.putExtra("com.mivorio.dev315366.app311103.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.mivorio.dev315366.app311103.extra.FILENAME", filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * Returns cached item. If no item returns an empty item.
     * */
    @Override
    public final CacheItem getItem(String uri) {
        return (cache != null) ? cache.getItem(uri): CacheItem.empty();
    }

    /**
     * Returns directory for cached items
     * <p/>
     *
     * @return local full external directory path name or empty string
     */
    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    /**
     * Sets cache callback listener
     * <p/>
     */
    @Override
    public final void setListener(CacheCallback callback) {
        listener = callback;
    }

    /**
     * Sets item progress
     * <p/>
     *
     * @param uri Universal resource identifier
     * @param progress Progress
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Sets item progress and state
     * <p/>
     *
     * @param uri Universal resource identifier
     * @param progress Progress
     * @param status Cache item state
     */
    @Override
    public final void setProgressStatus(String uri, int progress, CacheState status)
    {
        if (cache != null) {
            cache.setProgressStatus(uri, progress, status);
        }
    }

    /**
     * Sets item state
     * <p/>
     *
     * @param uri Universal resource identifier
     * @param status Cache item state
     */
    @Override
    public final void setStatus(String uri, CacheState status)
    {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Sets item local path
     * <p/>
     *
     * @param uri Universal resource identifier
     * @param path Local item filename path
     */
    @Override
    public final void setPath(String uri, String path)
    {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    /**
     * Sends broadcast on downloaded item
     * <p/>
     *
     * @param uri Universal resource identifier
     * @param filename Local item filename
     *
     */
    final void broadcastDownloaded(String uri, String filename, boolean autoplay) {
        // Every broadcast from this service carries CATEGORY_DEFAULT. An IntentFilter matches only
        // if it lists all of the intent's categories, so listeners must declare this category.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.TO_PATH", filename);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    /**
     * Sets whether the item is cached
     * <p/>
     *
     * @param uri Universal resource identifier
     * @param cached Whether the item's file is cached
     */
    @Override
    public final void setCached(String uri, boolean cached)
    {
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    /**
     * Starts downloading an item into local filename
     * <p/>
     *
     * @param overwrite Downloads even if the item is already cached
     * @return true if download started or item is already cached
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay)
    {
        boolean result= false;
        if ((cache != null) && ( (uri != null) && (uri.length() > 0) ) ) {
            File file;
            String filename;

            // Checks if same filename exists
            if ( ! overwrite && cache.isCached(uri) ) {
                String path= cache.getPath(uri);
                file = new File(path);
                if (file.exists()) {
                    // Already exists
                    cache.setStatus(uri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev315366.app311103.extra.TO_PATH", path);
                    intent.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            // When storage is not mounted, nothing is queued or started and false is returned,
            // even though the uri is valid.
            if (FileUtils.isStorageMounted()) {
                // Marks item as queued
                cache.setStatus(uri, CacheState.QUEUED);
                // Makes sure cache directory exists
                file= new File( cache.getCacheDirectory() );
                file.mkdirs();

                // Starts downloading
                filename= cache.getTargetPath(uri);
                // The path is stored first and then read back. The downloader therefore writes to
                // exactly the path that later getPath, isCached and deleteItem calls will use.
                cache.setPath(uri, filename);
                filename= cache.getPath(uri);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", uri);
                downloader.putExtra("com.mivorio.dev315366.app311103.extra.TO_PATH", filename);
                downloader.putExtra("com.mivorio.dev315366.app311103.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", autoplay);
                // The downloader is always told not to overwrite. The caller's overwrite argument
                // only decides whether the already-cached check above is skipped.
                downloader.putExtra("com.mivorio.dev315366.app311103.extra.OVERWRITE", false);
                ArrayList<String> array = new ArrayList<String>();
                array.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev315366.app311103.extra.UNACCEPTABLE_MIME_TYPES", array);
                this.startService(downloader);
                result= true;
            }
        }
        return result;
    }

    /**
     * Sends brodcast on interrupted processing
     * <p/>
     *
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * Sends brodcast on changed item status
     * <p/>
     *
     * @param uri Universal resource identifier
     * @param status Cache status
     *
     */
    final void broadcastStatusChange(String uri, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev315366.app311103.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Sends broadcast on downloading data from web
     * <p/>
     *
     * @param uri Universal resource identifier
     * @param filename Local item filename
     */
    final void broadcastDownloading(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.TO_PATH", filename);
        sendBroadcast(intent);
    }

    /**
     * Returns true if the cache has an item for the uri. False otherwise
     *
     * @return true if the cache has an item for the uri. False otherwise
     */
    @Override
    public final boolean hasItem(String uri)
    {
        return (cache != null) ? cache.hasItem(uri): false;
    }

    /**
     * Sends broadcast on deleted audio item
     * <p/>
     *
     * @param uri Universal resource identifier
     * @param filename Local item filename deleted
     */
    final void broadcastDeleted(String uri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.TO_PATH", filename);
        sendBroadcast(intent);
    }

    /**
     * Returns {@code true} if item is cached
     * <p/>
     *
     * @return audio is cached or not
     */
    @Override
    public final boolean isCached(String uri)
    {
        return (cache != null) ? cache.isCached(uri): false;
    }

    /**
     * Returns item state
     * <p/>
     *
     * @return Item state
     */
    @Override
    public final CacheState getStatus(String uri)
    {
        return (cache != null) ? cache.getStatus(uri) : CacheState.NONE;
    }

    /**
     * Sends brodcast on interrupted processing
     * <p/>
     *
     * @param uri Universal resource identifier
     * @param message Error message
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Returns item filename path
     * <p/>
     *
     * @return Local filename path or empty string
     */
    @Override
    public final String getPath(String uri)
    {
        return (cache != null) ? cache.getPath(uri) : "";
    }

    /**
     * Returns item local path
     * <p/>
     *
     * @return Local filename path or empty string
     */
    @Override
    public final String getLocalPath(String uri)
    {
        return (cache != null) ? cache.getLocalPath(uri) : "";
    }

    /**
     * Returns the target local path for an item
     * <p/>
     *
     * @param uri Universal resource identifier of the item
     * @return Target path or empty string
     */
    @Override
    public final String getTargetPath(String uri)
    {
        return (cache != null) ? cache.getTargetPath(uri) : "";
    }

    /**
     * Starts AudioCacheLoader for filename. It is a no-op for null or empty names, while cache is
     * null, or when the same file is already loading. Results arrive through
     * AudioCacheLoaderReceiver.
     */
    final void startLoad(String filename) {
        // Starts processing
        if((filename != null) && (filename.length() > 0) && (cache != null) && (! filename.equals(loadingFile) ) ) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev315366.app311103.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);
            // Pending cache file has started loading
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Switches to another cache file, saving the loaded one first
     * <p/>
     *
     * @param filename Cache filename
     */
    public final void loadCache(String filename) {
        if ( (filename != null) && (filename.length() > 0) ) {
            // Loads at once if no cache file is loaded
            if ( (loadedFile != null) && (loadedFile.length() != 0) ) {
                if (! filename.equals(loadedFile) ) {
                    // Queues the new file and saves the loaded one
                    pendingFile = filename;
                    // The switch happens in two steps. Loading filename starts only in
                    // AudioCacheSaverReceiver, after a result for loadedFile arrives. A second
                    // call before that overwrites pendingFile, so only the latest request is
                    // loaded. startSave ignores the repeat because loadedFile already equals
                    // savingFile.
                    startSave(loadedFile);
                }
                else {
                    // Same file is already loaded
                    pendingFile = "";
                }
            }
            else {
                startLoad(filename);
            }
        }
    }

    /**
     * Cancels downloading an item
     * <p/>
     *
     * @param uri Universal resource identifier
     */
    public final void cancelDownload(String uri) {
        if ( (cache != null) && ( (uri != null) && (uri.length() > 0) ) ) {
            CacheState status = cache.getStatus(uri);
            if (status == CacheState.DOWNLOADING) {
                // A cancel is sent only while the item is DOWNLOADING. A QUEUED item, or one
                // already finished, is left as it is.
                Intent intent = new Intent("com.mivorio.dev315366.app311103.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev315366.app311103.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Deletes item
     * <p/>
     *
     * @param uri Universal resource identifier
     */
    public final boolean deleteItem(String uri) {
        boolean result= false;
        // The return value is true whenever the item is cached and storage is mounted, even if its
        // path is empty. The file itself is removed asynchronously by CacheFileTask, with
        // completion handled by CachedFileCallback.
        if ( (cache != null) && ( (uri != null) && (uri.length() > 0) ) && FileUtils.isStorageMounted() && cache.isCached(uri) ) {
            String filename= cache.getPath(uri);
            if ( (filename != null) && (filename.length() > 0) ) {
                File file= new File(filename);
                if ( file.exists() ) {
                    new CacheFileTask(new CachedFileCallback(this, uri, filename)).execute(filename);
                }
                else {
                    // The file is already missing, so the item is reset directly, with no task and
                    // no DELETED broadcast.
                    cache.setCached(uri, false);
                    cache.setStatus(uri, CacheState.READY);
                }
            }
            result= true;
        }
        return result;
    }

    /**
     * Sends broadcast on saved cache
     * <p/>
     *
     * @param filename Cache filename saved
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends broadcast on loaded cache
     * <p/>
     *
     * @param filename Cache filename loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends broadcast on cancelled processing
     * <p/>
     *
     * @param filename Cache filename
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends broadcast on interrupted processing
     * <p/>
     *
     * @param filename Value sent as the file extra
     */
    final void broadcastFileError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev315366.app311103.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev315366.app311103.extra.FILE", filename);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // A missing cache or the shared EMPTY instance is replaced by a fresh map, so the service
        // always starts with its own writable cache. Then the listener is attached to it.
        if ( (cache == null) || (cache == AudioCacheMap.EMPTY) ) {
            cache = new AudioCacheMap();
        }
        cache.setListener( new ServiceCacheListener(this) );

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev315366.app311103.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev315366.app311103.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev315366.app311103.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev315366.app311103.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver= new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev315366.app311103.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev315366.app311103.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev315366.app311103.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver= new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save state is reset only when the receiver is newly registered. A save started
                // before registration could never report back, and its stale savingFile would
                // otherwise block a save of the same file.
                saving= false;
                savingFile= "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev315366.app311103.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev315366.app311103.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev315366.app311103.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver= new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading= false;
                loadingFile= "";
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver= null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver= null;
            saving= false;
            savingFile= "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver= null;
            loading= false;
            loadingFile= "";
        }
        // Saves the loaded cache before the service goes away
		startSave(loadedFile);

        if (cache != null)
            cache.setListener(null);
        // From here on, the AudioCacheStore methods return their defaults: empty item, "", false
        // or NONE. Setters do nothing.
        cache= null;
    }

    /**
	 * Handles the service actions.
	 * <p/>
	 * 
	 * @param intent Intent with parameters and action
     * @param flags Intent flags
     * @param startId Service id
	 * @return START_NOT_STICKY
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        String action = intent.getAction();
		// Start service
        if ( action.equals("com.mivorio.dev315366.app311103.AudioCache.action.START") ) {
        }
        // Save cache
        else if ( action.equals("com.mivorio.dev315366.app311103.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FILENAME");
            if( (filename == null) || (filename.length() == 0) ) {
                // SAVE_CACHE and LOAD_CACHE share this default name. A load without a filename
                // therefore reads what a save without a filename wrote.
                filename = "com.mivorio.dev315366.app311103_cache.dat";
            }
            startSave(filename);
        }
        // Load cache
        else if ( action.equals("com.mivorio.dev315366.app311103.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FILENAME");
            if( (filename == null) || (filename.length() == 0) ) {
                filename = "com.mivorio.dev315366.app311103_cache.dat";
            }
            startLoad(filename);
        }
		// Add item to cache
		else if ( action.equals("com.mivorio.dev315366.app311103.AudioCache.action.SET_ITEM") ) {
		}
		// Start downloading file and caching data
		else if ( action.equals("com.mivorio.dev315366.app311103.AudioCache.action.DOWNLOAD") ) {
            String uri= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FROM_URI");
            boolean overwrite= intent.getBooleanExtra("com.mivorio.dev315366.app311103.extra.OVERWRITE", false);
            boolean autoplay= intent.getBooleanExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", false);
            download(uri, overwrite, autoplay);
		}
        // Delete item
        else if ( action.equals("com.mivorio.dev315366.app311103.AudioCache.action.DELETE") ) {
            String uri= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FROM_URI");
            deleteItem(uri);
        }
		// Unknown actions, START and SET_ITEM do nothing. START_NOT_STICKY keeps the system from
		// recreating the service after killing it unless start requests are still pending.
		return Service.START_NOT_STICKY;
	}

    /** Allows clients to rebind. */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receives the loader's results. Only broadcasts whose filename equals loadingFile are
     * handled, and loadingFile is reset to "" once one of them is handled, so late or repeated
     * results for the same file are dropped.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service= service;
        }

        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action= intent.getAction();
            // Cache file loaded
            if ("com.mivorio.dev315366.app311103.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FILENAME");
                // Continue processing if current cache file was loaded
                if( (filename != null) && filename.equals(service.loadingFile) ) {
                    Parcelable parcelable = intent.getParcelableExtra("com.mivorio.dev315366.app311103.extra.AUDIO_CACHE");
                    service.loadedFile= filename;
                    // The loaded map replaces the whole in-memory cache. Items set on the previous
                    // map are no longer seen through this service. The cast requires the loader to
                    // send an AudioCacheMap.
                    service.cache= (AudioCacheMap)parcelable;
                    // Loaded file is no longer pending
                    if ( filename.equals(service.pendingFile) ) {
                        service.pendingFile= "";
                    }
                    // The listener set in onCreate was attached to the previous map object, so the
                    // replacement map gets its own listener here.
                    service.cache.setListener(new LoadedCacheListener(this));
                    service.broadcastLoaded(filename);
                    service.loading= false;
                    service.loadingFile= "";
                }
            }
            // Cache loading was interrupted
            else if ("com.mivorio.dev315366.app311103.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FILENAME");
                // Continue processing if current cache file was interrupted
                if( (filename != null) && filename.equals(service.loadingFile) ) {
                    service.broadcastCancelled(filename);
                    service.loading= false;
                    service.loadingFile= "";
                }
            }
            // Cache file load error
            else if ("com.mivorio.dev315366.app311103.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FILENAME");
                // Continue processing if current cache file failed
                if( (filename != null) && filename.equals(service.loadingFile) ) {
                    service.broadcastError();
                    service.loading= false;
                    service.loadingFile= "";
                }
            }
        }
    }

    /**
     * Receives the saver's results. SAVED, CANCELLED and ERROR all end the save the same way and
     * then start loading pendingFile. A cache switch requested through loadCache therefore goes
     * ahead even when saving the old cache failed.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service= service;
        }

        /**
         * Handles cache saver broadcasts
         *
         * @param context to start service on
         * @param intent That contains action
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action= intent.getAction();
            // Cache file saved
            if ("com.mivorio.dev315366.app311103.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FILENAME");
                // Continue processing if current cache file was saved
                if( (filename != null) && filename.equals(service.savingFile) ) {
                    service.broadcastSaved(filename);
                    service.saving= false;
                    service.savingFile= "";
                    // If some other cache file was queued, starts loading it
                    if ( (service.pendingFile != null) && (service.pendingFile.length() > 0) ) {
                        // startLoad clears pendingFile only when it actually starts. The next line
                        // clears it anyway, so a pending file that startLoad skipped, for example
                        // because it is already loading, is not retried.
                        service.startLoad(service.pendingFile);
                        service.pendingFile= "";
                    }
                }
            }
            // Cache saving was interrupted
            else if ("com.mivorio.dev315366.app311103.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FILENAME");
                // Continue processing if current cache file was interrupted
                if( (filename != null) && filename.equals(service.savingFile) ) {
                    service.broadcastCancelled(filename);
                    service.saving= false;
                    service.savingFile= "";
                    // If some other cache file was queued, starts loading it
                    if ( (service.pendingFile != null) && (service.pendingFile.length() > 0) ) {
                        service.startLoad(service.pendingFile);
                        service.pendingFile= "";
                    }
                }
            }
            // Cache file save error
            else if ("com.mivorio.dev315366.app311103.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FILENAME");
                // Continue processing if current cache file failed
                if( (filename != null) && filename.equals(service.savingFile) ) {
                    service.broadcastError();
                    service.saving= false;
                    service.savingFile= "";
                    // If some other cache file was queued, starts loading it
                    if ( (service.pendingFile != null) && (service.pendingFile.length() > 0) ) {
                        service.startLoad(service.pendingFile);
                        service.pendingFile= "";
                    }
                }
            }
        }
    }

    /**
     * Receives the downloader's results. Every branch ignores uris that the current cache has no
     * item for, such as items dropped when a loaded cache replaced the map.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service= service;
        }

        /**
         * Process intent
         * <p/>
         *
         * @param context to start service on
         * @param intent That contains action
         */
        @Override
        public void onReceive(Context context, Intent intent)
            {
            String action= intent.getAction();
            // Started downloading file into local path
            if ("com.mivorio.dev315366.app311103.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FROM_URI");
                if( (uri != null) && (uri.length() > 0) && service.cache.hasItem(uri) ) {
                    String filename= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.TO_PATH");
                    service.cache.setStatus(uri, CacheState.DOWNLOADING);
                    service.broadcastDownloading(uri, filename);
                }
            }
            // Item downloaded
            if ("com.mivorio.dev315366.app311103.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FROM_URI");
                if( (uri != null) && (uri.length() > 0) && service.cache.hasItem(uri) ) {
                    String filename= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.TO_PATH");
                    // This is the flag that deleteItem clears when the file is found missing.
                    service.cache.setCached(uri, true);
                    service.cache.setStatus(uri, CacheState.DOWNLOADED);
                    boolean autoplay= intent.getBooleanExtra("com.mivorio.dev315366.app311103.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(uri, filename, autoplay);
                }
            }
            // Item download was cancelled
            else if ("com.mivorio.dev315366.app311103.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FROM_URI");
                if( (uri != null) && (uri.length() > 0) && service.cache.hasItem(uri) ) {
                    service.cache.setStatus(uri, CacheState.CANCELLED);
                }
            }
            // Can't download file
            else if ("com.mivorio.dev315366.app311103.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.FROM_URI");
                if( (uri != null) && (uri.length() > 0) && service.cache.hasItem(uri) ) {
                    service.cache.setStatus(uri, CacheState.ERROR);
                    String error= intent.getStringExtra("com.mivorio.dev315366.app311103.extra.ERROR_MESSAGE");
                    // A non-empty message goes out with the uri through broadcastErrorMessage.
                    // Otherwise the generic ERROR broadcast, with an empty FILE extra, is sent.
                    if ( (error != null) && (error.length() > 0) ) {
                        service.broadcastErrorMessage(uri, error);
                    }
                    else {
                        service.broadcastError();
                    }
                }
            }
        }
    }

}
