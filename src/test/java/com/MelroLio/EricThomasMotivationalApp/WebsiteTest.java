package com.MelroLio.EricThomasMotivationalApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Extra key carrying the page to open; appLinkOpensThatScreenOnItsAssetPage passes it from one
     * screen's started intent to the next screen.
     */
    private static final String NAVIGATION_PAGE = "com.MelroLio.EricThomasMotivationalApp.NAVIGATION_PAGE";

    /**
     * Idling the main looper after setup runs posted work before the test inspects the screen; a
     * null page leaves the extra out.
     */
    private static <T extends Activity> T launch(Class<T> screen, String page) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (page != null) intent.putExtra(NAVIGATION_PAGE, page);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * Strips the 22-character prefix, for example leaving Website794630/about.html, and opens that
     * asset; a missing asset throws, failing the test.
     */
    private static void assertAsset(Activity activity, String url) throws Exception {
        activity.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void eachScreenOpensWithItsTitleAndStartPage() throws Exception {
        // Parallel arrays: index i gives a screen, its title string and its start page string.
        Class<?>[] screens = {Website794627.class, Website794630.class, Website794631.class, Website794632.class};
        int[] titles = {R.string.Website794627_activity_title, R.string.Website794630_activity_title,
                R.string.Website794631_activity_title, R.string.Website794632_activity_title};
        int[] pages = {R.string.Website794627_webview_content, R.string.Website794630_webview_content,
                R.string.Website794631_webview_content, R.string.Website794632_webview_content};
        for (int i = 0; i < screens.length; i++) {
            Activity activity = launch(screens[i].asSubclass(Activity.class), null);
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            assertEquals(activity.getString(titles[i]), toolbar.getTitle().toString());
            String url = shadowOf(webView(activity)).getLastLoadedUrl();
            assertEquals(activity.getString(pages[i]), url);
            assertTrue(url.startsWith("file:///android_asset/" + screens[i].getSimpleName() + "/"));
            assertAsset(activity, url);
        }
    }

    @Test
    public void appLinkOpensThatScreenOnItsAssetPage() throws Exception {
        Website794627 from = launch(Website794627.class, null);
        assertTrue(client(from).shouldOverrideUrlLoading(webView(from), "andromo://Website794630/about.html"));
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(Website794630.class.getName(), started.getComponent().getClassName());
        Website794630 activity = launch(Website794630.class, started.getStringExtra(NAVIGATION_PAGE));
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        assertEquals("file:///android_asset/Website794630/about.html", url);
        assertAsset(activity, url);
    }

    @Test
    public void refreshReloadsTheLastRealPageWithASpinnerWhileLoading() {
        Website794627 activity = launch(Website794627.class, null);
        WebView view = webView(activity);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        String page = "file:///android_asset/Website794627/index.html";
        // A spinner action view is set on the refresh item while a page loads and removed when it
        // finishes.
        client(activity).onPageStarted(view, page, null);
        assertNotNull(refresh.getActionView());
        client(activity).onPageFinished(view, page);
        assertNull(refresh.getActionView());
        // A start of about:blank follows the real page, so the refresh below must reload the real
        // page and not about:blank.
        client(activity).onPageStarted(view, "about:blank", null);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void specialLinksGoToTheirApps() {
        Website794631 activity = launch(Website794631.class, null);
        WebView view = webView(activity);
        String[][] links = {
                {"tel:555 1234", Intent.ACTION_DIAL}, {"mailto:a@example.com", Intent.ACTION_VIEW},
                {"geo:0,0?q=park", Intent.ACTION_VIEW}, {"market://details?id=x", Intent.ACTION_VIEW},
                {"sms:5551234", Intent.ACTION_VIEW}, {"vnd.youtube:abc", Intent.ACTION_VIEW}};
        for (String[] link : links) {
            assertTrue(client(activity).shouldOverrideUrlLoading(view, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[1], started.getAction());
            assertEquals(link[0].substring(0, link[0].indexOf(':')), started.getData().getScheme());
        }

        // about:blank replays the last link; other links load in the view
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("vnd.youtube", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        // False means the WebView loads the asset page itself, so no activity is started.
        assertFalse(client(activity).shouldOverrideUrlLoading(view, "file:///android_asset/Website794631/index.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // about:blank now replays the asset page by loading it in the view.
        assertTrue(client(activity).shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals("file:///android_asset/Website794631/index.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void specialLinksToastWhenNoAppTakesThem() {
        Website794631 activity = launch(Website794631.class, null);
        // With activity checking on, a started intent that no activity resolves fails, so each
        // link shows the toast for its scheme instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        Object[][] links = {
                {"tel:5551234", R.string.dialer_not_available}, {"mailto:a@example.com", R.string.no_email_clients_configured},
                {"geo:0,0", R.string.no_app_found_to_open_map_location}, {"market://details?id=x", R.string.no_app_found_to_open_market_link},
                {"sms:5551234", R.string.no_app_found_to_open_url}, {"vnd.youtube:abc", R.string.no_app_found_to_open_url}};
        for (Object[] link : links) {
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), (String) link[0]));
            assertEquals(activity.getString((Integer) link[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failedMainPageShowsRetryWhichLoadsItAgain() {
        Website794632 activity = launch(Website794632.class, null);
        WebView view = webView(activity);
        String page = "file:///android_asset/Website794632/index.html";
        client(activity).onPageStarted(view, page, null);
        // An error on a subresource URL, here page + "/image.png", shows no dialog; only an error
        // for the page itself blanks the view and offers a retry.
        client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page + "/image.png");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        client(activity).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", page);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button reloads the failed page once the looper runs the posted work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryThenLeavesAndDownloadsGoToAViewer() {
        Website794630 activity = launch(Website794630.class, null);
        WebView view = webView(activity);
        // Two history entries let the first back press go back once while the screen stays; the
        // second press finishes it.
        shadowOf(view).pushEntryToHistory("file:///android_asset/Website794630/index.html");
        shadowOf(view).pushEntryToHistory("file:///android_asset/Website794630/about.html");
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        assertTrue(activity.isFinishing());

        // A download opens a viewer with ACTION_VIEW and the given MIME type; 120 is the content
        // length passed to the listener.
        shadowOf(view).getDownloadListener().onDownloadStart("file:///android_asset/Website794630/about.html",
                "agent", "attachment", "text/html", 120);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/html", viewer.getType());
    }

    @Test
    public void backLeavesTheScreenOnceTheRendererIsGone() {
        Website794631 activity = launch(Website794631.class, null);
        WebView view = webView(activity);
        shadowOf(view).pushEntryToHistory("file:///android_asset/Website794631/index.html");
        shadowOf(view).pushEntryToHistory("file:///android_asset/Website794631/other.html");
        // Once the renderer is reported gone, and the loss handled (true), back finishes the
        // screen despite the two history entries.
        assertTrue(client(activity).onRenderProcessGone(view, null));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
