/*
 * Tests SteamClient and SiwaClient, whose logins put a WebView over the game. Each test finds that
 * WebView in the content view tree and plays the page by calling its WebViewClient and JavaScript
 * interface directly, recording each result as "code data" in answers. Steam needs a
 * SteamOpenIdServer open and loads its page only after work on another thread, so its tests poll
 * with await; Sign in with Apple adds its WebView at once. The final assertions map each way of
 * ending a login to its result code.
 */
package jp.valdefen.cup.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valdefen.example.HostActivity;
import jp.valdefen.siwa.SiwaClient;
import jp.valdefen.stubs.SteamOpenIdServer;

/** Steam and Sign in with Apple: the host plays the page through the WebView's client and JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class WebViewLoginsTest {
    private final List<String> answers = new ArrayList<>();
    private HostActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** The view that the login added over the game, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth first in child order: the first match wins, and null comes back when no view of
        // the type is in the tree.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private WebView webView() {
        return find(activity.findViewById(android.R.id.content), WebView.class);
    }

    /** Runs the main looper until the condition holds, while the provider fetch runs on its own thread. */
    private void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds; it returns even if the condition never
        // holds, leaving the failure to the caller's assertions.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A request that failed to load: the page itself, or one of its images. */
    private static WebResourceRequest failed(boolean mainFrame) {
        // A dynamic proxy: isForMainFrame answers the flag, every other boolean method false, and
        // any other method null.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("isForMainFrame") ? mainFrame : method.getReturnType() == boolean.class ? false : null);
    }

    /** A letter typed into the page's form is left to the page. */
    private static void typeALetter(WebView view) {
        // false means the client did not consume the key, so the page still gets it.
        assertFalse(view.getWebViewClient().shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    private WebView startSteamLogin(String domain) throws InterruptedException {
        // Counted before the login, so an early error answer also ends the wait, in which case no
        // WebView may exist and null is returned.
        int before = answers.size();
        new SteamClient(activity).login(domain, (result, query) -> answers.add(result + " " + query));
        await(() -> answers.size() > before || (webView() != null && shadowOf(webView()).getLastLoadedUrl() != null));
        return webView();
    }

    @Test
    public void steamLoginReturnsTheOpenIdAnswer() throws Exception {
        try (SteamOpenIdServer server = new SteamOpenIdServer("76561197960287930")) {
            WebView view = startSteamLogin("example.com");
            String loginUrl = shadowOf(view).getLastLoadedUrl();
            assertTrue(loginUrl, loginUrl.startsWith("https://steamcommunity.com/openid/login?openid.claimed_id="));
            assertTrue(loginUrl, loginUrl.endsWith("&openid.realm=https%3A%2F%2Fexample.com"
                    + "&openid.return_to=https%3A%2F%2Fexample.com%2Flogin%2F"));
            // The WebView stays hidden until its page has finished loading.
            assertEquals(View.GONE, view.getVisibility());

            view.getWebViewClient().onPageFinished(view, loginUrl);
            assertEquals(View.VISIBLE, view.getVisibility());
            String returnUrl = SteamOpenIdServer.signInAt(loginUrl);
            // true means the client took the return URL itself; it answers 0 with that URL's query
            // and hides the WebView.
            assertTrue(view.getWebViewClient().shouldOverrideUrlLoading(view, returnUrl));
            assertEquals(Arrays.asList("0 " + Uri.parse(returnUrl).getQuery()), answers);
            assertTrue(answers.get(0).contains("openid.mode=id_res&"));
            assertEquals(View.GONE, view.getVisibility());
        }
    }

    @Test
    public void steamLoginEndsOnBackArgumentsMissingServerAndLoadErrors() throws Exception {
        // An empty domain answers 2 at once; with no server open the login answers 6 and leaves no
        // WebView behind.
        startSteamLogin("");
        startSteamLogin("example.com");
        assertNull(webView());
        try (SteamOpenIdServer server = new SteamOpenIdServer("76561197960287930")) {
            WebView view = startSteamLogin("example.com");
            // A link away from the login is opened as a new activity rather than loaded, and ends
            // nothing: no answer is added.
            view.getWebViewClient().shouldOverrideUrlLoading(view, "https://store.example.org/help");
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("https://store.example.org/help", opened.getDataString());
            typeALetter(view);
            view.getWebViewClient().shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The back key's removal of the overlay runs on the main looper, so it is drained
            // before checking.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(webView());

            view = startSteamLogin("example.com");
            // A failed image leaves the login open; only a failure of the page itself ends it.
            view.getWebViewClient().onReceivedError(view, failed(false), null);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(webView());
            view.getWebViewClient().onReceivedError(view, failed(true), null);
        }
        // In order: empty domain 2, no server 6, back key 1, page load error 3.
        assertEquals(Arrays.asList("2 ", "6 ", "1 ", "3 "), answers);
    }

    private SiwaClient siwaLogin(String appId, String domain, String userId) {
        SiwaClient client = new SiwaClient(activity);
        client.login(appId, domain, userId, (result, data) -> answers.add(result + " " + data));
        return client;
    }

    private void postMessage(String data) {
        ((SiwaClient.JSInterface) shadowOf(webView()).getJavascriptInterface("siwainterface")).postMessage(data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void siwaLoginReturnsWhatThePagePosts() {
        siwaLogin("jp.valdefen.game", "auth.example.com", "user-1");
        WebView view = webView();
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://auth.example.com/app/v1/jp.valdefen.game/login/user-1?t="));
        // The WebView's parent is the overlay that is shown and hidden; it also holds the Cancel
        // button.
        View overlay = (View) view.getParent();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("Cancel", find(overlay, Button.class).getText().toString());

        view.getWebViewClient().onPageFinished(view, "https://appleid.apple.com/auth/authorize");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        postMessage("{\"code\":\"c0de\"}");
        assertEquals(Arrays.asList(SiwaClient.RESULT_SUCCESS + " {\"code\":\"c0de\"}"), answers);
        assertNull(webView());
    }

    @Test
    public void siwaLoginEndsOnCancelBackBadArgumentsEmptyDataAndLoadErrors() {
        // A null user id puts guestUser in the path; the Cancel button then ends the login with 1.
        siwaLogin("jp.valdefen.game", "auth.example.com", null);
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("/login/guestUser"));
        find(activity.findViewById(android.R.id.content), Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(webView());

        siwaLogin("jp.valdefen.game", "auth.example.com", "user-1");
        WebView view = webView();
        typeALetter(view);
        view.getWebViewClient().shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back pressed and released together answer 1 once.
        view.getWebViewClient().shouldOverrideKeyEvent(view, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        // An app id with a space, a domain with a space and a user id with an underscore each
        // answer 2 without a page.
        siwaLogin("bad app id", "auth.example.com", "user-1");
        siwaLogin("jp.valdefen.game", "not a domain", "user-1");
        siwaLogin("jp.valdefen.game", "auth.example.com", "user_1");
        siwaLogin("jp.valdefen.game", "auth.example.com", "user-1");
        // Empty posted data ends the login with 3.
        postMessage("");
        siwaLogin("jp.valdefen.game", "auth.example.com", "user-1");
        view = webView();
        view.getWebViewClient().onReceivedError(view, failed(false), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(webView());
        // The older onReceivedError overload, taking an error code and URL, also ends the login
        // with 3.
        view.getWebViewClient().onReceivedError(view, -2, "host lookup", "https://auth.example.com/");
        // In order: cancel 1, back 1, three bad arguments 2, empty data 3, page load error 3.
        assertEquals(Arrays.asList("1 ", "1 ", "2 ", "2 ", "2 ", "3 ", "3 "), answers);
    }
}
