/*
 * Gives the app's screens a shared frame. onCreate has the subclass set its layout, which returns
 * through setContentView(int); with the toolbar enabled, that call nests the layout in a toolbar
 * frame and makes its toolbar the support action bar. Only then does onCreate fetch the action bar
 * and show the Up arrow. onPostCreate reads the primary colour and the toolbar text colour and
 * passes them to onToolbarSwatchReady. An Up press starts the parent named by
 * getParentClassNamesArray and finishes this screen.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * Base of the app's screens. It puts a toolbar above the subclass's layout, sets its title and
 * colours, and leads Up to the first screen of getParentClassNamesArray() when the subclass says
 * the parent is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Calls setContentView(int) with the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before getSupportActionBar, because with the toolbar enabled the bar
		// exists only after setContentView(int) has called setSupportActionBar.
		setContentView();
		ActionBar bar = getSupportActionBar();
		// The arrow shows only when a parent class resolves, so a missing name, a self reference
		// or a class that cannot be loaded keeps it hidden.
		if (bar != null && isParentReachable() && getParentClass() != null) {
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/** With the toolbar enabled, the layout goes below a toolbar that serves as the action bar. */
	@Override
	public void setContentView(int layoutResID) {
		if (!isToolbarEnabled()) {
			super.setContentView(layoutResID);
			return;
		}
		// toolbar_frame supplies both the content_frame container and the toolbar used below, and
		// the subclass layout is inflated into that container and attached to it.
		super.setContentView(R.layout.toolbar_frame);
		getLayoutInflater().inflate(layoutResID, findViewById(R.id.content_frame));
		setSupportActionBar(findViewById(R.id.toolbar));
	}

	/** The colours are known once the subclass's onCreate has built its views. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The text colour comes from the theme named by the toolbar_theme attribute, not from this
		// activity's own theme.
		int primary = ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
		int text = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeResource(this,
				ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme)));
		onToolbarSwatchReady(primary, text);
	}

	/** The toolbar's background colour and the colour of text on it. */
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** The parent is the first named screen, unless that is this screen itself. */
	private Class<?> getParentClass() {
		String[] names = getParentClassNamesArray();
		// Only the first name counts, and a name equal to this class counts as no parent, so Up
		// never relaunches the same screen.
		if (names == null || names.length == 0 || names[0].equals(getClass().getName())) {
			return null;
		}
		try {
			return Class.forName(names[0]);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Class<?> parent = getParentClass();
			if (parent != null) {
				// CLEAR_TOP reuses a parent already in the task and closes the screens above it,
				// and finish removes this one.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** The subclass has inflated its items; this app adds no shared ones. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSharedItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when ads may load; the ad service here is a stand-in, see AdLoader. */
	public void onDelayedAdLoad() {
	}

	public static class StyleChecker {
		/** Whether the app's theme is of the named style, e.g. "material" for MaterialTheme. */
		public boolean isStyle(Context ctx, String style) {
			int theme = ThemeResolver.resolveThemeStyle(ctx);
			// A zero theme id means no theme resolved, so the answer is false; both names are
			// lowered in Locale.US, which makes the match ignore case.
			return theme != 0 && ctx.getResources().getResourceEntryName(theme)
					.toLowerCase(Locale.US).contains(style.toLowerCase(Locale.US));
		}
	}

	public static class NavigationHelper {
		/** Up leads to the parent screen in the named style. */
		public boolean isReachable(Context ctx, String style) {
			return new StyleChecker().isStyle(ctx, style);
		}
	}
}
