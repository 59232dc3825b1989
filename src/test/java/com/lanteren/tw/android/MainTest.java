/*
 * Robolectric tests that drive the Main activity through its lifecycle, its WebView clients and
 * its dialogs, and check what it loads, starts, shows and logs. Each test launches a fresh
 * activity through launch, which keeps the controller so a later step can deliver a new intent to
 * the running activity. Helpers read state back through Robolectric shadows. Messaging and
 * analytics calls are checked through the log lines written under the tags FirebaseMessaging and
 * FirebaseAnalytics. The article test routes plain HTTP through LocalServer by making it the JVM's
 * HTTP proxy, so the portal host never needs to resolve.
 */
package com.lanteren.tw.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Home page the activity falls back to; tests compare it exactly with the WebView's last
     * loaded URL, so it has no trailing slash.
     */
    private static final String HOME = "https://mobile.newsportal.example";

    /**
     * Replaced by each launch, so it always holds the newest activity;
     * tappedNotificationLoadsItsUrlInTheOpenApp uses it to call newIntent.
     */
    private ActivityController<Main> controller;

    /**
     * setup() runs create, start and resume, so tests can assert on whatever Main did in those
     * callbacks as soon as this returns.
     */
    private Main launch(Intent intent) {
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        return controller.get();
    }

    /**
     * The shape Main reads a target page from: an explicit intent carrying the string extra url.
     */
    private static Intent withUrl(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("url", url);
    }

    private static WebView web(Main main) {
        return main.findViewById(R.id.webView);
    }

    /**
     * Null when the WebView has had no loadUrl call, which the offline test relies on.
     */
    private static String loaded(Main main) {
        return shadowOf(web(main)).getLastLoadedUrl();
    }

    private static WebViewClient client(Main main) {
        return shadowOf(web(main)).getWebViewClient();
    }

    private static WebChromeClient chrome(Main main) {
        return shadowOf(web(main)).getWebChromeClient();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper afterwards lets the click handler and any dismissal run before the
     * next assertion.
     */
    private static void click(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if the tag has no entries, so an expected log line that never came fails the test.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void launchSubscribesAndLoadsHome() {
        Main main = launch(null);
        WebView web = web(main);
        assertEquals("subscribeToTopic news", lastLog("FirebaseMessaging"));
        assertEquals(HOME, loaded(main));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(shadowOf(web).getJavascriptInterface("MyClipboard") instanceof Main.WebAppInterface);
    }

    @Test
    public void urlExtraAndDataUriChooseThePage() {
        assertEquals("http://mobile.newsportal.example/n1", loaded(launch(withUrl("http://mobile.newsportal.example/n1"))));
        assertEquals(HOME, loaded(launch(withUrl("javascript:alert(1)"))));
        Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse("newsportal:mobile.newsportal.example/n2"));
        assertEquals("https://mobile.newsportal.example/n2", loaded(launch(data)));
    }

    @Test
    public void notificationPermissionIsAskedOnceAndAnswered() {
        Main main = launch(null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("允許推播", ShadowToast.getTextOfLatestToast());
        // A second launch requests nothing, so the earlier answer is honoured across activity
        // instances.
        assertNull(shadowOf(launch(null)).getLastRequestedPermission());
    }

    @Test
    public void deniedNotificationPermissionWarns() {
        Main main = launch(null);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("您將不會收到任何推播訊息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noNetworkDialogRetriesThenExits() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved before it is cleared so the retry below can find a connection again.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Main main = launch(null);
        assertNull(loaded(main));
        // Held so the check after the click is on this dialog, not on whichever dialog is latest
        // by then.
        AlertDialog dialog = latestDialog();
        shadowOf(cm).setActiveNetworkInfo(online);
        // The negative button retries: with the network back, the dialog closes and HOME loads.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(HOME, loaded(main));

        shadowOf(cm).setActiveNetworkInfo(null);
        // Calling getweb again repeats the connection check without relaunching; the positive
        // button of the new dialog finishes the activity.
        main.getweb();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void showMessageOpensAndCloses() {
        Main main = launch(null);
        main.showMessage();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsUntilThePageFinishes() throws Exception {
        Main main = launch(null);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swiperefresh);
        // Robolectric never ends the spinner's view animation that hands the pull on, so the
        // listener that the gesture reaches is called as the layout holds it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set by hand because calling the listener directly skips the gesture that would turn the
        // spinner on, and the test needs it on to see onPageFinished turn it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, shadowOf(web(main)).getReloadInvocations());
        client(main).onPageFinished(web(main), HOME);
        assertFalse(swipe.isRefreshing());
    }

    /**
     * The URL is the failure message, so a wrong answer names the link. Returns null when the URL
     * started no activity.
     */
    private static Intent route(Main main, String url, boolean handled) {
        assertEquals(url, handled, client(main).shouldOverrideUrlLoading(web(main), url));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void linksAreRoutedByHostAndScheme() {
        Main main = launch(null);
        // Clears anything started during launch so each route call sees only what its own URL
        // started.
        shadowOf(main).clearNextStartedActivities();
        // Expected routing: portal articles stay in the WebView, and the portal login page is
        // handled by starting an activity with HOME as data. The sharer link and other hosts open
        // outside with their own URL. The social login page and the share widget host stay inside.
        // tel: dials, and mailto: sends with the address as EXTRA_EMAIL. market: is reported
        // handled but records no started activity.
        assertNull(route(main, "https://mobile.newsportal.example/n1", false));
        assertEquals(Uri.parse(HOME), route(main, HOME + "/connection-compte.html", true).getData());
        String share = "https://www.facebook.com/sharer/sharer.php?u=x";
        assertEquals(Uri.parse(share), route(main, share, true).getData());
        assertNull(route(main, "https://m.facebook.com/login", false));
        assertNull(route(main, "https://s7.addthis.com/share", false));
        assertEquals(Uri.parse("https://other.example/a"), route(main, "https://other.example/a", true).getData());
        assertEquals(Intent.ACTION_DIAL, route(main, "tel:0212345678", true).getAction());
        Intent mail = route(main, "mailto:desk@newsportal.example", true);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"desk@newsportal.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(route(main, "market://details?id=x", true));
    }

    @Test
    public void articlePageIsFetchedAndSlimmed() throws Exception {
        String html = "<p><img src=\"/a_medium.jpg\"><iframe src=\"https://www.youtube.com/embed/v1\"></iframe>"
                + "<iframe src=\"https://maps.example/m\"></iframe></p>";
        HttpServer server = LocalServer.serve(Collections.singletonMap("/n123", html.getBytes(StandardCharsets.UTF_8)));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Main main = launch(null);
            String article = "http://mobile.newsportal.example/n123";
            // Starting an article page triggers the fetch. Its result comes back through the main
            // looper, hence the await rather than an immediate check.
            client(main).onPageStarted(web(main), article, null);
            LocalServer.await(() -> shadowOf(web(main)).getLastLoadDataWithBaseURL() != null);
            LoadDataWithBaseURL shown = shadowOf(web(main)).getLastLoadDataWithBaseURL();
            // The fetched page is shown with the scheme and host as base URL and the article as
            // history URL, so relative paths and back navigation still point at the portal.
            assertEquals("http://mobile.newsportal.example", shown.baseUrl);
            assertEquals(article, shown.historyUrl);
            // Expected rewrite: _medium in the image name becomes _small, and the video iframe
            // becomes a link whose label ends with its URL. The other iframe is kept, and one
            // newline is appended.
            assertEquals("<p><img src=\"/a_small.jpg\"><a href='https://www.youtube.com/embed/v1'>影片連結》https://www.youtube.com/embed/v1</a>"
                    + "<iframe src=\"https://maps.example/m\"></iframe></p>\n", shown.data);
        } finally {
            // Cleared in finally so the proxy cannot leak into later tests in this JVM, whether
            // the test passed or not.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    public void facebookLoginReturnsToThePortalPage() {
        Main main = launch(null);
        String loggedIn = "https://www.facebook.com/connect/connect_to_external_page_widget_loggedin.php?x=1";
        // Starts from an empty history so only the pushed entries count.
        web(main).clearHistory();
        shadowOf(web(main)).pushEntryToHistory("https://www.facebook.com/login.php");
        shadowOf(web(main)).pushEntryToHistory(loggedIn);
        client(main).onPageFinished(web(main), loggedIn);
        assertEquals("", loaded(main));

        web(main).clearHistory();
        shadowOf(web(main)).pushEntryToHistory("http://web.newsportal.example/member");
        shadowOf(web(main)).pushEntryToHistory("https://www.facebook.com/login.php");
        shadowOf(web(main)).pushEntryToHistory(loggedIn);
        client(main).onPageFinished(web(main), loggedIn);
        assertEquals("http://web.newsportal.example/member", loaded(main));
    }

    @Test
    public void popupOpensOverThePageAndCloses() {
        Main main = launch(null);
        RelativeLayout container = main.findViewById(R.id.webView_Container);
        int children = container.getChildCount();
        // onCreateWindow hands the new WebView back through the transport carried in the Message's
        // obj, where the test reads it.
        WebView.WebViewTransport closed = web(main).new WebViewTransport();
        Message closing = Message.obtain(new Handler(Looper.getMainLooper()));
        closing.obj = closed;
        chrome(main).onCreateWindow(web(main), false, true, closing);
        // A popup opened and then closed leaves the container with the child count it had before.
        chrome(main).onCloseWindow(closed.getWebView());
        assertEquals(children, container.getChildCount());

        WebView.WebViewTransport transport = web(main).new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        assertTrue(chrome(main).onCreateWindow(web(main), false, true, message));
        assertEquals(children + 1, container.getChildCount());
        // The popup is added as the last child of the container, over the page.
        assertEquals(container.getChildAt(children), transport.getWebView());
        // Following a portal link inside the popup removes it again.
        client(main).shouldOverrideUrlLoading(transport.getWebView(), HOME + "/n5");
        assertEquals(children, container.getChildCount());
    }

    @Test
    public void pageCopiesToClipboard() {
        Main main = launch(null);
        ((Main.WebAppInterface) shadowOf(web(main)).getJavascriptInterface("MyClipboard")).copyToClipboard("新聞");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("新聞", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void backKeyAsksOnHomeAndGoesHomeElsewhere() {
        // Back on HOME asks first: the negative button keeps the activity. On another page, back
        // loads HOME. Back on HOME again with the positive button finishes.
        Main main = launch(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        web(main).loadUrl(HOME + "/n9");
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(HOME, loaded(main));

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Main offline = launch(null);
        // Cancelling the no-network dialog leaves nothing loaded; back is still handled and loads
        // HOME.
        latestDialog().cancel();
        assertTrue(offline.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(HOME, loaded(offline));
    }

    @Test
    public void onBackPressedGoesBackThenCloses() {
        Main main = launch(null);
        // With history to go back through, onBackPressed goes back once; once canGoBack is false
        // it finishes the activity.
        shadowOf(web(main)).pushEntryToHistory(HOME);
        shadowOf(web(main)).pushEntryToHistory(HOME + "/n9");
        main.onBackPressed();
        assertEquals(1, shadowOf(web(main)).getGoBackInvocations());
        shadowOf(web(main)).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappedNotificationLoadsItsUrlInTheOpenApp() {
        Main main = launch(null);
        controller.newIntent(withUrl("https://mobile.newsportal.example/n77"));
        assertEquals("https://mobile.newsportal.example/n77", loaded(main));
        // A later intent without the extra leaves the page that the earlier intent loaded.
        controller.newIntent(new Intent(main, Main.class));
        assertEquals("https://mobile.newsportal.example/n77", loaded(main));
    }

    @Test
    public void pageTitlesAreLoggedAsViews() {
        Main main = launch(null);
        // Each row holds the URL, the title, the event name and one parameter. Home logs a fixed
        // item_name. A category path logs VIEW_ITEM_LIST with the title up to its space. An /n
        // article logs its digits as item_id.
        String[][] cases = {
            {HOME, "新聞入口", "VIEW_ITEM", "item_name=首頁"},
            {HOME + "/b5/category/id/12", "國際 新聞", "VIEW_ITEM_LIST", "item_category=國際"},
            {HOME + "/n123456", "颱風來襲|新聞入口", "VIEW_ITEM", "item_id=123456"},
        };
        for (String[] c : cases) {
            web(main).loadUrl(c[0]);
            chrome(main).onReceivedTitle(web(main), c[1]);
            String event = lastLog("FirebaseAnalytics");
            // Only the event name at the start and one parameter anywhere are checked, because the
            // parameters appear in the bundle's key order.
            assertTrue(event, event.startsWith(c[2] + " ") && event.contains(c[3]));
        }
        // For the article, item_name is the title up to the bar.
        assertTrue(lastLog("FirebaseAnalytics").contains("item_name=颱風來襲"));
    }

    @Test
    public void logoShowsUntilTheFirstPageLoads() {
        Main main = launch(null);
        View logo = main.findViewById(R.id.imgLogo);
        chrome(main).onProgressChanged(web(main), 10);
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(View.GONE, web(main).getVisibility());
        chrome(main).onProgressChanged(web(main), 100);
        assertEquals(View.GONE, logo.getVisibility());
        // Once progress has reached 100, a later drop does not hide the WebView again.
        chrome(main).onProgressChanged(web(main), 10);
        assertEquals(View.VISIBLE, web(main).getVisibility());
    }
}
