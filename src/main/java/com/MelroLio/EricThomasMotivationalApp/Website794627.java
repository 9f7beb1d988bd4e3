/*
 * Shows a web page in an embedded WebView inside a toolbar activity. At start it loads a bundled
 * asset page named by the launching intent, or restores saved back/forward state, or loads a
 * configured start URL. A custom WebViewClient decides where each link goes: app links and phone,
 * SMS, mail, map, store and video schemes are sent to other apps through intents, and ordinary
 * pages load in place. When openExternally is set, ordinary pages open in an outside browser
 * instead. Page start and finish toggle the shared loading flag and the refresh item's spinner,
 * and a failure on the current page blanks the view and offers a retry dialog. The chrome client
 * asks for location permissions and keeps the pending callback and origin in fields until
 * onRequestPermissionsResult answers them.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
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

public class Website794627 extends AndromoActivity {


    // CONFIGURATION
    int themeIndex = -1;


    private int pendingCode = -1;
    /**
     * When true, ordinary web links leave the WebView for an outside browser, and sms/smsto links
     * skip their own branch and are handled by that external branch; nothing in this class changes
     * it from false.
     */
    private boolean openExternally = false;
    /**
     * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it so a
     * menu built in the middle of a load still shows the spinner.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the chrome client's prompt; while
     * false, every site's location request is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport, which onCreate
     * sets together.
     */
    private boolean zoomEnabled = false;

    /**
     * Matched in onRequestPermissionsResult to tell location results apart from results the
     * superclass handles.
     */
    private static final int geolocationPermissionRequestCode = 1;
    /**
     * Callback and origin of the location prompt still waiting on the user; they are set before
     * asking and are answered and cleared in onRequestPermissionsResult. A second prompt before
     * the first is answered replaces both.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Both permissions are requested together, and a prompt is only allowed without asking when
     * both are already granted.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker appHelper = new AndromoActivity.ParentReachabilityChecker();


    /**
     * The last real page started, never about:blank, so refresh and retry reload this page rather
     * than the blank page shown after an error.
     */
    private String currentUrl;


    /**
     * True between onResume and onPause; the retry dialog is built only while this holds.
     */
    private boolean resumed;

    WebView webView;
    /**
     * Found when the options menu is built and null before then, so every use checks it first.
     */
    MenuItem refreshItem;


    /* * * * * * * * * * * * * * * * * * *
     *         INTERNAL METHODS          *
     * * * * * * * * * * * * * * * * * * */

    // Calls a public no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebView(String methodName)
    {
        if (webView != null)
        {
            try
            {
                // getMethod finds only public methods with no parameters. A missing method, an
                // access failure or an exception thrown inside the call are all swallowed, so
                // callers get no signal either way.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
            {

            }
        }
    }

    protected final void updateMenuItem()
    {
        // Swaps the refresh icon for an indeterminate progress view; onPageFinished restores the
        // icon by setting the action view back to null.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    }

    /* * * * * * * * * * * * * * * * * *
     *        ANDROMO METHODS          *
     * * * * * * * * * * * * * * * * * */

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website794627_activity_title);
    }

    // This should be just a string representing the common name of this activity (e.g.: Home, Preferences, Info, etc)
    protected String getActivityTypeForAnalytics()
    {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // This should be true for detail activities (like for showing details for a map location) and false otherwise
    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return appHelper.isReachable(this, "material");
    }

    // This can be used to disable the toolbar for the specific activity
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    public void onBackPressed(){


        super.onBackPressed();

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means the theme index isn't known yet, so it is looked up once on first create.
        if (themeIndex == -1) themeIndex = AppConfig.getThemeIndex(this);

        setToolbarTitle(R.string.Website794627_activity_title);

        // The cookie sync manager must exist before onPageFinished, onPause and onResume call
        // getInstance on it.
        CookieSyncManager.createInstance(this);


        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppChromeClient());
        // Geolocation is switched on in the settings only when the flag is set; when it is off,
        // the chrome client also refuses every request.
        if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage is placed under the app's own data directory, built from the package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // On Lollipop and later, mixed-content pages load in compatibility mode and this view
            // accepts third-party cookies; earlier versions skip both because the APIs are absent
            // there.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            // Plugin state is set only on versions above ECLAIR_MR1.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden, so when zoomEnabled is true the page zooms by pinch
        // alone.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                // A download is handed to another app as a view intent carrying the reported MIME
                // type; if no app handles that type, IntentLauncher.openUrl is tried with the bare
                // URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    IntentLauncher.openUrl(webView.getContext(), url);
                }

            }
        });

        String startUrl = "";

        // If this WebView is supposed to show content bundled with the app, then get it
        Intent intent = getIntent();
        if (intent != null)
        {
            startUrl = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.NAVIGATION_PAGE");
        }


        // Order of choice: a bundled page from the intent comes first, then saved state from a
        // recreated activity, then the configured start URL. So an activity recreated while
        // showing a bundled page reloads that page instead of restoring its history.
        if (startUrl != null && !startUrl.equals(""))
        {
            startUrl = "file:///android_asset/Website794627" + startUrl;
            webView.loadUrl(startUrl);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            startUrl = getString(R.string.Website794627_webview_content);

            webView.loadUrl(startUrl);
        }



        // Display an ad from the content placement in this activity
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

    } // End onCreate(Bundle)

    /**
     * Decides for each navigation whether the WebView loads it itself, and keeps lastUrl so that a
     * later about:blank navigation can be steered back to the right place.
     */
    private final class AppWebViewClient extends WebViewClient
    {
        String lastUrl = "";

        /**
         * Returns whether an activity was started. Any exception, not just a missing handler,
         * shows the given message, and a message id of 0 shows nothing. The callers in handleUrl
         * ignore the result and report the URL as handled either way.
         */
        private boolean launchAction(String action, Uri uri, int noAppFoundMessage)
        {
            lastUrl = uri.toString();

            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (noAppFoundMessage != 0) Toast.makeText(getApplicationContext(), noAppFoundMessage, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Works like launchAction, except that IntentLauncher builds the intent from the URI and
         * its scheme, and any failure shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String uriScheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentLauncher.buildIntent(uri, uriScheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself. The checks run in a fixed
         * order: app links, tel, sms/smsto (only when not opening externally), mailto, geo,
         * market, vnd.youtube, external-browser mode, the webkit asset page and about:blank.
         * Anything else loads in place.
         */
        private boolean handleUrl(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // An app link is consumed even when no app opened it, so a failed launch leaves the
            // current page showing with a toast.
            if (UriUtils.isAppLink(uri))
            {
                if (!IntentLauncher.tryLaunch(Website794627.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // The tel URI is normalised by UriUtils.toTelUri first, and it opens the dialer
                // with the number rather than placing a call.
                launchAction(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if (openExternally == false && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchIntentForUri(IntentFactory.buildUri(uri, 5432), scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchAction(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally)
            {
                Uri browserUri = null;
                String browserUrl = null;
                try
                {
                    if (UriUtils.isInternalUri(uri))
                    {
                        lastUrl = url;
                        return false;
                    }
                    browserUri = IntentFactory.toExternalUri(uri);
                    browserUrl = browserUri.toString();
                    // A missing browser only shows a toast; lastUrl still becomes the converted
                    // address.
                    try
                    {
                        IntentLauncher.openUrl(view.getContext(), browserUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = browserUrl;
                }
                catch (Exception e)
                {
                    if (UriUtils.isInternalUri(uri))
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    else if (browserUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(browserUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = browserUrl;
                        // Returns early so that lastUrl keeps the converted address instead of
                        // being reset to the original below.
                        return true;
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url))
            {
                Uri lastUri = Uri.parse(lastUrl);
                boolean isSpecialUri = false;
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme))
                        isSpecialUri = true;
                }
                // Re-entering handleUrl with the last URI reaches its scheme branch again, which
                // sets lastUrl to the same value.
                if (isSpecialUri)
                    handleUrl(view, lastUri);
                else
                    view.loadUrl(lastUrl);
                return true;
            }
            else
            {
                lastUrl = url;
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is swallowed: returning true means the WebView loads nothing.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * On API 24 and later the request-based overload is called instead; it shares handleUrl
         * but has no empty-URL check.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // about:blank is skipped so that refresh and retry aim at the real page, not at the
            // blank page shown after an error.
            if (!url.equals("about:blank"))
                currentUrl = url;
            loading = true;
            updateMenuItem();
        }

        public final void onLoadResource(WebView view, String url)
        {
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both error overloads go through showRetryDialog, which acts only when the failing URL is
         * the current page.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            showRetryDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // The request-based overload also reports failed subresources; the URL comparison in
            // showRetryDialog filters those out.
            final int errorCode = error.getErrorCode();
            showRetryDialog(view, request.getUrl().toString());

            /*
             *  If error for main page, show dialog and redirect to about:blank
             */
        }

        /**
         * Returning true tells the system the lost renderer is handled, so the app process isn't
         * killed. The WebView is destroyed and nulled, and later calls check webView for
         * null.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        private void showRetryDialog(final WebView view, String failingUrl)
        {
            if (currentUrl != null && currentUrl.equals(failingUrl))
            {
                // The failed page is replaced by about:blank even when no dialog can be shown.
                view.loadUrl("about:blank");

                if (resumed && !Website794627.this.isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website794627.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, final int option)
                        {
                            // Retry reloads currentUrl, which still holds the failed page because
                            // onPageStarted ignores about:blank.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, final int option)
                        {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        }

        public final void onPageFinished(WebView view, String url)
        {
            loading = false;

            // Clearing the action view brings back the normal refresh icon that updateMenuItem
            // replaced.
            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);

            // Sync cookies to flash storage so they are persisted
            CookieSyncManager.getInstance().sync();

            // Once a blank page has finished loading, the history is dropped, so the back key in
            // onKeyDown cannot step through it.
            if (url.equals("about:blank")) view.clearHistory();
        }
    }

    private final class AppChromeClient extends WebChromeClient
    {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants twice the estimated size; for example, an estimate of 5 MB gets a quota of 10
            // MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Answers at once when geolocation is off (deny) or when both permissions are held
         * (allow). Otherwise it stores the callback and origin and asks the system, showing a
         * rationale dialog first when one is due. The last argument of invoke is false, so the
         * WebView does not retain the answer.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
                return;
            }

            int fineLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Website794627.this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocation = android.support.v4.content.ContextCompat.checkSelfPermission(Website794627.this, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED)
            {
                callback.invoke(origin, true, false);
                return;
            }

            geoCallback = callback;
            geoOrigin = origin;

            // When no rationale is due, the system permission prompt is requested straight away.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(Website794627.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website794627.this, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                ActivityCompat.requestPermissions(Website794627.this, locationPermissions, geolocationPermissionRequestCode);
            }
            else
            {
                String message = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK requests the permissions, and the answer arrives later in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Website794627.this, locationPermissions, geolocationPermissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Pressing Cancel, or cancelling the dialog as in the listener
                                // below, denies the origin at once.
                                geoCallback.invoke(geoOrigin, false, false);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(Website794627.this);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, listener);
                builder.setNegativeButton(android.R.string.cancel, listener);
                builder.setOnCancelListener(cancelListener);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Handles the result only while a prompt is pending for the location request code;
        // anything else goes to the superclass.
        if (requestCode == geolocationPermissionRequestCode && geoCallback != null && geoOrigin != null)
        {
            boolean allPermissionsGranted;
            // An empty result array counts as a denial; otherwise every entry must be granted for
            // the origin to be allowed.
            if (grantResults.length > 0)
            {
                allPermissionsGranted = true;
                for (int result : grantResults)
                    if (result != PackageManager.PERMISSION_GRANTED) allPermissionsGranted = false;
            }
            else
            {
                allPermissionsGranted = false;
            }

            geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
            // Clearing the pending prompt sends any later result with the same code to the
            // superclass.
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The WebView's back/forward state is saved beside the activity's own, and onCreate uses it
     * only when no bundled page was requested.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (webView != null) webView.saveState(outState);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history first, and falls through to the activity only
        // when there is nothing to go back to or the view was destroyed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setContentView()
    {
        // The layout must provide the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshItem = menu.findItem(R.id.refresh);
        // If a page is already loading when the menu is built, the spinner is applied now;
        // otherwise onPageStarted applies it later.
        if (loading) updateMenuItem();

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same content container that onCreate used.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null)
                {
                    // Refresh loads currentUrl rather than calling reload, so after an error has
                    // swapped in about:blank it goes back to the failed page.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void onPause() {
        super.onPause();
        // The WebView is paused by reflection and cookie syncing stops; resumed is cleared last so
        // that a retry dialog is not built while the activity is hidden.
        invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    protected void onResume() {
        super.onResume();
        // This mirrors onPause: the WebView resumes, cookie syncing restarts, and resumed is set
        // so that retry dialogs can show again.
        invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
