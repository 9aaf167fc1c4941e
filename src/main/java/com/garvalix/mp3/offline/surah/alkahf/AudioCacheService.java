/*
 * Runs as an Android service that owns the current AudioCacheMap, which maps source URIs to
 * downloaded audio files, and starts FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater to do the work. Requests come in as onStartCommand actions or as direct calls
 * through the binder returned by onBind. Results come back as local broadcasts caught by four
 * receivers that onCreate registers and onDestroy removes, and the service passes them on under
 * its own AudioCache actions. A static registry keyed by cache filename holds maps between the
 * service and its helpers, and the filename of the load or save in progress is kept so duplicate
 * requests are skipped. activeDownloads and pendingDownloads track queued downloads; when the
 * count falls to zero the map is saved if lastModifiedTime is past lastSavedTime and the
 * foreground notification is removed.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also acts as an AudioCacheListener; the query methods isDownloaded, isInCache, getFilePath and
 * getCacheItem return false, "" or an empty item when cacheMap is null, which is the state after
 * onDestroy.
 */
public class AudioCacheService extends Service
  implements AudioCacheListener
{
  /**
   * Static, so it outlives any one service instance and is shared with any class that calls
   * getCache; created on the first registerCache. ConcurrentHashMap rejects null keys and values,
   * which is why a null cache removes the entry instead of storing it.
   */
  private static Map<String, AudioCacheMap> audioCaches;
  private FileDownloaderReceiver downloaderReceiver;
  LocalBroadcastManager localBroadcastManager;
  /**
   * Name of the cache file whose map is in cacheMap; the empty string means none is selected, and
   * save or load requests that fall back to it then do nothing because empty names are ignored.
   */
  String currentFilename = "";
  /**
   * Set to the time a SAVED reply arrives for savingFilename; hasChanges compares it with
   * lastModifiedTime.
   */
  private long lastSavedTime;
  /**
   * Stamped by every item status change and after a load or merge, so the map counts as unsaved
   * until a later SAVED reply.
   */
  private long lastModifiedTime;
  /**
   * Filename of the save in flight, or "" when none; saveCache skips a second request for the same
   * name, and the saver receiver ignores replies for other names.
   */
  private String savingFilename;
  /**
   * Filename of the load in flight, or "" when none; loadCache skips a repeat request, and the
   * loader receiver reports cancellations and errors only for this name.
   */
  private String loadingFilename;
  /**
   * A filename to load once the current save ends; each saver reply that matches savingFilename
   * loads it and clears it, and loadCache clears it when it starts that same load.
   */
  private String queuedFilename = "";
  /**
   * Source URIs whose downloads this service still expects to end; null when empty, so every
   * reader goes through a null check such as isPending.
   */
  private Set<String> pendingDownloads;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Number of downloads holding the foreground notification: downloadFile adds one per queued
   * download, and finished, cancelled or failed downloads take one away, clamped so it never stays
   * below zero.
   */
  private int activeDownloads;
  /**
   * Built once and reused so progress updates change the same notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Optional extra receiver of every status change, called after the STATUS_CHANGE broadcast is
   * sent.
   */
  private AudioCacheListener.CacheStatusListener listener;

  /**
   * Receives delete results from the map: a successful delete becomes a DELETED broadcast, a
   * failed one an ERROR broadcast whose message names the path that could not be removed.
   */
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
  {
    @Override
    public final void onDeleted(String fromUri, String toPath, boolean deleted)
    {
      if (deleted)
        broadcastDeleted(fromUri, toPath);
      else
        broadcastSaveError(fromUri, getString(R.string.unable_to_delete_file, new Object[] { toPath }));
    }
  };

  /**
   * Replaced by selectCache and by a merge-and-delete load, and set to null in onDestroy; the
   * methods below check for null before using it.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

  /**
   * Attached as statusListener to whichever map is current, so item state changes from that map
   * reach this service.
   */
  private AudioCacheListener.CacheStatusListener cacheItemListener = new AudioCacheListener.CacheStatusListener()
  {
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheState state)
    {
      // Marks the map as changed, so hasChanges becomes true and the next saveIfChanged writes the
      // map.
      lastModifiedTime = System.currentTimeMillis();
      Intent statusIntent = new Intent();
      statusIntent.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.STATUS_CHANGE");
      statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The state is sent by enum name, so receivers compare it against CacheItem.CacheState
      // names.
      statusIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.STATUS", state.name());
      statusIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILE", fromUri);
      localBroadcastManager.sendBroadcast(statusIntent);

      if (listener != null)
        listener.setStatus(fromUri, state);
    }
  };

  /**
   * Null or empty filenames are ignored; a null cache removes the name. Example:
   * registerCache("a", m) followed by registerCache("a", null) leaves "a" unregistered, so
   * getCache("a") returns null again.
   */
  public static void registerCache(String filename, AudioCacheMap cache)
  {
    if ((filename != null) && (filename.length() > 0)) {
      if (audioCaches == null) {
        audioCaches = new ConcurrentHashMap<>();
      }

      if (audioCaches != null) {
        if (cache != null) {
          audioCaches.put(filename, cache);
        } else {
          audioCaches.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name, before any map has been registered, or when nothing is
   * registered under the name.
   */
  public static AudioCacheMap getCache(String filename)
  {
    if ((filename != null) && (filename.length() > 0) && (audioCaches != null)) {
      return audioCaches.get(filename);
    }

    return null;
  }

  /**
   * Reads the "notfound_" flag that markNotFound writes for the name in the private
   * "AudioCacheService" preferences; an empty name or an unset flag gives false, and the name must
   * not be null because its length is read first.
   */
  static boolean wasNotFound(Context context, String filename)
  {
    boolean notfound = false;

    if (filename.length() > 0) {
      SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

      if (settings != null) {
        notfound = settings.getBoolean("notfound_" + filename, false);
      }
    }

    return notfound;
  }

  /**
   * Records that the named cache file is gone; apply() updates the in-memory preferences at once
   * and writes them to disk in the background.
   */
  private static void markNotFound(Context context, String filename)
  {
    if ((filename != null) && (filename.length() > 0)) {
      SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();

        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Example: a status change at time 1000 after a SAVED reply at 900 gives true; a later SAVED
   * reply at 1200 makes it false again. Both times come from System.currentTimeMillis.
   */
  private boolean hasChanges()
  {
    return this.lastModifiedTime > this.lastSavedTime;
  }

  /**
   * Saves under currentFilename, so nothing happens when no cache is selected.
   */
  private void saveIfChanged() {
    if (hasChanges()) {
      saveCache(this.currentFilename, this.cacheMap);
    }
  }

  /**
   * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
   * registered under the name before AudioCacheSaver starts, because the saver's intent carries
   * only the filename.
   */
  private void saveCache(String filename, AudioCacheMap cache)
  {
    if ((filename != null) && (filename.length() > 0) && (cache != null) && (!filename.equals(this.savingFilename))) {
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, cache);
      saveIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME", filename);
      // savingFilename is set before the start call, so a second request for the same name made
      // before the saver replies is dropped.
      this.savingFilename = filename;
      // ContextCompat falls back to a plain startService below API 26.
      ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  /**
   * Saves the current map under the given name, which may differ from currentFilename, for example
   * when a SAVE_CACHE intent names another file.
   */
  final void startSave(String filename) {
    saveCache(filename, this.cacheMap);
  }

  /**
   * Starts AudioCacheLoader for a non-empty name unless that name is already loading; the result
   * arrives later in AudioCacheLoaderReceiver, which clears loadingFilename.
   */
  final void loadCache(String filename) {
    if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.loadingFilename))) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME", filename);
      this.loadingFilename = filename;
      startService(intent);
      // A queued load that is started here no longer needs to wait for a save to end.
      if (filename.equals(this.queuedFilename)) {
        this.queuedFilename = "";
      }
    }
  }

  /**
   * Makes the map for filename current. With no registered map, a new empty one is made current,
   * registered and loaded from file, and the loader's LOADED reply then calls this again with
   * forceLoad true. With a registered map, its listeners are pointed at this service and, when
   * forceLoad is set and it is not already current, merge is called on it with the current map
   * before it replaces that map.
   */
  final void selectCache(String filename, boolean forceLoad)
  {
    AudioCacheMap cache = getCache(filename);

    if (cache == null) {
      // The previous map is dropped here without a merge.
      this.cacheMap = new AudioCacheMap(this.mapListener);
      this.cacheMap.statusListener = this.cacheItemListener;
      registerCache(filename, this.cacheMap);
      loadCache(filename);
    } else {
      // Listeners are reassigned because the registered map may have been made with another
      // listener or none.
      cache.deleteListener = this.mapListener;
      cache.statusListener = this.cacheItemListener;

      if ((forceLoad) && (this.cacheMap != null) && (cache != this.cacheMap)) {
        cache.merge(this.cacheMap);
      }
      this.cacheMap = cache;
    }

    // Set on both paths, even while the load is still running, so download events tagged with this
    // name already count as current.
    this.currentFilename = filename;
  }

  /**
   * Each bind gets a new binder wrapping this instance, through which callers reach the public
   * methods directly.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    return new ServiceBinder<>(this);
  }

  /**
   * Prepares the notification channel, the current map and the four local receivers; each receiver
   * is only made when its field is null, so it is never registered twice by one instance.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));

    // Channels exist only on API 26 and above. IMPORTANCE_LOW makes no sound.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.audio_manager_notification_channel);

      // "audio_cache" must match the channel id given to the builder in getNotificationBuilder, or
      // the download notification has no channel on API 26 and above.
      NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
      // VISIBILITY_SECRET keeps the download notification off the lock screen; badges, lights and
      // vibration are also turned off.
      mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mChannel.setShowBadge(false);
      mChannel.enableLights(false);
      mChannel.enableVibration(false);
      this.notificationManager.createNotificationChannel(mChannel);
    }

    // A fresh map replaces the shared EMPTY instance so that setting the listener below does not
    // change that shared object.
    if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY))
    {
      this.cacheMap = new AudioCacheMap(this.mapListener);
    }

    this.cacheMap.statusListener = this.cacheItemListener;

    // Receivers go through LocalBroadcastManager, so they only hear broadcasts sent inside this
    // app's process.
    if (this.downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.downloaderReceiver = new FileDownloaderReceiver();

      if (this.downloaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
      }

    }

    if (this.saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.alkahf.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.saverReceiver = new AudioCacheSaverReceiver();

      if (this.saverReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
        // Starting with "" means no save is in flight, so the first saveCache is not blocked.
        this.savingFilename = "";
      }

    }

    if (this.loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.alkahf.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.loaderReceiver = new AudioCacheLoaderReceiver();

      if (this.loaderReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
        // Likewise no load is in flight at start.
        this.loadingFilename = "";
      }

    }

    if (this.updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.garvalix.mp3.offline.surah.alkahf.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.garvalix.mp3.offline.surah.alkahf.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      this.updaterReceiver = new AudioCacheUpdaterReceiver();

      if (this.updaterReceiver != null)
        this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
    }
  }

  /**
   * Unregisters the receivers, saves the map if changed, then detaches the map from this service.
   */
  @Override
  public void onDestroy()
  {
    if (this.downloaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }

    if (this.saverReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFilename = "";
    }

    if (this.loaderReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFilename = "";
    }

    if (this.updaterReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }

    // Runs after savingFilename has been reset to "", so the same-name guard in saveCache cannot
    // block this last save; its SAVED reply arrives after the saver receiver is gone and is not
    // seen by this instance.
    saveIfChanged();

    // The map stays in the static registry, so its listeners are cleared to stop it from calling
    // into this destroyed service.
    if (this.cacheMap != null) {
      this.cacheMap.statusListener = null;
      this.cacheMap.deleteListener = null;
    }

    this.cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * Dispatches on the intent's action; the intent and its action must be non-null, since
   * getAction() and equals are used without a check. START and SET_ITEM are accepted without
   * further work, and an unknown action is ignored.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();

    if (action.equals("com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.START")) {
    }
    else if (action.equals("com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");

      // A missing or empty FILENAME extra falls back to the current cache; if both are empty,
      // startSave ignores the request.
      if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0))
      {
        filename = this.currentFilename;
      }

      boolean ifChanged = 
        intent.getBooleanExtra("com.garvalix.mp3.offline.surah.alkahf.extra.ONLY_IF_CHANGED", false);

      // With ONLY_IF_CHANGED true the save is skipped when nothing changed since the last SAVED
      // reply; without the extra the save is requested every time, still subject to the same-name
      // guard in saveCache.
      if ((!ifChanged) || (hasChanges())) {
        startSave(filename);
      }
    }
    else if (action.equals("com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");

      // Same fallback as SAVE_CACHE; an empty result makes loadCache do nothing.
      if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0))
      {
        filename = this.currentFilename;
      }

      loadCache(filename);
    }
    else if (action.equals("com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.SET_ITEM")) {
    }
    else if (action.equals("com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.DOWNLOAD")) {
      // The boolean result is not returned to the sender; outcomes arrive as local broadcasts.
      downloadFile(
        intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI"), 
        intent.getBooleanExtra("com.garvalix.mp3.offline.surah.alkahf.extra.OVERWRITE", false), 
        intent.getBooleanExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY", false), 
        intent.getParcelableExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.DELETE")) {
      // The result of the delete request is likewise dropped here.
      deleteFile(intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI"));
    }

    // START_NOT_STICKY: the system does not recreate the service with a null intent after killing
    // it.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * Returning true asks the system to call onRebind when clients bind again after all have
   * unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Created once with the "audio_cache" channel and an ongoing, alert-once style; callers change
   * only the content text and progress before build().
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = 
        new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }

    return this.notificationBuilder;
  }

  /**
   * ArraySet keeps a small set compact; a URI already present is not added twice.
   */
  private void addPendingDownload(String fromUri) {
    if (this.pendingDownloads == null) {
      this.pendingDownloads = new ArraySet<>();
    }

    this.pendingDownloads.add(fromUri);
  }

  /**
   * False for a null URI or when no download is pending.
   */
  final boolean isPending(String fromUri) {
    return (this.pendingDownloads != null) && (fromUri != null) && (this.pendingDownloads.contains(fromUri));
  }

  /**
   * Sent after a download finishes or after the updater records one; carries the source URI and
   * the file path.
   */
  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent downloadedIntent = new Intent();
    downloadedIntent.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.DOWNLOADED");
    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    downloadedIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI", fromUri);
    downloadedIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(downloadedIntent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent deletedIntent = new Intent();
    deletedIntent.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.DELETED");
    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    deletedIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI", fromUri);
    deletedIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TO_PATH", toPath);
    this.localBroadcastManager.sendBroadcast(deletedIntent);
  }

  /**
   * Sends an ERROR broadcast with an empty FILE extra and no message, for cases where no item or
   * text is at hand.
   */
  final void broadcastError() {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILE", "");
    this.localBroadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Unlike broadcastError, names the item and carries a message; used for delete failures.
   */
  final void broadcastSaveError(String fromUri, String message) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.ERROR_MESSAGE", message);
    errorIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILE", fromUri);
    this.localBroadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Tells listeners that a cache file finished loading into the current map.
   */
  final void broadcastLoaded(String filename) {
    Intent loadedIntent = new Intent();
    loadedIntent.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.LOADED");
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(loadedIntent);
  }

  /**
   * Used for cancelled loads and saves; carries the filename, not a URI.
   */
  final void broadcastCancelled(String filename) {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.CANCELLED");
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cancelledIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(cancelledIntent);
  }

  /**
   * Downloads without overwrite or autoplay.
   */
  public final boolean downloadWithDefaults(String fromUri)
  {
    return downloadFile(fromUri, false, false, null);
  }

  /**
   * Returns true when the URI is already pending, already present on disk, or newly queued;
   * returns false when there is no map, the URI is null or empty, or ConnectivityChecker reports
   * no connection. Queuing sets the item to QUEUED, stores its target path, starts FileDownloader
   * and puts the service in the foreground.
   */
  public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
  {
    // A repeated request for a URI in flight is answered true without starting a second download
    // or counting it again.
    if (isPending(fromUri)) {
      return true;
    }

    if ((this.cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
      // overwrite only decides whether this check is made; the downloader itself is always given
      // OVERWRITE false below.
      if ((!overwrite) && (this.cacheMap.isCached(fromUri))) {
        String path = this.cacheMap.getPath(fromUri);

        // A cached entry whose file has since gone from disk falls through and is downloaded
        // again.
        if (new File(path).exists()) {
          this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

          Intent exists = new Intent();
          exists.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.ALREADY_IN_CACHE");
          exists.addCategory(Intent.CATEGORY_DEFAULT);
          exists.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI", fromUri);
          exists.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TO_PATH", path);
          this.localBroadcastManager.sendBroadcast(exists);
          return true;
        }
      }

      if (ConnectivityChecker.isAvailable()) {
        this.cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // The cache directory is created before the downloader writes into it; mkdirs also makes
        // missing parents and leaves an existing directory as it is.
        File queuedFile = new File(this.cacheMap.getDirectory());
        queuedFile.mkdirs();

        // The new path replaces any earlier one for the URI, and it is read back from the map so
        // the downloader gets the stored value.
        String toPath = this.cacheMap.generatePath(fromUri);

        this.cacheMap.setPath(fromUri, toPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI", fromUri);
        String filename = this.cacheMap.getPath(fromUri);
        intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TO_PATH", filename);
        intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache name; FileDownloaderReceiver compares this to
        // currentFilename to decide which map should record the result.
        intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
          intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.garvalix.mp3.offline.surah.alkahf.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // The count is raised here and lowered only in the receivers, so a download that never
        // sends a terminal broadcast keeps the count above zero and the notification in place.
        this.activeDownloads += 1;
        // The foreground notification is posted once a download is queued; the last one to end
        // removes it.
        startForeground(R.id.audio_download_notification, notification);

        startService(intent);

        // Marked pending so a repeated request returns early above, and so terminal broadcasts for
        // this URI take it off the count.
        addPendingDownload(fromUri);

        return true;
      }
    }

    return false;
  }

  /**
   * Uses hasItem, while isInCache uses isCached, so the two can answer differently for the same
   * URI.
   */
  public final boolean isDownloaded(String fromUri)
  {
    if (this.cacheMap != null) {
      return this.cacheMap.hasItem(fromUri);
    }

    return false;
  }

  public final boolean isInCache(String fromUri)
  {
    if (this.cacheMap != null) {
      return this.cacheMap.isCached(fromUri);
    }

    return false;
  }

  /**
   * Sets only the downloaded flag; no file is touched.
   */
  public final void setCacheFlag(String fromUri, boolean state)
  {
    if (this.cacheMap != null)
      this.cacheMap.setDownloaded(fromUri, state);
  }

  /**
   * Returns false for a null map, an empty URI, no connection, or an entry that is not cached, and
   * true otherwise, even when the stored path is empty and nothing is done. An existing file is
   * deleted by FileDeleteTask, and its result arrives later in the callback.
   */
  public final boolean deleteFile(final String fromUri)
  {
    if ((this.cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
      return false;
    }

    if (!ConnectivityChecker.isAvailable()) {
      return false;
    }

    if (this.cacheMap.isCached(fromUri)) {
      final String path = this.cacheMap.getPath(fromUri);
      if ((path != null) && (path.length() > 0)) {
        File file = new File(path);
        if (file.exists()) {
          new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
          {
            @Override
            public void onResult(boolean result)
            {
              // On success the entry is kept with its downloaded flag cleared and status READY,
              // then DELETED is broadcast; on failure an ERROR broadcast names the path.
              if (result) {
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastDeleted(fromUri, path);
              } else {
                broadcastSaveError(fromUri, getString(R.string.unable_to_delete_file, new Object[] { path }));
              }
            }
          }).execute(new String[] { path });
        } else {
          // A file already gone from disk is treated as deleted: the flags are reset at once and
          // no DELETED broadcast is sent.
          this.cacheMap.setDownloaded(fromUri, false);
          this.cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Returns "" when there is no map.
   */
  public final String getFilePath(String fromUri)
  {
    if (this.cacheMap != null) {
      return this.cacheMap.getPath(fromUri);
    }

    return "";
  }

  /**
   * A stored path that is not absolute lies in the cache directory.
   */
  public final String getFullPath(String path)
  {
    // Example: "song.mp3" with cache directory "/data/cache" gives "/data/cache/song.mp3", while
    // "/sdcard/x.mp3" is returned as given. A relative path needs a non-null map.
    return new File(path).isAbsolute() ? path : new File(this.cacheMap.getDirectory(), path).getPath();
  }

  /**
   * Returns CacheItem.empty() rather than null when there is no map.
   */
  public final CacheItem getCacheItem(String fromUri)
  {
    if (this.cacheMap != null) {
      return this.cacheMap.getItem(fromUri);
    }

    return CacheItem.empty();
  }

  public final void setStatus(String fromUri, CacheItem.CacheState status)
  {
    // Does nothing when there is no map.
    if (this.cacheMap != null)
      this.cacheMap.setStatus(fromUri, status);
  }

  /**
   * The progress value is passed to the map unchanged; nothing happens without a map.
   */
  public final void setProgress(String fromUri, int progress)
  {
    if (this.cacheMap != null)
      this.cacheMap.setProgress(fromUri, progress);
  }

  /**
   * Handles FileDownloader broadcasts. An event is applied to the current map only when its
   * AUDIO_CACHE_FILENAME matches currentFilename or the map already has an entry for the URI; a
   * finished download tagged for another cache is also handed to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public FileDownloaderReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUDIO_CACHE_FILENAME");

      // False for a missing tag; such events still apply when the map already has the URI.
      boolean isCurrentFile = (filename != null) && (filename.equals(AudioCacheService.this.currentFilename));

      if ("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if ((isCurrentFile) || (AudioCacheService.this.cacheMap.hasItem(fromUri)))
          {
            String toPath = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TO_PATH");
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

            // Marks the URI pending even when the download was started elsewhere, so its terminal
            // broadcast is then counted off activeDownloads.
            AudioCacheService.this.addPendingDownload(fromUri);

            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.DOWNLOADING");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadedIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TO_PATH", toPath);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadedIntent);
          }
        } }
      if ("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if ((isCurrentFile) || (AudioCacheService.this.cacheMap.hasItem(fromUri)))
          {
            String toPath = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TO_PATH");
            AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

            // The count is reduced only for downloads this service tracks: for example, a download
            // tagged for another cache whose URI is not pending leaves activeDownloads as it is.
            boolean shouldDecrement = true;

            if ((!isCurrentFile) && (!AudioCacheService.this.isPending(fromUri))) {
              shouldDecrement = false;
            }
            // When AUTOPLAY is set the PendingIntent from the request is sent; a cancelled
            // PendingIntent is ignored and the download still counts as done.
            if (intent.getBooleanExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY", false)) {
              PendingIntent playIntent = intent.getParcelableExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY_INTENT");
              if (playIntent != null) {
                try {
                  playIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                }
              }
            }

            // The URI is removed whether or not it was counted, and the set returns to null once
            // empty.
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(fromUri);

              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }

            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

            // When the last tracked download ends, the map is saved if changed and
            // stopForeground(true) also removes the notification.
            if (shouldDecrement) {
              AudioCacheService.this.activeDownloads -= 1;

              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }

          // Also runs after the block above when the map held the URI but the tag names another
          // cache, so that cache's file is updated too.
          if (!isCurrentFile)
          {
            String toPath = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TO_PATH");

            // The download belongs to another cache file, so let the updater record it there
            if ((filename != null) && (filename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
              Intent startIntent = new Intent("com.garvalix.mp3.offline.surah.alkahf.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

              if (intent != null) {
                // All downloader extras are copied first, so the updater receives AUTOPLAY and
                // AUTOPLAY_INTENT as well as the three keys set next.
                startIntent.putExtras(intent.getExtras());
              }

              startIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUDIO_CACHE_FILENAME", filename);
              startIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.KEY", fromUri);
              startIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PATH", toPath);

              // AudioCacheUpdaterReceiver listens for the updater's SAVED, CANCELLED and ERROR
              // actions.
              ContextCompat.startForegroundService(AudioCacheService.this, startIntent);
            }
          }
        }
      }
      else if ("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if ((isCurrentFile) || (AudioCacheService.this.cacheMap.hasItem(fromUri)))
          {
            // Both byte counts are cast to int for the progress bar, so sizes above
            // Integer.MAX_VALUE bytes wrap; a missing extra gives 0. Example: 1,250,000 of
            // 5,000,000 bytes shows a quarter-full bar.
            long progress = intent.getLongExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PROGRESS_BYTES", 0L);
            long fileSize = intent.getLongExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TOTAL_BYTES", 0L);
            String path = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TO_PATH");

            String toPath = "";

            if (path != null) {
              toPath = path;

              // Keeps only the text after the last '/', or after the last backslash when there is
              // no '/'. A path with neither character is shown whole.
              int pathIndex = toPath.lastIndexOf('/');

              if (pathIndex < 0) {
                pathIndex = toPath.lastIndexOf('\\');
              }

              // Example: "/data/files/cache/abc.mp3" becomes "abc.mp3".
              if (pathIndex >= 0) {
                toPath = toPath.substring(pathIndex + 1);
              }

            }

            Notification notification = AudioCacheService.this.getNotificationBuilder()
              .setContentText(toPath)
              .setProgress((int)fileSize, (int)progress, false)
              .build();
            // Using the startForeground id updates the foreground notification in place instead of
            // adding a second one.
            AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // CANCELLED is set for every applicable event, but the count falls only for current-cache
        // or pending downloads.
        String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if ((isCurrentFile) || (AudioCacheService.this.cacheMap.hasItem(fromUri)))
          {
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

            if ((isCurrentFile) || (AudioCacheService.this.isPending(fromUri))) {
              if (AudioCacheService.this.pendingDownloads != null) {
                AudioCacheService.this.pendingDownloads.remove(fromUri);

                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                  AudioCacheService.this.pendingDownloads = null;
                }
              }

              AudioCacheService.this.activeDownloads -= 1;

              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }
        } }
      // Errors with a message are sent on with that message and the URI; without one,
      // broadcastError sends an ERROR with an empty FILE extra.
      if ("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if ((isCurrentFile) || (AudioCacheService.this.cacheMap.hasItem(fromUri)))
          {
            AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

            String errorMessage = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILE", fromUri);
              AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
            }
            else {
              AudioCacheService.this.broadcastError();
            }

            // Same bookkeeping as for a cancelled download.
            if ((isCurrentFile) || (AudioCacheService.this.isPending(fromUri))) {
              if (AudioCacheService.this.pendingDownloads != null) {
                AudioCacheService.this.pendingDownloads.remove(fromUri);

                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                  AudioCacheService.this.pendingDownloads = null;
                }
              }

              AudioCacheService.this.activeDownloads -= 1;

              if (AudioCacheService.this.activeDownloads <= 0) {
                AudioCacheService.this.activeDownloads = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheUpdater results keyed by the KEY extra. SAVED always produces a DOWNLOADED
   * broadcast, and only for a pending URI is it removed and counted off; CANCELLED and ERROR are
   * acted on only for pending URIs and send no broadcast.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    public AudioCacheUpdaterReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvalix.mp3.offline.surah.alkahf.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.KEY");

        if ((fromUri != null) && (fromUri.length() > 0)) {
          String toPath = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY", false);

          // Autoplay works as in FileDownloaderReceiver; a cancelled PendingIntent is ignored.
          if (autoplay) {
            PendingIntent playIntent = intent.getParcelableExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY_INTENT");

            if (playIntent != null) {
              try {
                playIntent.send();
              }
              catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // A pending URI here is one this service counted, so it is taken off the set and the
          // count before the save check.
          if (AudioCacheService.this.isPending(fromUri)) {
            if (AudioCacheService.this.pendingDownloads != null) {
              AudioCacheService.this.pendingDownloads.remove(fromUri);

              if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                AudioCacheService.this.pendingDownloads = null;
              }
            }

            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

            AudioCacheService.this.activeDownloads -= 1;

            if (AudioCacheService.this.activeDownloads <= 0) {
              AudioCacheService.this.activeDownloads = 0;
              AudioCacheService.this.saveIfChanged();
              AudioCacheService.this.stopForeground(true);
            }
          }
          else {
            AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if ("com.garvalix.mp3.offline.surah.alkahf.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.KEY");

        if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.isPending(fromUri))) {
          if (AudioCacheService.this.pendingDownloads != null) {
            AudioCacheService.this.pendingDownloads.remove(fromUri);

            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
              AudioCacheService.this.pendingDownloads = null;
            }
          }

          AudioCacheService.this.activeDownloads -= 1;

          if (AudioCacheService.this.activeDownloads <= 0) {
            AudioCacheService.this.activeDownloads = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          }
        }
      } else if ("com.garvalix.mp3.offline.surah.alkahf.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.KEY");

        if ((fromUri != null) && (fromUri.length() > 0) && (AudioCacheService.this.isPending(fromUri))) {
          if (AudioCacheService.this.pendingDownloads != null) {
            AudioCacheService.this.pendingDownloads.remove(fromUri);

            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
              AudioCacheService.this.pendingDownloads = null;
            }
          }

          AudioCacheService.this.activeDownloads -= 1;

          if (AudioCacheService.this.activeDownloads <= 0) {
            AudioCacheService.this.activeDownloads = 0;
            AudioCacheService.this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results. A plain LOADED is acted on only for currentFilename; a
   * LOADED with MERGE_AND_DELETE for another name folds that cache into the current state and
   * removes its file; CANCELLED, FILE_NOT_FOUND and ERROR without the merge flag matter only for
   * the name in loadingFilename.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.garvalix.mp3.offline.surah.alkahf.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");

        if ((filename != null) && (filename.length() > 0))
        {
          // Path for folding another cache file into the current one; a reply for currentFilename
          // itself is ignored here.
          if (intent.getBooleanExtra("com.garvalix.mp3.offline.surah.alkahf.extra.MERGE_AND_DELETE", false))
          {
            // Merge the loaded cache into the current one, then delete its file
            if ((filename != null) && (filename.length() > 0) && (!filename.equals(AudioCacheService.this.currentFilename))) {
              // Nothing happens if no map is registered under the name.
              AudioCacheMap cache = AudioCacheService.getCache(filename);

              if (cache != null) {
                if (cache != null) {
                  cache.deleteListener = AudioCacheService.this.mapListener;
                  cache.statusListener = AudioCacheService.this.cacheItemListener;

                  // merge is called on the loaded map with the current map as argument, and the
                  // loaded map then becomes current and is registered under currentFilename, so
                  // the other name's entries now live under the current name.
                  if ((cache != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                    cache.merge(AudioCacheService.this.cacheMap);
                  }

                  AudioCacheService.this.cacheMap = cache;
                  AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory;
                // the delete result is ignored.
                File file = AudioCacheService.this.getFileStreamPath(filename);

                String path = file.getAbsolutePath();

                if (file.exists()) {
                  new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                    }
                  }).execute(new String[] { path });
                }

                // After these steps wasNotFound reports the name, and getCache returns null for
                // it.
                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                if ((filename != null) && (filename.length() > 0) && (AudioCacheService.audioCaches != null)) {
                  AudioCacheService.audioCaches.remove(filename);
                }

                // Stamping the time makes hasChanges true, so the merged map is saved under
                // currentFilename at the next saveIfChanged.
                AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastLoaded(filename);
              }
            }
          } else if (filename.equals(AudioCacheService.this.currentFilename)) {
            // forceLoad true merges the map just loaded with the current one when they differ; a
            // LOADED for any other name without the merge flag is ignored.
            AudioCacheService.this.selectCache(filename, true);

            if (filename.equals(AudioCacheService.this.queuedFilename)) {
              AudioCacheService.this.queuedFilename = "";
            }

            AudioCacheService.this.lastModifiedTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastLoaded(filename);
            // Cleared only after the reply is handled, so loadCache accepts the same name again
            // afterwards.
            AudioCacheService.this.loadingFilename = "";
          }
        }

      }
      else if ("com.garvalix.mp3.offline.surah.alkahf.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");

        // Only the load in progress is reported; replies for other names are dropped.
        if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.loadingFilename = "";
        }

      }
      else if ("com.garvalix.mp3.offline.surah.alkahf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");

        // During a merge-and-delete load a missing file is only flagged, with no error broadcast.
        if (intent.getBooleanExtra("com.garvalix.mp3.offline.surah.alkahf.extra.MERGE_AND_DELETE", false)) {
          AudioCacheService.markNotFound(AudioCacheService.this, filename);
        } else if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.loadingFilename = "";
        }

      }
      else if ("com.garvalix.mp3.offline.surah.alkahf.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");

        // Errors from merge-and-delete loads are dropped; other errors for the loading name become
        // a generic ERROR broadcast.
        if (!intent.getBooleanExtra("com.garvalix.mp3.offline.surah.alkahf.extra.MERGE_AND_DELETE", false))
          if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.loadingFilename = "";
          }
      }
    }
  }

  /**
   * Handles AudioCacheSaver results for the name in savingFilename only. Each of SAVED, CANCELLED
   * and ERROR clears savingFilename and then starts any load waiting in queuedFilename, so a load
   * queued behind a save runs whatever the save's outcome.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.garvalix.mp3.offline.surah.alkahf.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
          // The time is taken when the reply arrives, not when the save began. Example: a change
          // stamped at 1000 and a reply at 1500 make hasChanges false.
          AudioCacheService.this.lastSavedTime = System.currentTimeMillis();

          Intent savedIntent = new Intent();
          savedIntent.setAction("com.garvalix.mp3.offline.surah.alkahf.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME", filename);
          AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
          AudioCacheService.this.savingFilename = "";

          if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
            // loadCache clears queuedFilename itself when it starts that name; the clear after it
            // also covers the case where the name is already loading and loadCache returns early.
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
            AudioCacheService.this.queuedFilename = "";
          }
        }
      }
      else if ("com.garvalix.mp3.offline.surah.alkahf.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
          AudioCacheService.this.broadcastCancelled(filename);
          AudioCacheService.this.savingFilename = "";

          if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
            AudioCacheService.this.queuedFilename = "";
          }
        }
      }
      else if ("com.garvalix.mp3.offline.surah.alkahf.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
          AudioCacheService.this.broadcastError();
          AudioCacheService.this.savingFilename = "";

          if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
            AudioCacheService.this.queuedFilename = "";
          }
        }
      }
    }
  }
}
