/*
 * Shows one web page in a WebView and routes links that need other apps. ChromeWebClient answers
 * storage-quota and geolocation prompts. PageWebViewClient tracks the current page, sends
 * special-scheme links to other apps and offers a retry dialog when the current page fails.
 * onCreate configures the WebView, picks the start URL from an intent extra, saved state or a
 * string resource, and adds download handling. Page callbacks set currentUrl and loading, which
 * the refresh menu reads; resumed limits when the error dialog may appear; geoCallback and
 * geoOrigin hold a geolocation prompt until onRequestPermissionsResult answers it.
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

public class Website794631 extends AndromoActivity {

	/**
	 * Request code that links the requestPermissions calls in ChromeWebClient to the matching case
	 * in onRequestPermissionsResult.
	 */
	private static final int REQUEST_GEOLOCATION_PERMISSIONS = 1;

	private final class ChromeWebClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Sets the new quota to twice the estimated size, so an estimate of 5 MB becomes a 10
			// MB quota.
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

			// When geolocation is off, the else branch denies every prompt at once.
			if (geolocationEnabled) {

				//check for permission, if not already granted then request it
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Website794631.this,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Website794631.this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Allows the origin only when both fine and coarse location are already
					// granted; the final false means the WebView does not remember the answer.
					callback.invoke(origin, true, false);
				} else {
					// Kept so the asynchronous permission result or the dialog can answer this
					// prompt later; only one pending prompt is held at a time.
					geoCallback = callback;
					geoOrigin = origin;
					// If the system suggests no rationale for either permission, they are
					// requested directly; otherwise a dialog explains the request first.
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website794631.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
							!ActivityCompat.shouldShowRequestPermissionRationale(Website794631.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Website794631.this, locationPermissions, REQUEST_GEOLOCATION_PERMISSIONS);
					} else {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK starts the permission request, and its result arrives in
								// onRequestPermissionsResult; Cancel denies the prompt; any other
								// button leaves the callback pending.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Website794631.this, locationPermissions, REQUEST_GEOLOCATION_PERMISSIONS);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									geoCallback.invoke(geoOrigin, false, false);
									break;

								case DialogInterface.BUTTON_NEUTRAL:
								default:
									break;
								}
							}
						};

						// Dismissing the dialog with back or an outside tap counts as a denial, so
						// the page is not left waiting for an answer.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Website794631.this);
						alert.setMessage(message).
								setPositiveButton(android.R.string.ok, dialogListener).
								setNegativeButton(android.R.string.cancel, dialogListener).
								setOnCancelListener(cancelListener).
								create().show();
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}

	/**
	 * Decides which navigations stay inside the WebView, tracks page state for the refresh item,
	 * and hides failed pages behind a blank page with a retry dialog.
	 */
	private final class PageWebViewClient extends WebViewClient {

		/*########################################################################
		 * Utility methods
		 ########################################################################*/
		private boolean launchIntentWithFallback(String action, Uri uri, int errorMessageResourceId) {
			// Stores the URI before launching so a later about:blank navigation can send it
			// through handleUrlLoading again; returns true only if startActivity did not throw,
			// and an id of 0 shows no toast.
			lastUri = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessageResourceId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Works like launchIntentWithFallback, but IntentLauncher builds the intent from the
		 * scheme, and a failure always shows the generic no-app message.
		 */
		private boolean launchExternalUri(Uri uri, String scheme) {
			lastUri = uri.toString();
			try {
				Intent intent = IntentLauncher.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/*########################################################################
		 * WebViewClient overrides
		 ########################################################################*/

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Removing the action view puts the normal refresh icon back in place of the spinner
			// that showRefreshProgress set.
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			}
			// Writes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
			// about:blank is the placeholder that hides error pages, so history is cleared to keep
			// back navigation from reaching it or the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// currentUrl never holds the placeholder, so retry and refresh reload the real page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			loading = true;
			showRefreshProgress();
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
			// Older error callback; both overloads go through showConnectionErrorDialog.
			showConnectionErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			final int errorCode;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				errorCode = error.getErrorCode();
			} else {
				errorCode = 0;
			}
			// Only the request URL is passed on; showConnectionErrorDialog drops failures of
			// anything other than the current page.
			showConnectionErrorDialog(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// After the renderer dies, the WebView is destroyed and the field set to null, and
			// every later use checks for null; returning true reports the crash as handled, so the
			// app process is not killed.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrlLoading(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// A null or empty URL is swallowed: it is recorded and the load is cancelled.
			if (url == null || url.equals("")) {
				lastUri = url;
				return true;
			}

			Uri uri = Uri.parse(url);
			return handleUrlLoading(view, uri);
		}

		/**
		 * Last URI dispatched or loaded; read when navigation reaches about:blank, and replayed
		 * from there.
		 */
		String lastUri = "";

		private void showConnectionErrorDialog(final WebView view, final String failingUrl) {

			//Only react to failures of the current page
			if (currentUrl == null || !currentUrl.equals(failingUrl)) {
				return;
			}

			//Hide the error page by loading empty page and restoring it later
			view.loadUrl("about:blank");

			// The blank page still loads in the background, but the dialog appears only while the
			// activity is resumed and not finishing.
			if (!resumed || isFinishing()) {
				return;
			}

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website794631.this);
			builder.setTitle("No Internet connection").
					setMessage("Please check your connection and try again.").
					setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (currentUrl != null) {
								// Retry reloads currentUrl, which onPageStarted left unchanged
								// while the blank placeholder loaded.
								view.loadUrl(currentUrl);
							}
						}
					}).
					setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			android.support.v7.app.AlertDialog alert = builder.create();
			alert.show();
		}

		/**
		 * Returns true when the WebView must not load the URI itself and false when it may. Checks
		 * run in this order: app links, tel, sms or smsto, mailto, geo, market, vnd.youtube,
		 * external-link mode, the asset base path, about:blank, then everything else.
		 */
		private boolean handleUrlLoading(WebView view, Uri uri) {

			String scheme = uri.getScheme();
			String url = uri.toString();

			if (UriUtils.isAppLink(uri)) {
				if (!IntentLauncher.tryLaunch(Website794631.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUri = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The tel URI is normalised by UriUtils before the dialer intent is built; the
				// link is consumed even if no dialer opens.
				launchIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toTelUri(uri), 5432), R.string.dialer_not_available);
				return true;
			} else if (!openLinksExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri intentUri = IntentFactory.buildUri(uri, 5432);
				launchExternalUri(intentUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (openLinksExternally) {
				Uri intentUri = null;
				String intentUriString = null;
				try {
					if (UriUtils.isInternalUri(uri)) {
						lastUri = url;
						return false;
					}

					//Open the link outside the WebView
					intentUri = IntentFactory.toExternalUri(uri);
					intentUriString = intentUri.toString();
					try {
						IntentLauncher.openUrl(view.getContext(), intentUriString);
					} catch (ActivityNotFoundException ae) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUri = intentUriString;
					return true;
				} catch (Exception e) {
				}

				// Reached only when something in the try above threw an exception other than
				// ActivityNotFoundException. If the conversion had already produced intentUri,
				// that URI is shown and recorded; otherwise the original URL is recorded and the
				// load is still cancelled.
				if (UriUtils.isInternalUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
				} else {
					//Show error
					if (intentUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUri = intentUriString;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUri = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// Navigation to about:blank replays lastUri: custom schemes go back through this
				// method, and anything else is loaded into the WebView. For example, a lastUri
				// with scheme tel goes through the tel branch again and opens the dialer.
				Uri lastUriObject = Uri.parse(lastUri);
				boolean isCustomScheme = false;
				if (lastUriObject != null) {
					String lastUriScheme = lastUriObject.getScheme();
					isCustomScheme = "andromo".equals(lastUriScheme) ||
							"tel".equals(lastUriScheme) || "mailto".equals(lastUriScheme) ||
							"geo".equals(lastUriScheme) || "market".equals(lastUriScheme) ||
							"vnd.youtube".equals(lastUriScheme) || "sms".equals(lastUriScheme) ||
							"smsto".equals(lastUriScheme);
				}

				if (isCustomScheme) {
					handleUrlLoading(view, lastUriObject);
					return true;
				}

				view.loadUrl(lastUri);
				return true;
			} else {
				// Ordinary links, such as http and https, are recorded and loaded inside the
				// WebView.
				lastUri = url;
				return false;
			}
		}
	}
	/**
	 * Requested together; onRequestPermissionsResult treats the prompt as granted only if every
	 * entry is granted.
	 */
	private final static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

	WebView webView;
	MenuItem refreshItem;
	private String currentUrl;

	private boolean resumed;
	/**
	 * -1 means the theme has not been read yet; onCreate reads it from AppConfig only in that
	 * case.
	 */
	int themeIndex = -1;
	private int lastErrorCode = -1;

	private boolean openLinksExternally = false;

	/**
	 * Calls a public no-argument WebView method by name through reflection. A null webView, a
	 * missing method or an exception thrown inside the call all end as a silent no-op.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Does nothing before the menu exists; onCreateOptionsMenu calls this again if a load is
	 * already in progress.
	 */
	protected final void showRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website794631_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private boolean loading = false;
	private boolean geolocationEnabled = false;

	private boolean zoomEnabled = false;

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// themeIndex is only read from the app's config while still at its default of -1.
		if (themeIndex == -1) {
			themeIndex = AppConfig.getThemeIndex(this);
		}

		setToolbarTitle(R.string.Website794631_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

		// The view comes from the layout that setContentView() loads, so that layout must contain
		// webView1.
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeWebClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept under the app's own data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed-content mode and third-party cookie settings are applied only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Every zoom setting follows zoomEnabled, while the on-screen zoom buttons stay hidden in
		// all cases.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// enable download function
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Hands a download to an app that handles its MIME type; if none exists,
				// IntentLauncher opens the raw URL instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					IntentLauncher.openUrl(webView.getContext(),
							url);
				}
			}
		});

		String originalUrl = "";
		Intent intent = this.getIntent();
		if (intent != null) {
			originalUrl = intent.getStringExtra("com.MelroLio.EricThomasMotivationalApp.NAVIGATION_PAGE");
		}

		String url = null;
		if (originalUrl != null && !originalUrl.equals("")) {
			url = "file:///android_asset/Website794631" + originalUrl;
			webView.loadUrl(url);
		} else {
			// Without an extra, a saved back stack is restored if there is one; otherwise the
			// start URL is read from a string resource.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				url = getString(R.string.Website794631_webview_content);
				webView.loadUrl(url);
			}

		}

		// onDelayedAdLoad makes the same call again for the same layout and placement.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);

		// refreshItem is kept so page callbacks can swap in the spinner; if a load began before
		// the menu existed, the spinner is shown now.
		refreshItem = menu.findItem(R.id.refresh);
		if (loading) {
			showRefreshProgress();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history and leaves the activity only when no
		// earlier page is left.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.refresh:
			if (webView != null) {
				// Loads currentUrl instead of calling reload, because after an error the WebView
				// is showing the blank placeholder; reload is used only before any page has
				// started.
				if (currentUrl != null) {
					webView.loadUrl(currentUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// While resumed is false, showConnectionErrorDialog hides failed pages without showing the
		// dialog.
		resumed = false;
	}

	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_GEOLOCATION_PERMISSIONS: {
			// The pending prompt counts as granted only when the results are non-empty and every
			// entry is granted, so an empty result from a cancelled request denies it; the pending
			// fields are then cleared. With no pending prompt, the result goes to the superclass.
			if (geoCallback != null && geoOrigin != null) {
				boolean granted = false;
				if (grantResults.length > 0) {
					granted = true;
					for (int result : grantResults) {
						if (result != PackageManager.PERMISSION_GRANTED) {
							granted = false;
							break;
						}
					}
				}
				geoCallback.invoke(geoOrigin, granted, false);
				geoCallback = null;
				geoOrigin = null;
			} else {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView's history so onCreate can restore it when it receives no
			// navigation extra.
			webView.saveState(outState);
		}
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
		// The layout must provide webView1 and contentAdLayout, which onCreate and the ad loading
		// look up.
		setContentView(R.layout.webview_main);
	}
}
