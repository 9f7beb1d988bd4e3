/*
 * Hosts one WebView screen. onCreate sets up the view and installs a ChromeClient for database
 * quota and geolocation prompts and a PageClient for navigation. It then loads a bundled asset
 * page named in the launching intent, restores saved history, or loads a URL from string
 * resources. PageClient keeps the activity's currentUrl and pageLoading fields in step with page
 * starts and finishes, and these drive the refresh item's spinner and the retry dialog. Links with
 * dial, message, mail, map, store or video schemes are mostly handed to other apps through
 * intents, and lifecycle callbacks pause or resume the WebView and cookie syncing.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Website794630 extends AndromoActivity
{
	/**
	 * Both location permissions are requested together with request code 1, which
	 * onRequestPermissionsResult checks before it answers the stored geolocation callback.
	 */
	private static String[] locationPermissions = new String[]{ 
	        Manifest.permission.ACCESS_FINE_LOCATION,
	        Manifest.permission.ACCESS_COARSE_LOCATION
	}; 
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached under the "material" key.
	 */
	private static AndromoActivity.ParentReachabilityChecker navigationHelper = new AndromoActivity.ParentReachabilityChecker();
	WebView webView;
	/**
	 * Set only once the options menu is inflated and null before that, which is why
	 * startRefreshing and onPageFinished test it before use.
	 */
	MenuItem refreshItem;
	/**
	 * The last URL started in the WebView other than about:blank; the refresh item and the retry
	 * dialog both reload it.
	 */
	private String currentUrl;
	/**
	 * showRetryDialog reads this so no dialog opens between onPause and onResume.
	 */
	private boolean resumed; // If activity is fully resumed
	int themeIndex = -1;
	private int savedStatus = -1;
	/**
	 * When false, sms and smsto links go to openExternalIntent; when true, those links and any
	 * other unmatched ones go through the external-URI branch of handleUrlOverride.
	 */
	private boolean intentHandlingEnabled = false;
	/**
	 * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it so a menu built
	 * during a load shows the spinner at once.
	 */
	private boolean pageLoading = false;
	/**
	 * Gates both WebView geolocation in onCreate and the permission flow in ChromeClient; when
	 * false, each page geolocation prompt is denied straight away.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = false;	// For Built in zoom controls and pinch to zoom
	// Geo location
	private GeolocationPermissions.Callback geoCallback = null;
	/**
	 * These hold the pending page prompt while the system request or the explanation dialog is
	 * open, and onRequestPermissionsResult clears both after answering.
	 */
	private String geoOrigin = null;
	
	// Calls a WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(final String name)
	{
		try
		{
			if (null != webView)
			{
				// getMethod finds only public methods with no parameters under that exact name, so
				// a name the platform lacks ends in NoSuchMethodException and the call is skipped.
				final Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
		}
		catch (NoSuchMethodException exception)
		{
			// IGNORE
		}
		catch (IllegalAccessException exception)
		{
			// IGNORE
		}
		catch (InvocationTargetException exception)
		{
			// IGNORE
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme index is looked up only while it still has its -1 sentinel.
        if (themeIndex == -1) {
        	themeIndex = AppConfig.getThemeIndex(this);
        }
        
        setToolbarTitle(R.string.Website794630_activity_title);
        
        // Enable cookie
		CookieSyncManager.createInstance(this);
        
        webView = (WebView)this.findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);	// Enable remote JavaScript execution
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);	// Allow window.open() calls in JavaScript
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
		// Database files go under the app's own data directory, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() +"/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and per-WebView third-party cookies exist only from Lollipop on,
		// hence the guard; compatibility mode lets secure pages load some insecure content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		     webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// The one zoomEnabled flag turns pinch zoom, wide viewport and overview fit on or off
		// together, while the on-screen zoom buttons stay hidden either way.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() { 
		   @Override
		   public void onDownloadStart(String url, String userAgent,
		                               String contentDisposition, String mimetype,
		                               long contentLength) { 
		       // Each download goes to any app that can view the URL with the server's MIME type,
		       // so for example a PDF link opens in a PDF viewer.
		       Intent intent = new Intent(Intent.ACTION_VIEW); 
		       intent.setDataAndType(Uri.parse(url), mimetype);
		       try
		       {
			       startActivity(intent);
		       }
		       catch (ActivityNotFoundException exception)
		       {
					// If no app can view the download, open the URL instead
					Context context = webView.getContext();
					IntentLauncher.openUrl(context, url);
		       }
		   } 
		});

		String navigationPage = "";
		Intent intent = this.getIntent();
		if (intent != null)
		{
			navigationPage = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.NAVIGATION_PAGE");
		}
		if ((navigationPage != null) && !navigationPage.equals(""))
		{
			String location = "file:///android_asset/Website794630" + navigationPage;
			webView.loadUrl(location);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Website794630_webview_content));
		}
		
		// Content Ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// The content banner is loaded here and again in onDelayedAdLoad.
		AdLoader.loadBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can swap its action view later.
        this.refreshItem = menu.findItem(R.id.refresh);
        
        if (this.pageLoading)
        {
        	this.startRefreshing();
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
        // Content Ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.webview_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Website794630_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back steps through WebView history first; only when there is none, or the WebView was
        // released after a render crash, does the activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack())
        {
        	this.webView.goBack();
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Reload page
            	if (this.webView != null)
	            	{
	            		// currentUrl is preferred over reload() because after an error the WebView
	            		// shows about:blank, and reloading that would not bring back the failed
	            		// page.
	            		if (this.currentUrl != null)
	            		{
	            			this.webView.loadUrl(this.currentUrl);
	            		}
	            		else
	            		{
	            			this.webView.reload();
	            		}
	            	}
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	protected final void startRefreshing()
	{
        if (this.refreshItem != null)
        {
        	// Replaces the refresh icon with an indeterminate progress view; onPageFinished sets
        	// the action view back to null to restore the icon.
        	android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
        }
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only a result for request code 1 with a prompt still pending is handled here; any other
		// result goes to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		
		// Granted only if every requested permission was granted
		boolean granted = grantResults.length > 0;
		// For example {GRANTED, DENIED} gives false, and an empty results array also gives false.
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				granted = false;
				break;
			}
		}
		// The final false tells the WebView not to retain the decision, so the origin is asked
		// again next time; clearing both fields keeps one prompt from being answered twice.
		geoCallback.invoke(geoOrigin, granted, false);
		geoCallback = null;
		geoOrigin = null;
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
	public void onSaveInstanceState(Bundle instanceState)
	{
		super.onSaveInstanceState(instanceState);
		if (this.webView != null)
		{
			this.webView.saveState(instanceState);
		}
	}

	@Override
	protected void onResume() {
        super.onResume();
        // Goes through reflection so a platform without WebView.onResume skips it instead of
        // failing; it undoes the onPause call made in onPause.
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        
        resumed = true;
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		this.invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		
		resumed = false;
	}
	
	private final class ChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants double the page's estimate, e.g. an estimated 5 MB raises the quota to 10 MB,
			// so the database write can go ahead.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override 
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Both permissions must already be held for an immediate grant; missing either one
				// starts the request flow.
				if (ContextCompat.checkSelfPermission(Website794630.this, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED 
						|| ContextCompat.checkSelfPermission(Website794630.this, Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED)
				{
					// Until the user answers, keep the callback and origin
			        geoCallback = callback;
			        geoOrigin = origin;
			        // With no rationale due for either permission, the system request is made at
			        // once; otherwise an explanation dialog comes first, and its OK button leads
			        // to the same request.
			        if (!ActivityCompat.shouldShowRequestPermissionRationale(Website794630.this,
	                        Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website794630.this,
	                                Manifest.permission.ACCESS_COARSE_LOCATION)) {
			            ActivityCompat.requestPermissions(Website794630.this,
			                    locationPermissions, 1);
			            return;
			        }

			        String explanationText = Website794630.this.getString(R.string.location_permission_request);

			        DialogInterface.OnClickListener listener =  new DialogInterface.OnClickListener() {
			              @Override
			              public void onClick(final DialogInterface dialog,
			                      final int buttonId) {
			                  switch (buttonId) {
			                      case DialogInterface.BUTTON_POSITIVE:
			                          ActivityCompat.requestPermissions(Website794630.this,
			                                  locationPermissions, 1);
			                          break;
			                      case DialogInterface.BUTTON_NEGATIVE:
			                          // Notify the callback even when the permission is refused
			                          geoCallback.invoke(geoOrigin, false, false);
			                          break;
			                      default:
			                          // Nothing to do
			                  }
			              }
			          };
			          DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			              @Override
			              public void onCancel(final DialogInterface dialog) {
			                  geoCallback.invoke(geoOrigin, false, false);
			              }
			          };
			          // Both the Cancel button and dismissing the dialog deny the origin without
			          // retaining the answer.
			          new android.support.v7.app.AlertDialog.Builder(Website794630.this)
			                  .setMessage(explanationText)
			                  .setPositiveButton(android.R.string.ok, listener)
			                  .setNegativeButton(android.R.string.cancel, listener)
			                  .setOnCancelListener(cancelListener)
			                  .create()
			                  .show();
				}
				else
				{
					// Call back with permission granted.
		            callback.invoke(origin, true, false);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}
	
	private final class PageClient extends WebViewClient
	{
		/**
		 * The most recent URL loaded or handed off; the about:blank branch of handleUrlOverride
		 * replays it.
		 */
		String lastUrl = "";
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Clears the loading flag and spinner, then flushes cookies to storage.
			Website794630.this.pageLoading = false;
			if (Website794630.this.refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.setActionView(Website794630.this.refreshItem, null);
			}
			CookieSyncManager.getInstance().sync();
			
			// History is wiped after about:blank so Back cannot return to the blank page that
			// replaced an error.
			if (url.equals("about:blank"))
			{
				view.clearHistory();
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is not recorded, so currentUrl keeps the page that failed, but each
			// start still shows the spinner.
			if (!url.equals("about:blank"))
			{
				Website794630.this.currentUrl = url;
			}
			Website794630.this.pageLoading = true;
			Website794630.this.startRefreshing();
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// Both overloads feed handleUrlOverride; returning true means the app handled the link
			// and the WebView stays on its current page.
			return this.handleUrlOverride(view, request.getUrl());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is swallowed: it is recorded in lastUrl but not loaded.
			if ((url != null) && !url.equals(""))
			{
				return this.handleUrlOverride(view, Uri.parse(url));
			}
			else
			{
				this.lastUrl = url;
				return true;
			}
		}
		
		/**
		 * Checks run in this order: app links, tel, sms and smsto (only while intent handling is
		 * off), mailto, geo, market, vnd.youtube, the general external branch (only while intent
		 * handling is on), the webkit asset link, then about:blank. A link matching none of them
		 * is stored in lastUrl and loaded by the WebView by returning false.
		 */
		private boolean handleUrlOverride(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();
			if (UriUtils.isAppLink(uri)) {
				boolean handled = IntentLauncher.tryLaunch(Website794630.this, uri);
				
				if (! handled)
				{
					Toast.makeText(Website794630.this.getApplicationContext(), 
							Website794630.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), 
							Toast.LENGTH_SHORT).show();
				}
				this.lastUrl = uri.toString();
				
				return true;
			}
			if ("tel".equals(scheme))
			{
				// Phone links open the dialer with the number filled in instead of calling
				// directly.
				this.startIntentActivity(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toTelUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}
			else if (!Website794630.this.intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				this.openExternalIntent(IntentFactory.buildUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme))
			{
				this.startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme))
			{
				this.startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme))
			{
				this.startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme))
			{
				this.startIntentActivity(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}
			else if (Website794630.this.intentHandlingEnabled)
			{
				Uri intentUri = null;
				String intentUrl = null;
				try
				{
					// Internal URIs stay in the WebView; anything else is rewritten by
					// IntentFactory.toExternalUri and opened by another app, while the WebView
					// stays where it is.
					if (UriUtils.isInternalUri(uri))
					{
						// Keep WebView loading the local page
						this.lastUrl = url;
						return false;
					}

					intentUri = IntentFactory.toExternalUri(uri);
					intentUrl = intentUri.toString();

					try
					{
						IntentLauncher.openUrl(view.getContext(), intentUrl);
					}
					catch (ActivityNotFoundException exception)
					{
						Toast.makeText(Website794630.this.getApplicationContext(),
								R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					this.lastUrl = intentUrl;
					return true;
				}
				catch (Exception exception)
				{
					// If conversion or launch throws, the toast names the trimmed original for
					// internal URIs, the converted URI when one was built, and otherwise the
					// original. The link is consumed in every case.
					String messageToDisplay = "";

					if (UriUtils.isInternalUri(uri))
					{
						messageToDisplay =
								Website794630.this.getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.getDisplayString(uri)));
					}
					else if (intentUri != null)
					{
						messageToDisplay =
								Website794630.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(intentUri));
						Toast.makeText(Website794630.this.getApplicationContext(), messageToDisplay, Toast.LENGTH_SHORT).show();
						this.lastUrl = intentUrl;
						return true;
					}
					else
					{
						messageToDisplay =
								Website794630.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri));
					}

					Toast.makeText(Website794630.this.getApplicationContext(), messageToDisplay, Toast.LENGTH_SHORT).show();
					this.lastUrl = url;
					return true;
				}
			}
			else if ("file:///android_asset/webkit/".equals(url))
			{
				// Let the WebView load the internal webkit asset link
				return false;
			}

			if ("about:blank".equalsIgnoreCase(url))
			{
				// On about:blank, handle the last external-scheme URL again or reload the last URL
				Uri lastUri = Uri.parse(this.lastUrl);
				boolean isSpecialUri = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// For example, if lastUrl was a mailto link the mail app opens again; if it
					// was a web page, that page is reloaded.
					if ("andromo".equals(lastScheme) || 
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme))
					{
						isSpecialUri = true;
					}
				}
				if (isSpecialUri) {
					this.handleUrlOverride(view, lastUri);
					return true;
				} else {
					view.loadUrl(this.lastUrl);
					return true;
				}
			}

			// Ordinary links load in place and become the replay target for a later about:blank.
			this.lastUrl = url;
			return false;
		}
		
		private boolean openExternalIntent(Uri uri, String scheme)
		{
			// lastUrl is set before the launch, so even a failed attempt is what about:blank
			// replays.
			this.lastUrl = uri.toString();
			
			try
			{
				Intent externalIntent = IntentLauncher.buildIntent(uri, scheme);
				Website794630.this.startActivity(externalIntent);
				
				return true;
			}
			catch (Exception exception)
			{
				Toast.makeText(Website794630.this.getApplicationContext(), 
						R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				
				return false;
			}
		}
		
		private boolean startIntentActivity(String action, Uri uri, int errorMessage)
		{
			this.lastUrl = uri.toString();
			
			try
			{
				Intent intent = new Intent(action, uri);
				Website794630.this.startActivity(intent);
				
				return true;
			}
			catch (Exception exception)
			{
				// An errorMessage of 0 makes a failed launch silent.
				if (errorMessage != 0)
				{
					Toast.makeText(Website794630.this.getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				
				return false;
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			this.showRetryDialog(view, failingUrl);
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			int errorCode = error.getErrorCode();

			this.showRetryDialog(view, request.getUrl().toString());
		}
		
		private void showRetryDialog(WebView view, String failingUrl)
		{
			// Only a failure of the page in currentUrl triggers the blank page and dialog;
			// failures for other URLs, such as a sub-resource, are ignored.
			if ((Website794630.this.currentUrl != null) && Website794630.this.currentUrl.equals(failingUrl))
			{
				// Swapping the error page for about:blank keeps currentUrl intact, because
				// onPageStarted skips about:blank. Retry and the refresh item can then reload the
				// real page.
				view.loadUrl("about:blank");
				
				// With the activity paused or finishing, no dialog is shown; the blank page stays
				// and the refresh item can still reload currentUrl.
				if (Website794630.this.resumed && !Website794630.this.isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website794630.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			           	 if (Website794630.this.currentUrl != null)
			           	 {
			           		 // Reads currentUrl at click time rather than capturing failingUrl.
			           		 view.loadUrl(Website794630.this.currentUrl);
			           	 }
			            }
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			           		 dialog.dismiss();
			            }
					});
					android.support.v7.app.AlertDialog dialog = dialogBuilder.create();
					dialog.show();
				}
			}
		}
		
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The render process is gone: release the WebView and report it as handled
		    if (Website794630.this.webView != null) {
		    	// Afterwards webView is null, so onKeyDown, refresh and the lifecycle calls skip
		    	// it; returning true tells the system the app handled the crash so its process is
		    	// not killed.
		    	Website794630.this.webView.destroy();
		    	Website794630.this.webView = null;
		    }
		    
		    return true;
		}

		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			// Defers to the default, so every request is loaded normally.
			return super.shouldInterceptRequest(view, url);
		}
	}
}
