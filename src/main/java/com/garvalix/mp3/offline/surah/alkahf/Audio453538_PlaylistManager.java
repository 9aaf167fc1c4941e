/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept in the volatile status field and
 * also, through setStatus, under the STATUS key of a private preferences file, so static helpers
 * such as readStatus and isSaved can check it from any component. The loaded or expanded playlist
 * is held in the static currentPlaylist, which expand reads and save writes out. Expand and save
 * therefore need a prior load or setCurrentPlaylist. A cancel intent is caught in onStartCommand
 * on the main thread, which flags the running FileStore or PlaylistBuilder that the worker is
 * using.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453538_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder builder = null;
    private volatile Playlist.FileStore fileStore = null;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcaster = null;
    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Preferences file that setStatus writes and readStatus reads.
     */
    private static final String PREFS_NAME =
    		"com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String ACTION_LOAD = "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static String getPrefix() {
    	return "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.";
    }

    public Audio453538_PlaylistManager() {
        super("Audio453538_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A load intent sent without
     * this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    			Audio453538_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN when the key was never written; otherwise it maps the stored enum name back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	boolean result = false;
    	PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING ||
        		status == PlaylistStatus.EXPANDING) {
        	result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	boolean result = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING ||
        		status == PlaylistStatus.EXPANDING) {
        	result = true;
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaved(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.SAVED);
    }

    /**
     * True while this process holds a playlist whose load or expansion is still running, so its
     * broadcast is still to come.
     */
    static boolean hasCachedPlaylist(ContextWrapper context) {
    	return currentPlaylist != null && isLoadingOrExpanding(context);
    }

    /**
     * Reads fileName through a new FileStore kept in the field so that a cancel can flag it.
     * Example: with a one-day max age, a file stamped 25 hours ago is marked STALE, and so is one
     * whose timestamp lies in the future. If the store reports cancelled or FAILED, null is
     * returned and status is not changed here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	fileStore = new Playlist.FileStore();
    	if (fileStore != null) {
    		try {
    			long currentTime = System.currentTimeMillis();
				fileStore.load(this, fileName);
				if (!fileStore.isCancelled() &&
						fileStore.state != Playlist.FileStore.State.FAILED) {
					long age = currentTime - fileStore.timestamp;
					if (maxAgeMillisecs > 0) {
						if (age < 0 || age > maxAgeMillisecs) {
							// File is too old
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
	    			playlist = new Playlist(fileStore, this);
	    			setStatus(PlaylistStatus.FRESH);
	    			// AudioService is told about the playlist before onHandleIntent sends the load
	    			// broadcast.
	    			AudioService.onPlaylistLoaded(playlist);
	    		}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }

	@Override
	public void onCreate() {
    	super.onCreate();
    	// Created here so that every broadcast from onHandleIntent and savePlaylist has a
    	// broadcaster, since those run only after onCreate.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish, so only a pending or running load is flagged
    	// cancelled. A pending or running build is cancelled either way.
    	if (status != PlaylistStatus.SAVING) {
        	if (fileStore != null) {
                if (fileStore.state == Playlist.FileStore.State.PENDING ||
                        	fileStore.state == Playlist.FileStore.State.RUNNING) {
                	fileStore.state = Playlist.FileStore.State.CANCELLED;
                }
            }
        }
        if (builder != null) {
        	if (builder.state == Playlist.PlaylistBuilder.BuildState.PENDING ||
        			builder.state == Playlist.PlaylistBuilder.BuildState.RUNNING) {
        		builder.cancel();
        	}
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status becomes LOADING before any work starts, so isLoadingOrExpanding reports
				// it at once.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (fileName != null && !("".equals(fileName))) {
    				playlist = loadPlaylist(fileName, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// A cancel seen through the flag or through either worker object turns even a
				// finished load into CANCELLED_LOADING.
				if (!cancelled && 
						(fileStore == null || !(fileStore.isCancelled()))
        				&& (builder == null || !(builder.isCancelled()))) {
					if (playlist != null) {
						if (playlist != null) {
	                		Intent loadedIntent = new Intent();
	                		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		// currentPlaylist is set before the broadcast, so receivers can read
	                		// it through getCurrentPlaylist.
	                		currentPlaylist = playlist;
	                		loadedIntent.putExtra(EXTRA_FILENAME, fileName);
	                		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
	                				playlist.id);
	                		broadcaster.sendBroadcast(loadedIntent);
	                	}
	                } else {
	                	// The load returned null, and EXTRA_STATUS carries whatever status
	                	// loadPlaylist left, such as STALE or NOT_FOUND.
	                	Intent notLoadedIntent = new Intent();
	                	notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                		notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
	                	broadcaster.sendBroadcast(notLoadedIntent);
	                }
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion rebuilds the playlist that a prior load put in currentPlaylist. It
				// copies that playlist's metadata and adds tracks from the four string-array
				// resources named by the extras.
				Playlist destPlaylist = currentPlaylist;
				if (destPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = destPlaylist.id;
				String fileName;
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean savePlaylist = false;
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(fileName)) {
					savePlaylist = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, destPlaylist.id);
					return;
				} else {
					if (destPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before build runs, so onStartCommand can cancel
							// it partway through.
							builder = new Playlist.PlaylistBuilder(
									destPlaylist.id, destPlaylist.title);
							if (builder != null) {
								String[] files = resources
										.getStringArray(filesId);
								String[] titles = resources
										.getStringArray(titlesId);
								String[] descriptions = resources
										.getStringArray(descriptionsId);
								String[] types = resources
										.getStringArray(typesId);
								builder.description = destPlaylist.description;
								builder.source = destPlaylist.source;
								builder.category = destPlaylist.category;
								builder.flags = destPlaylist.flags;
								playlist = builder.addTracks(files, titles,
										descriptions, types).build();
							}
						}
					}
				}
				// A cancellation takes precedence over a built result.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						// We successfully expanded the playlist.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which currentPlaylist
						// switches to below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
                			Intent expandedIntent = new Intent();
                			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = playlist;
                			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                					playlist.id);
                			broadcaster.sendBroadcast(expandedIntent);
                        }
						// The save runs in the same handler call, so status moves from EXPANDED
						// through SAVING to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    /**
     * Writes the playlist to fileName in private app storage through a FileStore. On success it
     * sets SAVED, broadcasts and returns. Every failure path, including null or empty input, falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist != null && fileName != null && !("".equals(fileName))) {
    		setStatus(PlaylistStatus.SAVING);
    		fileStore = new Playlist.FileStore(playlist);
    		if (fileStore == null) {
    			return;
    		}
    		try {
				fileStore.state = Playlist.FileStore.State.RUNNING;
				DataOutputStream out = null;
				try {
					out = new DataOutputStream(
							new BufferedOutputStream(
							openFileOutput(fileName, MODE_PRIVATE)));
					fileStore.write(out);
					fileStore.state = Playlist.FileStore.State.FINISHED;
				} catch (IOException e) {
					fileStore.state = Playlist.FileStore.State.FAILED;
					// Rethrown after marking FAILED, so the outer catch skips the success
					// broadcast.
					throw e;
				} finally {
					if (out != null) {
						// Flush has its own try so that close still runs if flushing throws.
						try {
							out.flush();
						} finally {
							out.close();
						}
					}
				}
				// We successfully saved the playlist.
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(savedIntent);
				return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(fileName, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // This runs on the main thread as the intent arrives, so a load or expand already
                // underway on the worker sees the flags. The cancel intent itself is still queued
                // and then ignored in onHandleIntent.
                cancelled = true;
                if (fileStore != null) {
                	fileStore.state = Playlist.FileStore.State.CANCELLED;
                }
                if (builder != null) {
                	builder.cancel();
                }
                // Stopping leads to onDestroy, which cancels the builder again if it is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates the field and commits synchronously, so a readStatus call right afterwards sees the
     * new value.
     */
    private void setStatus(PlaylistStatus statusIn) {
    	status = statusIn;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", statusIn.name());
                editor.commit();
            }
    	}
    }

    /**
     * Carries the current status as the reason, and adds the filename and playlist id only when
     * they are known.
     */
    private void broadcastError(String fileName, String playlistId) {
    	Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
    }
}
