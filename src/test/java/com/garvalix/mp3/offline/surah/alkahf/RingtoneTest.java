/*
 * Covers setting a row's track as the ringtone, notification or alarm sound. pick() long-presses
 * the first row into a real ContextMenuBuilder and selects the entry whose group id is given.
 * Groups 1, 2 and 3 map to ringtone, notification and alarm, as setsTrackAsEachSoundType checks.
 * The activity's storage, permission and write-settings checks decide whether a SetRingtoneService
 * intent is started. started() drains the queue and returns the last such intent, and run()
 * handles it on the test thread. The service reports its outcome as local broadcasts, whose
 * actions are gathered in results.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * This is the prefix for the service's action and extra names, which the test builds by
	 * appending a suffix.
	 */
	private static final String SERVICE = "com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.";
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final List<String> results = new ArrayList<>();
	private Application app;
	private Audio453538 activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Storage starts mounted and the permission granted, so each test changes only the
		// condition it checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction());
			}
		}, filter);
	}

	private void launch() {
		Host.bindServices(app);
		activity = Robolectric.buildActivity(Audio453538.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// started() is called here to throw away intents queued during launch, so a later call
		// sees only intents caused by pick().
		started();
	}

	// WRITE_SETTINGS as Settings.System.canWrite reads it: the app-op of this package.
	private void canWriteSettings(boolean allowed) {
		ShadowAppOpsManager ops = Shadow.extract(app.getSystemService(AppOpsManager.class));
		// MODE_ERRORED makes the write-settings check fail, and MODE_ALLOWED makes it pass.
		ops.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	// Long-press on the first row, then the entry of that group.
	private void pick(int group) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu fills the builder through the row's own context-menu callback, as a
		// real long-press would.
		list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				// The selection is sent straight to the activity's handler, then the looper is
				// idled so any dialog or request it posts takes effect.
				activity.onContextItemSelected(menu.getItem(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// This is reached only when no menu entry carries the group id.
		fail("no entry of group " + group);
	}

	// The last SetRingtoneService intent started since the previous call, or null.
	private Intent started() {
		Intent found = null;
		Intent intent;
		// The whole queue is drained, so intents for other components are dropped as well.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
				found = intent;
			}
		}
		return found;
	}

	private void run(Intent intent) {
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickPositive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsTrackAsEachSoundType() throws Exception {
		launch();
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		byte[] track;
		// The bundled asset is read so the stored copy can be compared with it byte for byte.
		try (InputStream in = app.getAssets().open("Audio453538/playlist_879029_391844_453538/track_01.wav")) {
			track = in.readAllBytes();
		}
		// g is both the menu group id and, minus one, the index into the three parallel arrays.
		for (int g = 1; g <= 3; g++) {
			pick(g);
			run(started());
			// The default of the type is a media store entry of that kind, holding a copy of the track.
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[g - 1]);
			try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.TITLE, kinds[0], kinds[1], kinds[2]}, null, null, null)) {
				assertTrue(c.moveToFirst());
				File copy = new File(c.getString(0));
				assertEquals(new File(Environment.getExternalStorageDirectory(), dirs[g - 1]), copy.getParentFile());
				assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
				assertEquals("Track 1", c.getString(1));
				for (int k = 0; k < 3; k++) {
					// Only the chosen kind's flag is set. For g = 2, IS_NOTIFICATION is 1 and the
					// other two are 0.
					assertEquals(k == g - 1 ? 1 : 0, c.getInt(2 + k));
				}
			}
		}
		// Each of the three picks produced exactly one RINGTONE_SET broadcast and no ERROR.
		assertEquals(Collections.nCopies(3, SERVICE + "RINGTONE_SET"), results);
	}

	@Test
	public void writeSettingsScreenResumesOnlyWhenGranted() {
		// Write-settings is refused before launch, so the notification entry has to go through the
		// settings screen.
		canWriteSettings(false);
		launch();
		ShadowActivity shadow = shadowOf(activity);
		// Declined on the settings screen: the request is dropped.
		pick(2);
		// The positive button of the dialog opens the write-settings screen for this package.
		clickPositive();
		ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		assertEquals("package:" + app.getPackageName(), screen.intent.getDataString());
		assertEquals(50, screen.requestCode);
		// A cancelled result with the app-op still refused starts no service.
		shadow.receiveResult(screen.intent, android.app.Activity.RESULT_CANCELED, null);
		assertNull(started());
		// Granted there: the storage step passes and the service gets the notification type.
		pick(2);
		clickPositive();
		// The app-op is allowed before the result arrives, so the check made when the result comes
		// back passes.
		canWriteSettings(true);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
		Intent intent = started();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
		// The AudioItem extra names the asset file of the first row.
		assertEquals("track_01.wav", ((AudioItem) intent.getParcelableExtra(SERVICE + "AUDIO_ITEM")).url);
	}

	// The host's answer on its permission screen, as the activity gets it back.
	private void answer(int requestCode, boolean granted) {
		ShadowActivity shadow = shadowOf(activity);
		// The permission request uses the entry's group id as its request code; for the alarm
		// entry that is 3.
		assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
		if (granted) {
			// The shadow grant is set so later permission checks agree with the result being
			// delivered.
			shadowOf(app).grantPermissions(STORAGE);
		}
		// The test feeds the answer back through receiveResult as an activity result, with the
		// permission names and grant results in the PackageManager extras.
		Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
						new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void storageRequestResumesWithItsSoundType() {
		shadowOf(app).denyPermissions(STORAGE);
		// With a rationale due, the entry shows an explanatory dialog first instead of asking for
		// the permission at once.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		launch();
		// The rationale's positive button asks with the entry's code; a refusal drops it.
		pick(3);
		clickPositive();
		// A denial leaves no service intent behind.
		answer(3, false);
		assertNull(started());
		// Without a rationale the request goes out at once; the grant starts the alarm type.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
		pick(3);
		answer(3, true);
		assertEquals(RingtoneManager.TYPE_ALARM, started().getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
	}

	@Test
	public void storageNotMountedShowsItsToast() {
		launch();
		// The state is changed after launch, so only the pick sees it. Storage mounted read-only
		// stops the request before any service starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		pick(1);
		// The message is formatted with the ringtone label, since group 1 is the ringtone entry.
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		assertNull(started());
	}

	@Test
	public void unreadableTrackBroadcastsErrorAndKeepsTheDefault() {
		launch();
		pick(2);
		Intent intent = started();
		// A folder name that does not exist in the assets makes the service fail to read the
		// track.
		intent.putExtra(SERVICE + "AUDIO_FOLDER", "missing");
		run(intent);
		// Exactly one ERROR broadcast arrives and no RINGTONE_SET.
		assertEquals(List.of(SERVICE + "ERROR"), results);
		// The notification default stays unset, just as it was before the failed attempt.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
