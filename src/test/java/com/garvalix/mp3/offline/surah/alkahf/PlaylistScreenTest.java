/*
 * Checks the launcher screen and AspectRatioImageView under Robolectric. launch() reads the
 * manifest's launch intent, asserts that it names Audio453538, binds the services and builds the
 * activity with that intent. The tests then compare titles, rows, idle controls, colours and Up
 * navigation with resources and theme values. measure() builds a bare activity holding an
 * AspectRatioImageView inside a 400 by 400 frame with id content_frame. It returns the view's
 * measured size for the given attributes, exact specs and drawable size.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
	private static Audio453538 launch() {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// This fails early if the manifest names another activity as the launcher.
		assertEquals(Audio453538.class.getName(), intent.getComponent().getClassName());
		Host.bindServices(RuntimeEnvironment.getApplication());
		Audio453538 a = Robolectric.buildActivity(Audio453538.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsPlaylistWithIdleControls() {
		Audio453538 a = launch();
		assertEquals(a.getString(R.string.Audio453538_activity_title), a.getSupportActionBar().getTitle().toString());
		RecyclerView list = a.findViewById(R.id.recycler);
		String[] titles = a.getResources().getStringArray(R.array.Audio453538_track_titles);
		assertEquals(3, titles.length);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			// findViewHolderForAdapterPosition returns null for a row that is not laid out. All
			// three rows are laid out once setup has finished.
			assertEquals(titles[i], text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
		}
		assertEquals(a.getString(R.string.no_track), text(a.getWindow().getDecorView(), R.id.track_title));
		assertFalse(((SeekBar) a.findViewById(R.id.seekbar)).isEnabled());
		assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_current));
		assertEquals("0:00", text(a.getWindow().getDecorView(), R.id.time_total));
	}

	@Test
	public void toolbarColoursControlsAndLeadsUpToParent() {
		Audio453538 a = launch();
		// The colour is resolved from the theme, so the assertion follows the theme and does not
		// use a fixed value.
		int primary = ThemeUtils.resolveColorAttr(a, R.attr.colorPrimary);
		assertEquals(primary, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
		// The value is opaque white in ARGB.
		assertEquals(0xffffffff, ((TextView) a.findViewById(R.id.track_title)).getCurrentTextColor());
		// The home screen is first in activity_000_classes, so it has no Up of its own.
		assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		// Html112548 is built on its own, with no Audio453538 below it.
		Html112548 h = Robolectric.buildActivity(Html112548.class).setup().get();
		assertTrue((h.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(h.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(h).getNextStartedActivity();
		assertEquals(Audio453538.class.getName(), up.getComponent().getClassName());
		// CLEAR_TOP brings an existing Audio453538 back rather than stacking a new one, and the
		// child finishes itself.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(h.isFinishing());
	}

	private static int[] measure(String match, String widthRatio, String ratioView, int w, int h, int dw, int dh) {
		// A bare Activity supplies a window, so setContentView can attach the ancestor the view
		// searches for.
		Context ctx = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView v = new AspectRatioImageView(ctx, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.matchDimension, match)
				.addAttribute(R.attr.maxWidthRatio, widthRatio)
				.addAttribute(R.attr.maxRatioView, ratioView).build());
		FrameLayout ancestor = new FrameLayout(ctx);
		// This is the id that the maxRatioView attribute names in the cases that cap the size.
		ancestor.setId(R.id.content_frame);
		ancestor.addView(v);
		((Activity) ctx).setContentView(ancestor, new ViewGroup.LayoutParams(400, 400));
		// With 10 px of padding on each side, the content space is the spec minus 20 in both
		// directions.
		v.setPadding(10, 10, 10, 10);
		ShapeDrawable d = new ShapeDrawable();
		d.setIntrinsicWidth(dw);
		d.setIntrinsicHeight(dh);
		v.setImageDrawable(d);
		// Both specs are EXACTLY, so any result other than w by h shows the view overriding its
		// spec.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		return new int[] { v.getMeasuredWidth(), v.getMeasuredHeight() };
	}

	@Test
	public void aspectRatioImageMeasuresToDrawableWithinAncestorCap() {
		// Both sides: 300x200 content space, 100x100 drawable -> 200x200 content, plus padding.
		assertArrayEquals(new int[] { 220, 220 }, measure("width|height", "1.0", "@id/content_frame", 320, 220, 100, 100));
		// Width only: 300 wide, 150x100 drawable -> height 200; the width keeps its spec.
		assertArrayEquals(new int[] { 320, 220 }, measure("width", "1.0", "@id/content_frame", 320, 900, 150, 100));
		// Ancestor 400 wide at ratio 0.5, padding 10+10 -> 180 of width for a 100x100 drawable.
		assertArrayEquals(new int[] { 200, 200 }, measure("width|height", "0.5", "@id/content_frame", 400, 400, 100, 100));
		// An id that names no ancestor leaves the spec as it is.
		assertArrayEquals(new int[] { 220, 220 }, measure("width|height", "0.5", "@id/recycler", 320, 220, 100, 100));
	}
}
