/*
 * Tests Website463947, a WebView screen: opening from the home entry or with a navigation-page
 * extra, the refresh item's action view while loading, the back key walking history, outside
 * schemes and downloads handed to other apps, and a retry dialog on a load error. The tests reach
 * the screen's webView and refreshItem fields directly and call its WebViewClient by hand through
 * ShadowWebView, since no page really loads.
 */
package com.mivorio.dev278432.app473381;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * The asset page used as the current page through these tests.
     */
    private static final String PAGE2 = "file:///android_asset/Website463947/page2.html";

    private static Website463947 open(Intent intent) {
        // setup runs through resume, so the options menu and refreshItem exist when a test starts.
        return Robolectric.buildActivity(Website463947.class, intent).setup().get();
    }

    @Test
    public void opensFromHomeWithTheContentPageOrTheNavigationPage() {
        Activity000 home = Robolectric.setupActivity(Activity000.class);
        ListView list = home.findViewById(R.id.sections);
        int entry = 1;
        // The home entry at position 1 opens this screen.
        assertEquals("Website", list.getAdapter().getItem(entry));
        list.performItemClick(null, entry, entry);
        Website463947 website = open(Shadows.shadowOf(home).getNextStartedActivity());
        // Without an extra, the screen loads the folder's index.html.
        assertEquals("file:///android_asset/Website463947/index.html",
                Shadows.shadowOf(website.webView).getLastLoadedUrl());

        // The extra's path is appended to the asset folder, so "/page2.html" gives PAGE2.
        website = open(new Intent().putExtra("com.mivorio.dev278432.app473381.NAVIGATION_PAGE", "/page2.html"));
        assertEquals(PAGE2, Shadows.shadowOf(website.webView).getLastLoadedUrl());
    }

    @Test
    public void refreshAnimatesWhileLoadingAndReloadsTheCurrentPage() {
        Website463947 website = open(new Intent());
        ShadowWebView web = Shadows.shadowOf(website.webView);
        assertNotNull(website.refreshItem);
        // A started page gives the refresh item an action view, and a finished one removes it.
        web.getWebViewClient().onPageStarted(website.webView, PAGE2, null);
        assertNotNull(website.refreshItem.getActionView());
        web.getWebViewClient().onPageFinished(website.webView, PAGE2);
        assertNull(website.refreshItem.getActionView());

        assertTrue(Shadows.shadowOf(website).clickMenuItem(R.id.refresh));
        // The reload lands on PAGE2, the page the client last reported, not the index loaded
        // first.
        assertEquals(PAGE2, web.getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryFirst() {
        Website463947 website = open(new Intent());
        ShadowWebView web = Shadows.shadowOf(website.webView);
        web.pushEntryToHistory(website.getString(R.string.Website463947_webview_content));
        web.pushEntryToHistory(PAGE2);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With the content page and PAGE2 in history, back is handled and moves to the content
        // page.
        assertTrue(website.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(website.getString(R.string.Website463947_webview_content), website.webView.getUrl());
        website.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Across two presses goBack runs once, so the second press, with one entry left, does not
        // walk back.
        assertEquals(1, web.getGoBackInvocations());

        // After the render process is reported gone with no detail, back must not throw.
        web.getWebViewClient().onRenderProcessGone(website.webView, null);
        website.onKeyDown(KeyEvent.KEYCODE_BACK, back);
    }

    @Test
    public void outsideLinksAndDownloadsGoToOtherApps() {
        Website463947 website = open(new Intent());
        ShadowActivity activity = Shadows.shadowOf(website);
        WebViewClient client = Shadows.shadowOf(website.webView).getWebViewClient();

        // Each outside scheme is handled (true) and starts an activity: tel as ACTION_DIAL, mailto
        // and market by their data, the app's own scheme as Activity000.
        assertTrue(client.shouldOverrideUrlLoading(website.webView, "tel:+15550100"));
        Intent dial = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getScheme());
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        assertTrue(client.shouldOverrideUrlLoading(website.webView, "mailto:info@example.com"));
        assertEquals("mailto:info@example.com", activity.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(website.webView, "market://details?id=x"));
        assertEquals("market://details?id=x", activity.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(website.webView, "mivorio://Activity000"));
        assertEquals(Activity000.class.getName(), activity.getNextStartedActivity().getComponent().getClassName());

        // An http link is not handled, so it loads in the WebView and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(website.webView, "http://example.com/"));
        assertNull(activity.getNextStartedActivity());

        Shadows.shadowOf(website.webView).getDownloadListener()
                .onDownloadStart("http://example.com/a.pdf", "", "", "application/pdf", 1);
        Intent view = activity.getNextStartedActivity();
        assertEquals("http://example.com/a.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void loadErrorOfTheCurrentPageOffersRetry() {
        Website463947 website = open(new Intent());
        ShadowWebView web = Shadows.shadowOf(website.webView);
        WebViewClient client = web.getWebViewClient();
        client.onPageStarted(website.webView, PAGE2, null);
        client.onReceivedError(website.webView, WebViewClient.ERROR_HOST_LOOKUP, "", "http://example.com/image.png");
        // An error for a URL other than the current page shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(website.webView, WebViewClient.ERROR_HOST_LOOKUP, "", PAGE2);
        // An error for the current page blanks the view and shows a dialog whose positive button
        // reloads that page once the main looper is idled.
        assertEquals("about:blank", web.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE2, web.getLastLoadedUrl());
    }
}
