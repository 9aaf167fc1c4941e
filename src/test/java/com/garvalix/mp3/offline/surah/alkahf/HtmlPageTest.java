/*
 * Tests Html112548, the activity that shows bundled HTML pages in a WebView, through Robolectric
 * shadows. It covers the page chosen from the launch intent, taps on links through the
 * WebViewClient, refresh, back and state restore, downloads, location prompts and store links.
 * Fake apps are installed as intent filters, and unmatched intents fail. Each outcome therefore
 * shows up either as a started activity taken with nextStarted or as the latest toast.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HtmlPageTest {
	/**
	 * Extra naming the page to show, as a path under ASSETS.
	 */
	private static final String PAGE = "com.garvalix.mp3.offline.surah.alkahf.NAVIGATION_PAGE";
	private static final String ASSETS = "file:///android_asset/Html112548";
	private Application app;

	@Before
	public void setUp() {
		// With this set, startActivity fails when no filter matches, which is what sends the
		// activity to its toasts.
		app = RuntimeEnvironment.getApplication();
		// An intent that no installed app takes fails, as on a device.
		shadowOf(app).checkActivities(true);
	}

	@After
	public void tearDown() {
		// Puts back the values that storeLinkOpensStoreOrWebFallback changes.
		IntentHelper.amazonBuild = false;
		IntentHelper.customMarketUrl = "";
	}

	private Intent pageIntent(String page) {
		Intent intent = new Intent(app, Html112548.class);
		// With no extra the activity loads its default content.
		if (page != null)
			intent.putExtra(PAGE, page);
		return intent;
	}

	private static ShadowWebView web(Html112548 activity) {
		return shadowOf(activity.webView);
	}

	/** Taps a link of the page: the WebView asks its client before it loads the link. */
	private static boolean tap(Html112548 activity, String url) {
		// True means the activity handled the link itself; false lets the WebView load it.
		return web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
	}

	/** Installs an app whose activity takes the action for links of the scheme (and of the type, if any). */
	private void installApp(String action, String scheme, String type) throws Exception {
		// The component name is built from the scheme and type, so installs differ; with no type
		// it ends in "Viewernull".
		ComponentName viewer = new ComponentName("app." + scheme, "Viewer" + type);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		// Once a type is added, the filter matches only intents of that type; without one, it
		// matches only intents that have no type.
		if (type != null)
			filter.addDataType(type);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
	}

	private Intent nextStarted() {
		// Takes the oldest started activity off the queue, or null when there is none.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void showsBundledPageAndOpensInternalPageLinks() throws Exception {
		Html112548 home = Robolectric.buildActivity(Html112548.class, pageIntent(null)).setup().get();
		// The default page is the URL held in a string resource.
		assertEquals(app.getString(R.string.Html112548_webview_content), web(home).getLastLoadedUrl());
		// Opening the asset throws if the file is not bundled.
		app.getAssets().open("Html112548/index.html").close();

		// An andromo link to a page starts a new Html112548 instead of loading in place.
		assertTrue(tap(home, "andromo://Html112548/contact.html"));
		Intent started = nextStarted();
		assertEquals(Html112548.class.getName(), started.getComponent().getClassName());

		// Building a second activity from that intent shows the page extra resolves to the contact
		// page under ASSETS.
		Html112548 contact = Robolectric.buildActivity(Html112548.class, started).setup().get();
		assertEquals(ASSETS + "/contact.html", web(contact).getLastLoadedUrl());
		app.getAssets().open("Html112548/contact.html").close();
	}

	@Test
	public void pageWithParentSegmentLoadsDefault() {
		// A page path with parent segments is refused, and the default page loads instead.
		Html112548 activity = Robolectric.buildActivity(Html112548.class, pageIntent("/../../secret.html")).setup().get();
		assertEquals(app.getString(R.string.Html112548_webview_content), web(activity).getLastLoadedUrl());
	}

	@Test
	public void refreshReloadsAndShowsProgressWhileLoading() {
		Html112548 activity = Robolectric.buildActivity(Html112548.class, pageIntent(null)).setup().get();
		WebViewClient client = web(activity).getWebViewClient();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals(1, web(activity).getReloadInvocations());

		// Page start expands the refresh item's action view, and page finish collapses it.
		client.onPageStarted(activity.webView, ASSETS + "/index.html", null);
		assertTrue(MenuItemCompat.isActionViewExpanded(activity.refreshItem));
		client.onPageFinished(activity.webView, ASSETS + "/index.html");
		assertFalse(MenuItemCompat.isActionViewExpanded(activity.refreshItem));
	}

	@Test
	public void backWalksHistoryAndStateRestores() {
		ActivityController<Html112548> controller = Robolectric.buildActivity(Html112548.class, pageIntent(null)).setup();
		Html112548 activity = controller.get();
		// Two history entries, so both the restore and the back key have somewhere to go.
		web(activity).pushEntryToHistory(ASSETS + "/index.html");
		web(activity).pushEntryToHistory(ASSETS + "/contact.html");

		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Html112548 restored = Robolectric.buildActivity(Html112548.class, pageIntent(null)).setup(state).get();
		// The restored activity opens at the last entry.
		assertEquals(ASSETS + "/contact.html", restored.webView.getUrl());

		// Back is consumed and moves one entry back in history.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(ASSETS + "/index.html", activity.webView.getUrl());
	}

	@Test
	public void linksOpenTheirAppsOrToast() throws Exception {
		Html112548 activity = Robolectric.buildActivity(Html112548.class, pageIntent("/contact.html")).setup().get();
		// Only dial and sms apps are installed, so the geo link finds no app.
		installApp(Intent.ACTION_DIAL, "tel", null);
		installApp(Intent.ACTION_SENDTO, "sms", null);

		assertTrue(tap(activity, "tel:+15550100"));
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());

		// The body query becomes the sms_body extra and is dropped from the URI.
		assertTrue(tap(activity, "sms:+15550100?body=Salam"));
		Intent sms = nextStarted();
		assertEquals("sms:+15550100", sms.getDataString());
		assertEquals("Salam", sms.getStringExtra("sms_body"));

		assertTrue(tap(activity, "geo:0,0?q=mosque"));
		assertNull(nextStarted());
		assertEquals(app.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());

		// A link to an unknown part is also consumed, with a toast that quotes the link.
		assertTrue(tap(activity, "andromo://NoSuchPart"));
		assertEquals(app.getString(R.string.failed_to_open_url, "andromo://NoSuchPart"), ShadowToast.getTextOfLatestToast());

		// Web pages load in the WebView itself.
		assertFalse(tap(activity, "http://127.0.0.1/page.html"));
	}

	@Test
	public void blankPageReplaysLastUrl() throws Exception {
		Html112548 activity = Robolectric.buildActivity(Html112548.class, pageIntent(null)).setup().get();
		// The tapped web URL is remembered, and about:blank then reloads it in the WebView.
		assertFalse(tap(activity, "http://127.0.0.1/page.html"));
		assertTrue(tap(activity, "about:blank"));
		assertEquals("http://127.0.0.1/page.html", web(activity).getLastLoadedUrl());

		installApp(Intent.ACTION_DIAL, "tel", null);
		tap(activity, "tel:+15550100");
		nextStarted();
		// After a tel tap, about:blank starts the dial intent again, so replay covers links that
		// left the WebView.
		assertTrue(tap(activity, "about:blank"));
		assertEquals("tel:+15550100", nextStarted().getDataString());
	}

	@Test
	public void downloadOpensViewerOrUrl() throws Exception {
		Html112548 activity = Robolectric.buildActivity(Html112548.class, pageIntent(null)).setup().get();
		String pdf = "http://127.0.0.1/surah.pdf";
		installApp(Intent.ACTION_VIEW, "http", "application/pdf");
		// The arguments are URL, user agent, content disposition, MIME type and length; the PDF
		// viewer takes the typed intent.
		web(activity).getDownloadListener().onDownloadStart(pdf, "", "", "application/pdf", 10);
		assertEquals("application/pdf", nextStarted().getType());

		// With no viewer for the type, the URL alone goes to the app that opens it.
		String zip = "http://127.0.0.1/surah.zip";
		// This http filter has no type, so it cannot take the typed zip intent and matches only
		// the untyped retry.
		installApp(Intent.ACTION_VIEW, "http", null);
		web(activity).getDownloadListener().onDownloadStart(zip, "", "", "application/zip", 10);
		Intent opened = nextStarted();
		assertEquals(zip, opened.getDataString());
		assertNull(opened.getType());
	}

	@Test
	public void locationIsDenied() {
		Html112548 activity = Robolectric.buildActivity(Html112548.class, pageIntent(null)).setup().get();
		// The anonymous callback can only write through a final reference, so the answer is kept
		// in an array.
		final String[] answer = new String[1];
		web(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1", new GeolocationPermissions.Callback() {
			@Override
			public void invoke(String origin, boolean allow, boolean retain) {
				answer[0] = origin + " " + allow;
			}
		});
		// The callback is called once, with the origin and allow false.
		assertEquals("http://127.0.0.1 false", answer[0]);
	}

	@Test
	public void storeLinkOpensStoreOrWebFallback() throws Exception {
		Html112548 activity = Robolectric.buildActivity(Html112548.class, pageIntent(null)).setup().get();
		String link = app.getString(R.string.Market288998_sublink);
		String web = "http://play.google.com/store/apps/" + link;
		// With only a web viewer installed, the store link opens its web URL built from the
		// sublink.
		installApp(Intent.ACTION_VIEW, "http", null);
		new Market288998().runIntent(activity);
		assertEquals(web, nextStarted().getDataString());

		installApp(Intent.ACTION_VIEW, "market", null);
		// Once a market app is installed, the same part opened as a link uses the market scheme.
		assertTrue(tap(activity, "andromo://Market288998"));
		assertEquals("market://" + link, nextStarted().getDataString());

		// With amazonBuild set, the link names the app's own package under the amzn scheme.
		IntentHelper.amazonBuild = true;
		installApp(Intent.ACTION_VIEW, "amzn", null);
		new Market288998().runIntent(activity);
		assertEquals("amzn://apps/" + app.getPackageName(), nextStarted().getDataString());

		IntentHelper.amazonBuild = false;
		// customMarketUrl is a format whose %s is replaced by the package name.
		IntentHelper.customMarketUrl = "http://127.0.0.1/store/%s";
		new Market288998().runIntent(activity);
		assertEquals("http://127.0.0.1/store/" + app.getPackageName(), nextStarted().getDataString());
	}
}
