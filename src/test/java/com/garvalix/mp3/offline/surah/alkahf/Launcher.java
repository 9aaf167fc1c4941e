/*
 * Runs the Screen test from a plain main method and exits with 0 when it passes and 1 when it
 * fails, after printing each failure's trace to stderr. Screen asks the package manager for the
 * package's launch intent and loads the activity class it names. It builds that activity through
 * its whole lifecycle and runs pending main-looper work. It then prints the activity's visible
 * view tree.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric as the host launches the manifest's launcher activity and this
 * prints what its screen shows.
 */
public class Launcher {
	public static void main(String[] args) {
		// runClasses honours Screen's @RunWith, so Robolectric sets up the Android environment
		// even though main starts on a plain JVM.
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {
		@Test
		public void launch() throws Exception {
			Context ctx = RuntimeEnvironment.getApplication();
			Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			// asSubclass throws ClassCastException when the launcher component is not an Activity,
			// so a wrong manifest entry fails here rather than at build time.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// Services are bound before the activity is built, in the same order the other tests
			// use.
			Host.bindServices(RuntimeEnvironment.getApplication());
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// Draining the looper lets messages posted during setup change the views before they
			// are printed.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("[" + cls.getSimpleName() + "]");
			print(activity.getWindow().getDecorView());
		}

		/**
		 * The walk is depth-first in child-index order, and an invisible or gone view hides its
		 * whole subtree. A TextView with empty text prints nothing, because it is neither a
		 * SeekBar nor a ViewGroup.
		 */
		private static void print(View v) {
			if (v.getVisibility() != View.VISIBLE) {
				return;
			}
			if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
				System.out.println(((TextView) v).getText());
			} else if (v instanceof SeekBar) {
				System.out.println("[seek bar " + (v.isEnabled() ? "on" : "off") + "]");
			} else if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					print(((ViewGroup) v).getChildAt(i));
				}
			}
		}
	}
}
