/*
 * Shows an audio playlist and controls its playback through a bound audio service, and manages
 * per-track downloads through a bound cache service. onStart binds both services and registers
 * three local broadcast receivers; onStop unbinds and unregisters them. When the playback
 * connection arrives, the activity's playlist is reconciled with the one the service holds, and
 * any pending auto-play starts. The playlist is either built from four parallel string-array
 * resources or loaded and expanded by a playlist manager service, whose broadcasts replace it.
 * Shuffle and repeat modes live in shared preferences and are mirrored onto both playlists and
 * onto the indicator buttons.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalix.mp3.offline.surah.alkahf.Playlist.RepeatMode;
import com.garvalix.mp3.offline.surah.alkahf.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons. It is also the adapter's
 * track-click and track-menu listener, so rows call back into onItemClick and onCreateContextMenu.
 */
public class Audio453538 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance because it is static; in the shown code it is read only by
	 * isParentReachable.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
	/**
	 * Primary toolbar color received in onToolbarSwatchReady, where it is also painted onto the
	 * music controls bar.
	 */
	private int toolbarSwatch;
	/**
	 * Last text passed to setTrackTitle. It is saved in instance state, and several handlers
	 * compare it with the no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy, so almost every
	 * use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * onStop cancels this task and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	private View trackInfoView;
	/**
	 * The trackInfo fields are filled by setTrackInfo, read by onPrepareDialog for dialog 2, and
	 * carried across recreation through the instance state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is fetching. A non-null value restored in onCreate means a fetch
	 * was still running when the state was saved.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task. Cancelling dialog 3 or destroying the activity cancels it, and a
	 * finished fetch clears it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URL of the last live stream whose metadata fetch reported invalid data; isDifferentFromBad
	 * uses it so that URL is not fetched over the network again.
	 */
	volatile String lastBadHtml;
	/**
	 * True when a saved playlist exists. It decides whether onStop saves the playlist and whether
	 * onRestart reloads or expands it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not resolved yet; onCreate resolves it once, and share actions use it as the
	 * fallback text.
	 */
	int appLabelId = -1;
	private Playlist playlist;
	/**
	 * Null until the options menu exists, or when the refresh item was removed; showRefreshAction
	 * and hideRefreshAction only act on it when it is present.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
	 * replay it.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; it is saved and restored with the instance
	 * state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is open. Its OK and cancel handlers reset it, and onCreate uses it to
	 * choose a zero max age when reloading.
	 */
	boolean showingTrackInfo;
	private CacheHandle cacheHandle;

	/**
	 * Permission action in progress: 1 is ringtone, 2 is notification sound, 3 is alarm sound, and
	 * -1 means none. It survives the system permission screens so their results can resume the
	 * action.
	 */
	private int pendingPermRequest = -1;
	/**
	 * Track index that goes with pendingPermRequest, or -1.
	 */
	private int pendingPermArg = -1;
	private PlaybackSource playerSource = PlaybackSource.STREAM;
	/**
	 * One toast is reused, so a new mode message replaces the one shown before it instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Both colors are replaced by applyToolbarColor during onCreate and again whenever the toolbar
	 * swatch arrives.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set once the connection arrives. bindRequested is set as soon as bindService
	 * is called, so onStart does not bind twice while the connection is pending, and onStop
	 * unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context menu entries are offered and whether the share action is
	 * honored.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private boolean timeBlinkOn = false;
	/**
	 * Created with the activity, so it posts runnables to the thread that constructed it. Results
	 * from background tasks reach the dialogs through this handler.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra. -1 means no request; it is
	 * reset to -1 after the track is started.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			// The binder carries a reference to the service object, so later calls go straight to
			// the service rather than through intents.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			refreshSeekBar();
			isDebugLogging();

			// A service found paused on this playlist makes the current time label blink, as the
			// Paused broadcast would.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already holds a playlist equal to this one, the activity
					// adopts the service's instance. Both sides then share one object, including
					// its current index and state, and the adapter is pointed at it.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startTrack = 0;
						audioService.reset(isCacheSyncEnabled());
						isCacheSyncEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startTrack = 0;
					audioService.reset(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();

				// An explicit track from the intent takes priority over a pending start from the
				// top. Both are cleared so the auto-play happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName comp, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;

			if ("audio_cache.dat".length() > 0) {
				// If the service holds a cache map for another file, that map is registered and
				// saved under its own name before the service switches files. With no current file
				// name, the file is selected directly with the true argument.
				if (audioCacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(audioCacheService.currentFilename)) {
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.selectCache("audio_cache.dat", true);
						} else {
							AudioCacheService.registerCache(audioCacheService.currentFilename, audioCacheService.cacheMap);
							audioCacheService.startSave(audioCacheService.currentFilename);
							audioCacheService.selectCache("audio_cache.dat", false);
						}
					}
				} else {
					audioCacheService.selectCache("audio_cache.dat", false);
				}
			}

			// The activity's own cache file is handed to AudioCacheLoader with MERGE_AND_DELETE.
			// This is skipped when the service recorded the file as not found or when that file is
			// already the current one.
			String activityFilename = "Audio453538_cache.dat";
			if (activityFilename.length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, activityFilename)
					&& !activityFilename.equals(audioCacheService.currentFilename)) {
				Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				loaderIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FILENAME", activityFilename);
				loaderIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(loaderIntent);
			}
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName comp) {
			cacheBound = false;
			cacheHandle = null;
			isCacheSyncEnabled();
		}
	};

	// Toggles the current time label on and off while playback is paused
	private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reschedules itself only when isPlaying is
	 * true, so the polling stops after a pause or stop until refreshSeekBar posts it again. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				isDebugLogging();
			}
		}
	};

	/**
	 * Builds the share text from the item's title, then album, artist and year in parentheses, and
	 * appends the URL when hasLabel is true. For example, title "A" with artist "B" and year "C"
	 * gives "A (B, C)". A missing title falls back to the URL, or to an empty string. The result
	 * is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String result = "";
		if (item == null) {
			return getString(R.string.listening_to, result);
		}
		String title = item.title;
		if (title == null || title.length() <= 0) {
			result = item.url;
			if (result == null || result.length() <= 0) {
				result = "";
			}
		} else {
			StringBuilder sb = new StringBuilder(title);

			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasAlbum || hasArtist || hasYear) {
				sb.append(" (");
				if (hasAlbum) {
					sb.append(album);
					if (hasArtist) {
						sb.append(", ").append(artist);
					}
					if (hasYear) {
						sb.append(", ").append(year);
					}
				} else if (hasArtist) {
					sb.append(artist);
					if (hasYear) {
						sb.append(", ").append(year);
					}
				} else if (hasYear) {
					sb.append(year);
				}
				sb.append(")");
			}

			if (item.hasLabel()) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(item.url);
			}

			result = sb.toString();
		}
		return getString(R.string.listening_to, result);
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.trackAt(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The pending fields are stored before any check so that onRequestPermissionsResult can later
	 * find the track index. With storage permission already granted, the action runs at once and
	 * the fields are cleared. Otherwise, either a rationale dialog is shown or the system prompt
	 * is requested directly.
	 */
	private void applyWithPermission(int requestCode, int trackIndex) {
		pendingPermRequest = requestCode;
		pendingPermArg = trackIndex;
		boolean permGranted = true;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			permGranted = false;
		}
		if (!permGranted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the positive button asks the system for the permission; the
								// negative button or any other choice drops the pending action.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio453538.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermRequest = -1;
										pendingPermArg = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermRequest = -1;
								pendingPermArg = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 select the ringtone type. Any other code does nothing but
			// still clears the pending fields.
			switch (requestCode) {
				case 1:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermRequest = -1;
			pendingPermArg = -1;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Entries from onCreateContextMenu carry the track index as their id. An id of -1 belongs
		// to some other menu and goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int requestCode = item.getGroupId();
		switch (requestCode) {
			// Setting a sound needs two permissions in turn. First comes system settings write
			// access, which on API 23 and above is granted on a separate settings screen, and then
			// storage write permission, which applyWithPermission checks.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						applyWithPermission(1, position);
					} else {
						requestSettingsPermission(1, position);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applyWithPermission(2, position);
					} else {
						requestSettingsPermission(2, position);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applyWithPermission(3, position);
					} else {
						requestSettingsPermission(3, position);
					}
				}
				break;
			}
			// When the description comes out empty, the share text falls back to the app label. A
			// missing playlist or a missing item shows an error toast instead of sharing.
			case 4: {
				if (shareEnabled) {
					String shareText = null;
					int messageId = -1;
					if (playlist != null) {
						AudioItem selectedItem = playlist.trackAt(position);
						if (selectedItem != null) {
							shareText = describeItem(selectedItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ThemeResolver.resolve(this, appLabelId));
							}
						} else {
							messageId = R.string.error_could_not_get_selected_item;
						}
					} else {
						messageId = R.string.error_no_playlist;
					}
					if (shareText != null) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						startActivity(sendIntent);
					} else {
						Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			// Only the item is recorded here. showDialog(3) makes onPrepareDialog start the fetch
			// that matches the item's type.
			case 6: {
				if (playlist != null) {
					AudioItem trackItem = playlist.trackAt(position);
					if (trackItem != null) {
						trackItem.type.isLive();
						pendingItem = trackItem;
						showDialog(3);
					}
				}
				break;
			}
			// Download then play. A PLAY intent for the audio service, holding the track index,
			// playlist id and a playlist load intent, is wrapped in a PendingIntent that the cache
			// service fires when the download ends. Each PendingIntent gets a fresh request code
			// from PendingIdGenerator, because PendingIntents with equal intents and request codes
			// are treated as the same one. Only streamable, non-live tracks qualify.
			case 11: {
				if (playlist != null) {
					AudioItem track = playlist.trackAt(position);
					if (track != null && track.isStreamable() && !track.type.isLive()) {
						int offlineRequestCode = PendingIdGenerator.next();
						Intent playIntent = new Intent("com.garvalix.mp3.offline.surah.alkahf.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PLAYLIST_MANAGER_PREFIX",
								Audio453538_PlaylistManager.getPrefix());
						if (track.title != null && !track.title.isEmpty()) {
							playIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TITLE", track.title);
						}
						Intent loadIntent = Audio453538_PlaylistManager.createLoadIntent(this, "Audio453538_playlist.json");
						playIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
						PendingIntent playAfterDownloadIntent = PendingIntent.getService(this, offlineRequestCode, playIntent, 0);
						// A null PendingIntent ends the action with a toast and still returns
						// true, so the menu event counts as consumed.
						if (playAfterDownloadIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; without a binding, the same
						// request goes out as a DOWNLOAD intent that starts the service.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(track.url, false, true, playAfterDownloadIntent);
						} else {
							Intent addToCacheIntent = new Intent("com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							addToCacheIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI", track.url);
							addToCacheIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY", true);
							addToCacheIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
							startService(addToCacheIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Download without playing. AUTOPLAY false is sent when the service is not bound.
			case 12: {
				if (playlist != null) {
					AudioItem track = playlist.trackAt(position);
					if (track != null && track.isStreamable() && !track.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.downloadWithDefaults(track.url);
						} else {
							Intent addToCacheIntent = new Intent("com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							addToCacheIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI", track.url);
							addToCacheIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUTOPLAY", false);
							startService(addToCacheIntent);
						}
					}
				}
				break;
			}
			// A download can be cancelled only while it is QUEUED or DOWNLOADING. The CANCEL
			// intent names the URL, the current time and the cache file, so the downloader can
			// tell which entry and which request it refers to.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.trackAt(position);
					if (track != null) {
						String url = track.url;
						if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
							CacheItem.CacheState state = audioCacheService.cacheMap.getState(url);
							if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.garvalix.mp3.offline.surah.alkahf.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI", url);
								cancelIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause, stop and rewind act on the service only when the service is playing this
			// playlist and the position is playable.
			case 16: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
					audioService.startTrack = 0;
					audioService.reset(false);
					Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
					audioService.startTrack = 0;
					audioService.reset(false);
					Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			// Rewind clears the saved progress for the track's URL. If the service is playing this
			// playlist, it also seeks to 0. The rows are redrawn so the reset progress shows.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(position)) {
						audioService.startTrack = 0;
						audioService.reset(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(position), 0);
						}
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.urlAt(position), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// the service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem track = playlist.trackAt(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(track.url);
						} else {
							Intent deleteIntent = new Intent("com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.FROM_URI", track.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio453538_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingPermArg != -1) {
					applyWithPermission(pendingPermRequest, pendingPermArg);
				}
			} else {
				pendingPermRequest = -1;
				pendingPermArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands this playlist to the service and starts at its current index, or at 0
			// when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startTrack = 0;
					Intent startAudioIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
					startAudioIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
					startAudioIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PLAYER_TYPE", 0);
					startService(startAudioIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.pauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go to the service when it is playing this playlist. Otherwise
				// they only move the selection in the local playlist and redraw the rows.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.prevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.nextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.Trigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then back
				// to OFF, and shows a toast naming the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio453538_activity_title);

		// With NO_ID as the inflated id, the inflated controls keep the id from their own layout.
		// That id is what onToolbarSwatchReady looks up to color the bar.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout has to contain this RecyclerView; later code calls it without null checks.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = ThemeResolver.resolveLabelId(this);
		}

		boolean fetching = false;
		// Restores the values written in onSaveInstanceState under the same keys. fetching records
		// that a track info fetch was interrupted, and a saved status text is put back on the
		// title at once.
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = icicle.getParcelable("GettingTrackInfo");
			fetching = pendingItem != null;
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// Three cases. If the manager holds no playlist and a saved one exists, a load is started
		// in the background. If there is no saved playlist, one is built here from resources. If
		// the manager already holds a playlist, only the flags are recomputed and the spinner is
		// shown while it loads.
		if (!Audio453538_PlaylistManager.hasCachedPlaylist(this)) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed while a track info dialog is shown or being fetched;
				// other starts pass 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				if (showingTrackInfo || fetching) {
					startPlaylistLoad(0);
				} else {
					startPlaylistLoad(24 * 60 * 60 * 1000);
				}
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.path = "Audio453538/playlist_879029_391844_453538";
				builder.status = Playlist.PlaylistBuilder.Status.PENDING;

				Resources res = getResources();
				String[] files = res.getStringArray(R.array.Audio453538_track_files);
				String[] titles = res.getStringArray(R.array.Audio453538_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio453538_track_descriptions);
				String[] typeStrings = res.getStringArray(R.array.Audio453538_track_types);

				builder.tracks = null;
				builder.status = Playlist.PlaylistBuilder.Status.PENDING;
				// The labelled block lets a CANCELLED status skip the timestamp and the COMPLETE
				// status. In this method the status is only ever set to PENDING before the loop.
				buildTracks:
				{
					// The four arrays must have equal lengths. With 3 files and 2 titles, for
					// example, no tracks are built, tracks stays null, and the playlist is still
					// built and marked COMPLETE.
					if (files != null && titles != null && descriptions != null && typeStrings != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == typeStrings.length) {
						builder.tracks = new ArrayList<>(files.length);
						for (int i = 0; i < files.length; i++) {
							if (builder.status == Playlist.PlaylistBuilder.Status.CANCELLED) {
								break buildTracks;
							}
							String file = files[i];
							// Enum.valueOf throws IllegalArgumentException if a type string does
							// not name an AudioItem.Type constant.
							AudioItem.Type type = AudioItem.Type.valueOf(typeStrings[i]);
							AudioItem.Builder trackBuilder = new AudioItem.Builder();
							trackBuilder.url = file;
							trackBuilder.title = titles[i];
							trackBuilder.description = descriptions[i];
							trackBuilder.type = type;
							AudioItem item = trackBuilder.build();
							builder.tracks.add(item);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.status = Playlist.PlaylistBuilder.Status.COMPLETE;
				}

				// The built playlist takes its shuffle and repeat modes from the shared
				// preferences read by getShuffleMode and getRepeatMode.
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffle = getShuffleMode();
				builder.repeat = getRepeatMode();
				builder.owner = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (icicle == null) {
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio453538_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshAction();
			}
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take its colors from the toolbar theme until the real
		// swatch arrives.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// Dialog 2 shows the collected track info. Dismissing it either way clears
			// showingTrackInfo, so a recreated activity does not reopen it.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog d = new ProgressDialog(this);
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog interrupts the running fetch and removes
						// the cached dialog, so the next showDialog(3) builds it anew and
						// onPrepareDialog starts a fresh fetch.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = d;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When visible, the share item is forced into the action bar with its own icon; otherwise
		// it is taken out of the menu.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only while a saved playlist is involved. A spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling with interruption stops a metadata fetch whose result could no longer reach a
		// live dialog.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position and playback state are saved before the playlist is expanded
			// again from resources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// The share text uses the service's track title when something is loaded, but not the
			// no_track placeholder, and appends the URL for labelled items. Otherwise it describes
			// the local current track. When everything comes out empty, the app label is used.
			case R.id.share:
				String shareText = "";

				if (audioService != null && audioService.isLoaded()) {
					String trackTitle = audioService.getTrackTitle();

					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasLabel()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				} else {
					if (playlist != null && playlist.currentIndex() != -1) {
						shareText = describeItem(playlist.currentTrack());
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, ThemeResolver.resolve(this, appLabelId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.stopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			default:
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

		if (modeItem != null) {
			SubMenu modeList = modeItem.getSubMenu();

			if (modeList != null) {
				ShuffleMode shuffleMode = getShuffleMode();

				int activeModeId = shuffleMode == ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem activeItem = modeList.findItem(activeModeId);

				if (activeItem != null) {
					activeItem.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);

		if (modeItem != null) {
			SubMenu modeList = modeItem.getSubMenu();

			if (modeList != null) {
				RepeatMode repeatMode = getRepeatMode();

				int activeModeId;

				switch (repeatMode) {
					case ALL_TRACKS:
						activeModeId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						activeModeId = R.id.repeat_mode_single;
						break;
					default:
						activeModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem activeItem = modeList.findItem(activeModeId);

				if (activeItem != null) {
					activeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFor(pendingPermArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingPermArg = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and playback state are persisted each time the activity leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each of the five sections, artist, album, year, stream and description, is shown
				// only when its text is non-empty; otherwise its heading, divider and text are all
				// hidden.
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackInfoTextView = trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTextView != null) {
						String trackTitle = trackInfoTitle;

						if (trackTitle == null || trackTitle.length() <= 0) {
							trackTitle = getString(R.string.track_has_no_title);
						}
						trackInfoTextView.setText(trackTitle);
					}

					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = trackInfoView.findViewById(R.id.artist_text);
					String text = trackInfoArtist;
					if (text != null && text.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					text = trackInfoAlbum;
					if (text != null && text.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					text = trackInfoYear;
					if (text != null && text.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					text = trackInfoShoutcast;
					if (text != null && text.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					text = trackInfoDescription;
					if (text != null && text.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied in a post, so it takes effect
							// after the new text has been laid out.
							final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Live streams fetch stream metadata over the network and end in showTrackInfo. Other
			// items read tag data from an asset or a file and end in TrackInfoCallback, or, when
			// the asset cannot be opened, in TrackInfoErrorRunnable.
			case 3:
				// The item is captured in a final local because the metadata callback runs after
				// pendingItem may have been cleared.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLive()) {
						if (isDifferentFromBad(item.url)) {
							pendingItem = item;
							MetadataFetchTask fetchTask = new MetadataFetchTask(
									new MetadataHandler() {
										@Override
										public void onMetadataLoaded(boolean valid, ShoutcastInfo info) {
											// An invalid result records the URL as bad, so the
											// next request for it skips the network and shows
											// empty info. The dialog opens with empty info in
											// either case.
											if (!valid) {
												lastBadHtml = item.url;
											}
											showTrackInfo(item, valid && info != null ? info : ShoutcastInfo.empty());
										}
									});
							pendingTask = fetchTask;
							fetchTask.execute(new String[]{item.url});
							return;
						}
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}
					pendingItem = item;
					TrackInfoCallback fileHandler = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(fileHandler);
						pendingTask = assetTask;
						try {
							String assetFile = item.url;
							String folder = playlist.folder;
							// Asset paths are relative to the playlist folder. For example, folder
							// "x" and file "a.mp3" give "x/a.mp3"; a null or empty folder leaves
							// the file name as it is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is abandoned. The progress
							// dialog is removed and the failure toast shown through a post, so it
							// runs after the dialog being prepared has been shown.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this));
							}
							return;
						}
					}
					FileMetadataTask fileTask = new FileMetadataTask(fileHandler);
					pendingTask = fileTask;
					fileTask.execute(new String[]{item.url});
					return;
				}
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed through a post, after it has been shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio453538_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerSource = PodcastPreferences.getPlaybackSource(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startAudioIntent = new Intent("com.garvalix.mp3.offline.surah.alkahf.audio.action.START", null, this, AudioService.class);
			startAudioIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PLAYER_TYPE", 0);
			bindService(startAudioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.garvalix.mp3.offline.surah.alkahf.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The receivers are created and registered with the local broadcast manager only when
		// absent. onStop unregisters them and sets them to null, so each start registers them
		// once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.surah.alkahf.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.garvalix.mp3.offline.surah.alkahf.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvalix.mp3.offline.surah.alkahf.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvalix.mp3.offline.surah.alkahf.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvalix.mp3.offline.surah.alkahf.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Before the service connects, audioService is still null on a first start, so this shows
		// the idle state: no track, 0:00 and a disabled seek bar.
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio453538_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}

		CacheSyncTask sync = cacheSyncTask;
		cacheSyncTask = null;
		if (sync != null) {
			sync.cancel(true);
		}

		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// onStart always binds the cache service, so its binding is released here even when it has
		// not connected yet.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so the next refresh looks them up again.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means no swatch. Text colors are still reapplied through applyToolbarColor, which
		// then falls back to the toolbar theme.
		if (primaryColor != -1) {
			toolbarSwatch = primaryColor;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatch);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Every broadcast is ignored while the service is playing some other playlist. State names are
	 * parsed with valueOf, and each state sets the buttons, the blinking, the seek bar and the
	 * title, after which the rows are redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.garvalix.mp3.offline.surah.alkahf.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.STATE");
				intent.getIntExtra("com.garvalix.mp3.offline.surah.alkahf.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// On stop, the title is blanked unless it already reads no_track.
					case Stopped: {
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						isSeekBarRefreshEnabled();
						refreshSeekBar();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.garvalix.mp3.offline.surah.alkahf.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.garvalix.mp3.offline.surah.alkahf.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(formatTime(progress));
					return;
				}
				isDebugLogging();
			} else if ("com.garvalix.mp3.offline.surah.alkahf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String text = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.NOW_PLAYING_TEXT");

				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if (!"com.garvalix.mp3.offline.surah.alkahf.broadcast.TRACK_CHANGED".equals(action)
					&& "com.garvalix.mp3.offline.surah.alkahf.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager service. A loaded or expanded playlist replaces the
	 * activity's playlist, a failed load falls back to expanding from resources, and only an
	 * expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean needRecache = true;
				// This is decided before the playlist is replaced. The service receives the new
				// playlist only when it holds none or holds one matching the old playlist, so a
				// service busy with another playlist keeps it.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					needRecache = false;
				}
				// The new playlist takes its modes from the preferences, so it replaces whatever
				// modes it was stored with.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio453538_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// A loaded playlist is saved back at once, which also hands it to the
					// manager's current slot.
					savePlaylist();
					if (needRecache) {
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
					isSeekBarRefreshEnabled();
					refreshSeekBar();
					isDebugLogging();
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
					isCacheSyncEnabled();
				}
			} else if ("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needRecache = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					needRecache = false;
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio453538_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					// No save is requested here, because expandPlaylist already sets
					// SAVE_AFTER_EXPANDING.
					if (needRecache) {
						audioService.setPlaylist(playlist);
						audioService.startTrack = 0;
					}
					isCacheSyncEnabled();
				}
				hideRefreshAction();
			} else if (!"com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * doInBackground reads the playlist and both services through this reference, so it must
		 * be assigned before execute.
		 */
		Audio453538 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean result = false;
			if (playlist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				boolean extStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean canDownload = ConnectivityChecker.canDownload();
				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in for the
					// current one, so no track of this playlist counts as current.
					AudioItem currItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.trackAt(i);
						if (item != null) {
							String url = item.url;
							// Tracks are matched by normalized URLs compared without regard to
							// case.
							boolean isCurrent = currItem != null && item.url != null && currItem.url != null
									&& AudioItem.normalize(item.url).equalsIgnoreCase(AudioItem.normalize(currItem.url));
							if (activity.audioCacheService.isInCache(url)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(url);
								// A downloaded entry whose file is gone, or whose storage is
								// unmounted, loses its cached flag.
								if (ci.downloaded) {
									boolean ok = extStorage && activity.cachedFileExists(ci.path);
									if (!ok) {
										activity.audioCacheService.setCacheFlag(url, false);
										result = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean ok = extStorage && activity.cachedFileExists(ci.path);
									if (ok) {
										activity.audioCacheService.setCacheFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = ci.state;
								// Queued entries resume downloading when a download is allowed.
								// Entries still marked PLAYING or STREAMING that are not the
								// current track of this playlist become STOPPED.
								if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isStreamable() && !item.type.isLive()) {
										activity.audioCacheService.downloadWithDefaults(item.url);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run; continue skips entries that
					// need no change, so they do not set the result.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.trackAt(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isInCache(url)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(url);
								if (ci.downloaded) {
									boolean ok = extStorage && activity.cachedFileExists(ci.path);
									if (ok) {
										continue;
									}
									activity.audioCacheService.setCacheFlag(url, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean ok = extStorage && activity.cachedFileExists(ci.path);
									if (ok) {
										activity.audioCacheService.setCacheFlag(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The external storage must be mounted writable, because the read-only state fails this check.
	 * A live stream, or a ringtone on a device without phone hardware, gets a toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setRingtoneFor(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String typeLabel = getTypeLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.trackAt(position);
			}

			if (item != null) {
				if (item.type.isLive()) {
					String typeLabel = getTypeLabel(type);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
				} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtoneIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by setRingtoneFor are accepted; any other value
	 * throws.
	 */
	private String getTypeLabel(int type) {
		int label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				label = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(label);
	}

	/**
	 * The load runs in the manager service; its result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.action.LOAD", null, this, Audio453538_PlaylistManager.class);
		intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.FILENAME", "Audio453538_playlist.json");
		intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager's current slot is seeded with an empty playlist carrying the path, modes and
	 * owner. The service then fills it from the four resource arrays whose ids travel in the
	 * intent and saves it afterwards. The spinner stays until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio453538_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio453538/playlist_879029_391844_453538";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffle = getShuffleMode();
		builder.repeat = getRepeatMode();
		builder.owner = getClass().getName();
		Audio453538_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453538_track_files);
		intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453538_track_titles);
		intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453538_track_descriptions);
		intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453538_track_types);
		intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.FILENAME", "Audio453538_playlist.json");
		intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on the first call and later only pointed at the new playlist. The
		// list then scrolls to the row index stored by savePlaybackState.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int pos = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}

		// Without a playlist or a service, this returns before autoPlayPending is cleared, so the
		// pending start remains for onServiceConnected to handle.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean isPlaying = playlist.matches(audioService.getPlaylist());
			// Auto-play starts only while the service is starting, or is paused on another
			// playlist. A service already busy with this playlist is not restarted.
			if (audioService.isStarting() || (audioService.isPaused() && !isPlaying)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (!autoPlayPending) {
			return;
		} else {
			boolean isPlaying = playlist.matches(audioService.getPlaylist());
			if (audioService.isStarting() || (audioService.isPaused() && !isPlaying)) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.garvalix.mp3.offline.surah.alkahf.Audio453538.PlaylistManager.action.SAVE", null, this, Audio453538_PlaylistManager.class);
		intent.putExtra("com.garvalix.mp3.offline.surah.alkahf.PlaylistManager.extra.FILENAME", "Audio453538_playlist.json");
		// The manager service reads the playlist from its static slot, so the playlist has to be
		// placed there before the save is started.
		Audio453538_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track selected when possible
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.logDebug();
				boolean same = true;
				// same is true when the activity's playlist is the service's own instance, or
				// equal to it field by field. In that case the new playlist simply takes the
				// service's current index.
				if (playlist != current) {
					if (playlist != null) {
						if (!ObjectUtils.equal(current.path, playlist.path) || !ObjectUtils.equal(current.id, playlist.id)
								|| !ObjectUtils.equal(current.expansionMode, playlist.expansionMode) || !ObjectUtils.equal(current.folder, playlist.folder)
								|| !ObjectUtils.equal(current.shuffleMode, playlist.shuffleMode) || !ObjectUtils.equal(current.loadStatus, playlist.loadStatus)
								|| !ObjectUtils.equal(current.repeatMode, playlist.repeatMode) || !ObjectUtils.equal(current.timestamp, playlist.timestamp)
								|| !ObjectUtils.equal(current.tracks, playlist.tracks) || !ObjectUtils.equal(current.order, playlist.order)) {
							same = false;
						}
					} else {
						same = false;
					}
				}
				if (!same) {
					// Otherwise a new playlist that does not match the service's playlist is not
					// handed over. A matching one gets a current index worked out in the found
					// block.
					if (!current.matches(newPlaylist)) {
						return;
					}
					int index = current.currentIndex();
					found:
					{
						// The service's current index is kept when its track is still the item
						// being played. If not, the new playlist is searched first for an equal
						// item and then for a URL equal without regard to case; no match leaves
						// -1.
						if (index == -1 || !AudioItem.isSameTrack(current.trackAt(index), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								search:
								{
									if (newPlaylist.tracks != null && item != null) {
										int size = newPlaylist.tracks.size();
										for (index = 0; index < size; index++) {
											if (item.equals(newPlaylist.tracks.get(index))) {
												break search;
											}
										}
									}
									index = -1;
								}
								if (index == -1) {
									String url = item.url;
									if (newPlaylist.tracks != null && url != null) {
										int size = newPlaylist.tracks.size();
										for (index = 0; index < size; index++) {
											if (url.equalsIgnoreCase(newPlaylist.tracks.get(index).url)) {
												break found;
											}
										}
										index = -1;
									} else {
										index = -1;
									}
								}
							} else {
								index = -1;
							}
						}
					}
					// An index that is -1 or out of range leaves the new playlist's selection as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrent(index);
					}
				} else {
					newPlaylist.setCurrent(current.currentIndex());
				}
				// The new playlist takes over the service's state before the service receives it.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startTrack = 0;
		}
	}

	/**
	 * The stored name defaults to SEQUENTIAL. valueOf throws if the stored string names no
	 * constant, and the playlist and service fallbacks apply only when no preferences object is
	 * returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffle = null;
		SharedPreferences sp = getPrefs();

		if (sp != null) {
			String mode = sp.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());

			shuffle = ShuffleMode.valueOf(mode);
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private void setShuffleMode(ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Shuffling the local playlist creates a new order. The service's copy reuses that
			// order when its track count matches, or when it has no tracks, so both step through
			// the same sequence. For example, an order of 5 against 5 service tracks is copied,
			// while 6 tracks make the service shuffle on its own.
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// if we already have the shuffle order, copy it
				// to the audio service's copy
				boolean ordered = false;
				if (playlist != null) {
					if (playlist != null && playlist.order != null && (audioServicePlaylist.tracks == null
							|| audioServicePlaylist.tracks.size() == 0 || playlist.order.size() == audioServicePlaylist.tracks.size())) {
						audioServicePlaylist.order = new ArrayList<>(playlist.order);
						ordered = true;
					}
				}

				if (!ordered) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				// commit writes synchronously, so the next getShuffleMode call already reads the
				// new mode.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			// SHUFFLE tints the indicator with controlColor; SEQUENTIAL and any other mode use
			// inactiveColor.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = controlColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Works like getShuffleMode, with REPEAT_MODE and a default of OFF.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeat = null;
		SharedPreferences sp = getPrefs();

		if (sp != null) {
			String mode = sp.getString("REPEAT_MODE", RepeatMode.OFF.name());

			repeat = RepeatMode.valueOf(mode);
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = RepeatMode.OFF;
			}
		}

		return repeat;
	}

	private void setRepeatMode(RepeatMode mode, String message) {
		// The service is told first so that playback follows the new mode immediately; then the
		// mode is written to the local playlist and to the preferences.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;

		// The view is looked up lazily, because onStop and playTrack set titleView to null.
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The adapter's playlist supplies the item. Nothing is sent to the service when the
			// position has no item there or the service is missing.
			playlist.setCurrent(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null && adapter.playlist != null) {
			item = adapter.playlist.trackAt(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startTrack = 0;
			audioService.reset(false);
			Intent startAudioIntent = new Intent(audioService.playAction(), null, this, audioService.getClass());
			startAudioIntent.putExtra("com.garvalix.mp3.offline.surah.alkahf.extra.TRACK_INDEX", position);
			startService(startAudioIntent);
			// Clearing titleView lets the next refresh overwrite the title with the service's
			// track title.
			titleView = null;
			// If playback was requested before the connection existed, the same intent is used to
			// bind. The seek bar refresh then waits for onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startAudioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshSeekBar();
		}
	}

	private void refreshSeekBar() {
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			// With no service, or a service playing another playlist, the controls are reset to
			// their idle state and the rows are redrawn.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				// Durations and positions from the service set the bar's maximum and progress, and
				// -1 from either shows 0:00.
				if (audioService.isLoaded()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh. A drag seeks only while this
				// playlist is playing, though the time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// A playing service counts only when it plays this playlist. Exactly one of the play and
		// pause buttons is visible whenever both are found.
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		// When the menu item does not exist yet, progressPending makes onCreateOptionsMenu show
		// the spinner later.
		progressPending = refreshMenuItem == null;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void startBlinking() {
		if (timeBlinker != null) {
			// The running flag keeps a second call from posting a second tick while one is already
			// scheduled.
			if (!timeBlinker.running) {
				timeBlinker.handler.postDelayed(timeBlinker.tick, timeBlinker.intervalMillis);
				timeBlinker.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Stopping needs the time view, and leaves it visible even if a blink had hidden it.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.handler.removeCallbacks(timeBlinker.tick);
			timeBlinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION means no row is fully visible, and it is stored as 0.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			// listIndex is read back by refreshPlaylistAdapter. playerState and currentTrack are
			// stored only when a playlist exists.
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// With real stream info, the title is followed by a blank line and the station name. The
		// stream section lists online or offline status, listeners, peak, maximum and bitrate,
		// with a non-zero status shown as online.
		if (info != null && info != ShoutcastInfo.empty()) {
			String delim = System.getProperty("line.separator");
			trackInfoTitle = info.getName().length() > 0 ? item.title + delim + delim + info.getName() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(delim)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
					.append(delim)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
					.append(delim)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners))
					.append(delim)
					.append(getString(R.string.metadata_bitrate, info.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are set to empty, so onPrepareDialog hides their sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The pending fields are cleared before posting, so a cancel arriving in the meantime no
		// longer targets the finished fetch.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			// The posted work runs on the handler's thread. It removes the progress dialog, then
			// fills the fields and shows dialog 2 from the top.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromBad(item.url);
				}
			});
		}
	}

	/**
	 * The fetch is over, so a cancel no longer targets it.
	 */
	void prepareTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * A dialog 2 that is still there shows the new info from its top.
	 */
	void refreshTrackInfoView() {
		if (trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				scroll.scrollTo(0, 0);
			}
		}
	}

	void resetTrackInfoState() {
		trackInfoScrollY = 0;
	}

	private boolean isDifferentFromBad(String html) {
		// A null URL yields false, so it is treated like the last bad URL and gets empty info.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cachedFileExists(String path) {
		// Paths are resolved against the cache service's storage location; without a bound
		// service, or with an empty path, the file counts as missing.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFullPath(path)).exists();
	}

	private static String formatTime(int seconds) {
		return TimeFormatter.format(seconds);
	}

	private static boolean isSeekBarRefreshEnabled() {
		return true;
	}

	private static boolean isDebugLogging() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a telephony manager is treated as having a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;

			// ONE_TRACK shows the repeat-one icon. ALL_TRACKS and ONE_TRACK end up tinted with
			// controlColor, and OFF with inactiveColor.
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = controlColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
					color = controlColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * controlColor tints the buttons and text, and inactiveColor tints the two mode indicators while
	 * their mode is off. With -1 and no toolbar theme, controlColor keeps its current value.
	 */
	private void applyToolbarColor(int baseColor) {
		if (baseColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				baseColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeResource(this, toolbarThemeId));
				controlColor = baseColor;
			}
		} else {
			controlColor = baseColor;
		}

		// inactiveColor starts as controlColor and is blended with the toolbar theme when one
		// exists.
		inactiveColor = controlColor;

		int actionTextThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (actionTextThemeId != 0) {
			inactiveColor = ThemeUtils.blend(ThemeUtils.getThemeResource(this, actionTextThemeId), controlColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
	}

	/**
	 * Modes are stored in a named preferences file, which is separate from the per-activity
	 * preferences holding the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.garvalix.mp3.offline.surah.alkahf.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	private boolean canWriteSettings() {
		boolean can = false;

		// Before API 23, writing system settings is granted at install, so no runtime check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		} else {
			can = true;
		}

		return can;
	}

	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingPermRequest = requestCode;
		pendingPermArg = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The system screen opens for this package, and its result returns
								// to onActivityResult with request code 50.
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.garvalix.mp3.offline.surah.alkahf"));
								startActivityForResult(permissionIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermRequest = -1;
								pendingPermArg = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermArg = -1;
					}
				});
	}
}
