/*
 * Hosts a WebView screen that loads a page from the app's bundled assets, or a default content URL
 * from resources, and keeps the WebView and cookie sync paused and resumed with the activity. Link
 * taps go through HtmlUrlWebViewClient.handleUrl, which either lets the WebView load the link or
 * hands it to another app via an Intent. HtmlChromeWebViewClient answers page geolocation prompts.
 * It holds the WebView callback in locationCallback and locationOrigin until
 * onRequestPermissionsResult delivers the user's answer. Page-load state flows from onPageStarted
 * and onPageFinished into pageLoading and the refresh menu item, which onCreateOptionsMenu may
 * build after loading has already begun.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html112548 extends AndromoActivity {
    /**
     * -1 means the theme is not yet resolved; onCreate asks ThemeResolver only while it still
     * holds -1.
     */
    int themeStyle = -1;
    private int     fallbackIndex = -1;

    /**
     * Both location permissions are requested together with request code 1, which
     * onRequestPermissionsResult matches to resume a pending geolocation prompt.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    WebView         webView;
    MenuItem        refreshItem;

    /**
     * While false, sms/smsto links and any non-special link take the in-WebView branch of
     * handleUrl. While true, only web URIs stay in the WebView, and other schemes are resolved and
     * opened by another app.
     */
    private boolean handleExternalSchemes = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show progress
     * if the menu is built mid-load.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * One switch drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Together with locationOrigin, holds a geolocation prompt that is waiting on the runtime
     * permission result; both are cleared once the answer is delivered.
     */
    private GeolocationPermissions.Callback locationCallback = null;
    private String locationOrigin = null;

    private static AndromoActivity.StyleChecker styleChecker = new AndromoActivity.StyleChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html112548_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only when the "material" style is active.
        return styleChecker.isStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (themeStyle == -1)
            themeStyle = ThemeResolver.resolveThemeStyle(this);

        setToolbarTitle(R.string.Html112548_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // call getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new HtmlChromeWebViewClient());

        // Geolocation is turned on in the WebView settings only when the flag is set; the chrome
        // client checks the same flag before granting any prompt.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new HtmlUrlWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/"+getPackageName()+"/databases/");

        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted only from this API level onward.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with its MIME type; if none
        // exists, IntentHelper.openUrl is tried instead.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException notFoundException) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // A non-empty NAVIGATION_PAGE extra is appended to the asset root, e.g. "/index.html"
        // gives the Html112548/index.html asset. Without it, saved WebView state is restored on
        // recreation, or else the default content URL is loaded.
        String page = "";
        Intent intent = getIntent();
        if (intent != null)
            page = intent.getStringExtra("com.garvalix.mp3.offline.surah.alkahf.NAVIGATION_PAGE");

        if (page == null || page.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Html112548_webview_content));
            }
        }
        else {
            String url = "file:///android_asset/Html112548" + page;
            // A page such as "/../x.html" contains a ".." segment, so the default content is
            // loaded instead of a path that climbs out of the asset folder.
            if (hasParentSegment(Uri.parse(url)))
                webView.loadUrl(getString(R.string.Html112548_webview_content));
            else
                webView.loadUrl(url);
        }

        // The ad is loaded into contentAdLayout here and again from onDelayedAdLoad.
        LinearLayout mAdView = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, mAdView, AdConstants.AdSize.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so onPageStarted and onPageFinished can expand and collapse its action view as a
        // progress indicator.
        refreshItem = menu.findItem(R.id.refresh);

        if (pageLoading)
            showRefreshProgress();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout mAdView = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, mAdView, AdConstants.AdSize.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is nothing to go back to does the
        // activity handle it.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null)
                webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView.onPause is looked up by name through reflection; if lookup or the call fails,
        // the failure is ignored and cookie sync still stops.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Location counts as granted only if every result is PERMISSION_GRANTED. An empty array,
        // as from an interrupted request, counts as denied, and {GRANTED, DENIED} also gives
        // false.
        if (requestCode == 1 && locationCallback != null && locationOrigin != null) {
            boolean granted = false;
            if(grantResults.length > 0) {
                granted = true;
                for (final int r : grantResults) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            // The pending prompt is answered once without retaining the choice, then cleared, so
            // any later code-1 result goes to the superclass.
            locationCallback.invoke(locationOrigin, granted, false);
            locationCallback = null;
            locationOrigin = null;
        }
        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no NAVIGATION_PAGE extra
        // was given.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Splits the path on both forward and back slashes and trims each piece, so "a/ .. /b" and
     * "a\..\b" both report a parent segment; a URI without a path returns false.
     */
    private static boolean hasParentSegment(Uri uri) {
        String path = uri.getPath();
        if (path == null)
            return false;
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim()))
                return true;
        }
        return false;
    }

    /**
     * Calls a no-argument WebView method by name, doing nothing when the WebView is not yet set;
     * reflection failures are swallowed so lifecycle callbacks never throw from here.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method webViewMethod = WebView.class.getMethod(methodName);
                webViewMethod.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Has no effect until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Tracks lastUrl, the most recent URL it let through or handed off, so that an about:blank
     * navigation can be replayed.
     */
    private final class HtmlUrlWebViewClient extends WebViewClient {
        String  lastUrl = "";

        /**
         * Records the URI as lastUrl before launching, so it is remembered even when no app can
         * take it. On failure it shows a toast and returns false, though handleUrl does not use
         * the result.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent newIntent = IntentHelper.createMessageIntent(uri, scheme);
                startActivity(newIntent);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A messageResource of 0 suppresses the toast on failure; lastUrl is recorded either way.
         */
        private boolean launchIntentAction(String actionName, Uri actionUri, int messageResource) {
            lastUrl = actionUri.toString();
            try {
                Intent newIntent = new Intent(actionName, actionUri);
                startActivity(newIntent);
                return true;
            }
            catch (Exception e) {
                if (messageResource != 0)
                    Toast.makeText(getApplicationContext(), messageResource, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with here by a hand-off, replay or error toast and
         * the WebView must not load it. Returns false when the WebView should load it itself.
         * Checks run in order: internal URIs, tel, sms/smsto (only while handleExternalSchemes is
         * false), mailto, geo, market, vnd.youtube, then the general branches.
         */
        private boolean handleUrl(WebView view, Uri url) {
            String scheme = url.getScheme();
            String urlString = url.toString();

            // Internal URIs are always consumed, even when opening them fails and only a toast is
            // shown.
            if (UriChecker.isInternalUri(url)) {
                if (!IntentHelper.openInternalUri(Html112548.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayText(url)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url.toString();
                return true;
            }
            else if ("tel".equals(scheme)) {
                // Phone links open the dialer rather than placing a call; the URI is converted by
                // toDialUri and then rewritten by UriConverter before launch.
                launchIntentAction(Intent.ACTION_DIAL, UriConverter.rewrite(UriChecker.toDialUri(url), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchUriIntent(UriConverter.rewrite(url, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, UriConverter.rewrite(url, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, UriConverter.rewrite(url, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, UriConverter.rewrite(url, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme)) {
                launchIntentAction(Intent.ACTION_VIEW, UriConverter.rewrite(url, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (!handleExternalSchemes) {
                // This exact asset URL is left to the WebView to load.
                if ("file:///android_asset/webkit/".equals(url.toString()))
                    return false;
                if ("about:blank".equalsIgnoreCase(url.toString())) {
                    // Replay the last URL instead of showing the blank page
                    Uri replayUri = Uri.parse(lastUrl);
                    // If the last URL used a scheme that is handed off, including andromo, it goes
                    // through handleUrl again, so a mailto link reopens the mail app. Any other
                    // last URL is reloaded directly in the WebView.
                    boolean replayUriSpecial = false;

                    String replayUriScheme;
                    if (replayUri != null) {
                        replayUriScheme = replayUri.getScheme();
                        if ("andromo".equals(replayUriScheme) || "tel".equals(replayUriScheme) ||
                            "mailto".equals(replayUriScheme) || "geo".equals(replayUriScheme) ||
                             "market".equals(replayUriScheme) || "vnd.youtube".equals(replayUriScheme) ||
                            "sms".equals(replayUriScheme) || "smsto".equals(replayUriScheme)) {
                            replayUriSpecial = true;
                        }
                    }

                    if (replayUriSpecial) {
                        handleUrl(view, replayUri);
                    }
                    else {
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }
                else
                    lastUrl = urlString;
            }
            else if (UriChecker.isWebUri(url)) {
                // With external schemes on, web URIs are still loaded inside the WebView and
                // remembered.
                lastUrl = urlString;
            }
            else {
                // Any other URI is resolved by UriConverter and opened externally. An
                // ActivityNotFoundException still counts as handled, with a toast, while any other
                // failure falls through to the error toasts below.
                Uri realUrl = null;
                String urlToUse = null;
                Exception failedException = null;
                try {
                    realUrl = UriConverter.resolve(url);
                    urlToUse = realUrl.toString();
                }
                catch (Exception e) {
                    failedException = e;
                }

                if (failedException == null) {
                    try {
                        IntentHelper.openUrl(view.getContext(), urlToUse);
                        lastUrl = urlToUse;
                        return true;
                    } catch (ActivityNotFoundException notFoundException) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        lastUrl = urlToUse;
                        return true;
                    } catch (Exception e2) {
                        // fall through to the error message below
                    }
                }

                // For the message, web URIs get formatted display text, and a successfully
                // resolved URI is shown and remembered in its resolved form. Otherwise the raw URI
                // is shown. Every path here returns true.
                if (UriChecker.isWebUri(url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.formatForDisplay(UriChecker.getDisplayText(url))), Toast.LENGTH_SHORT).show();
                }
                else if (realUrl != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayText(realUrl)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlToUse;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecker.getDisplayText(url)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = urlString;
                return true;
            }
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag, collapses the refresh progress view and flushes cookies to
            // storage.
            pageLoading = false;

            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading before expanding progress so a menu built later still shows it.
            pageLoading = true;
            showRefreshProgress();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * API 24+ entry point; both overloads funnel into handleUrl so routing is the same on
         * every version.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed so the WebView does not try to load it.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }
    }

    private final class HtmlChromeWebViewClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time a database outgrows its quota, the quota becomes twice the estimated size,
            // e.g. an estimate of 5 MB yields 10 MB.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, every prompt is denied. When both location permissions are
            // already held, the origin is allowed at once, and the third argument false keeps the
            // grant from being retained.
            if (geolocationEnabled) {
                if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html112548.this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) &&
                     (android.support.v4.content.ContextCompat.checkSelfPermission(Html112548.this, Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                }
                else {
                    // Stored so that onRequestPermissionsResult or the dialog buttons can answer
                    // this prompt later.
                    locationCallback = callback;
                    locationOrigin = origin;
                    // A rationale dialog comes first when the system suggests one. OK goes on to
                    // the permission request, while Cancel or dismissing the dialog denies the
                    // origin.
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(Html112548.this, Manifest.permission.ACCESS_FINE_LOCATION)) ||
                         (ActivityCompat.shouldShowRequestPermissionRationale(Html112548.this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html112548.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        locationCallback.invoke(locationOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                locationCallback.invoke(locationOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html112548.this);
                        android.support.v7.app.AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create();
                        dialog.show();
                    }
                    else
                        ActivityCompat.requestPermissions(Html112548.this, locationPermissions, 1);
                }
            }
            else
                callback.invoke(origin, false, false);
        }
    }
}
