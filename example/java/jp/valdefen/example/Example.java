/*
 * Runs the library against a HostActivity built by Robolectric and prints what each call or
 * callback gives: the resource lookup, then billing, the two Google sign-in clients, the Steam and
 * Sign in with Apple WebView logins, and finally the status bar and a runtime permission.
 * Robolectric's main looper runs queued work only when drained, so each step starts an operation,
 * calls idle() so the main-thread callbacks fire, and only then reads or prints the result. The
 * billing, Google and WebView steps share the activity built in run; the status bar step builds
 * its own after giving the device a status bar.
 */
package jp.valdefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.List;

import jp.valdefen.cup.google.GoogleClient;
import jp.valdefen.cup.google.GoogleOneTapClient;
import jp.valdefen.cup.steam.SteamClient;
import jp.valdefen.libs.billing.BillingHelper;
import jp.valdefen.libs.billing.BillingResultListener;
import jp.valdefen.libs.billing.ResourceManager;
import jp.valdefen.stubs.GoogleSignInStandIn;
import jp.valdefen.permission.RuntimePermissionManager;
import jp.valdefen.permission.RuntimePermissionRequest;
import jp.valdefen.siwa.SiwaClient;
import jp.valdefen.statusbar.StatusBarUtility;
import jp.valdefen.stubs.StandInBillingClient;
import jp.valdefen.stubs.SteamOpenIdServer;

/**
 * Runs the library as a game would, under Robolectric, and prints what each call answers:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The answer is joined by string concatenation, so a null answer prints as "null" rather than
     * throwing.
     */
    static void print(String what, Object answer) {
        System.out.println(what + " -> " + answer);
    }

    /**
     * Runs every task queued on the main looper that is due now. Without it, callbacks posted to
     * the main thread would not fire before the next print.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so HostActivity.onCreate
        // has already set the content view that the logins add their views to.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        // The same key is printed before and after SetLocale("ja"), so the two lines can be
        // compared; null is passed back to SetLocale before the other steps run.
        print("ResourceManager.getString(network_error)", ResourceManager.getString(activity, "network_error"));
        ResourceManager.SetLocale("ja");
        print("after SetLocale(ja), getString(network_error)", ResourceManager.getString(activity, "network_error"));
        ResourceManager.SetLocale(null);

        // Billing comes first and is destroyed at its end; the Google and WebView steps then reuse
        // the same activity.
        billing(activity);
        google(activity);
        webViewLogins(activity);
        statusBarAndPermission();
    }

    /** Gives Robolectric's device a status bar: its default display has none. */
    public static void deviceHasStatusBar() throws ReflectiveOperationException {
        // The SystemUi of the default display is looked up and its status bar behavior set to the
        // STANDARD_STATUS_BAR constant, all by reflection. ClassParameter pairs the enum's class
        // with its value so the right method is found.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Object ui = ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay");
        ReflectionHelpers.callInstanceMethod(ui, "setStatusBarBehavior", ClassParameter.from(
                Class.forName("org.robolectric.shadows.SystemUi$StatusBarBehavior"),
                ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR")));
    }

    static void statusBarAndPermission() throws ReflectiveOperationException {
        // Runs before this step builds its own activity, which the other steps never touch.
        deviceHasStatusBar();
        HostActivity game = Robolectric.buildActivity(HostActivity.class).setup().get();
        StatusBarUtility statusBar = new StatusBarUtility();
        // The listener reads the height when it is called, so each printed line shows the height
        // at that change.
        statusBar.setOnStatusBarChangeListener(visible ->
                print("StatusBarUtility.onChanged", visible + ", height " + statusBar.getStatusBarHeight()));
        statusBar.initWindowFlag(game);
        idle();
        print("StatusBarUtility.isLightColor", statusBar.isLightColor());
        // Hides the status bar directly through the window, so the setVisible(game, true) below
        // starts from a hidden bar.
        game.getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars()); // full screen
        idle();
        statusBar.setVisible(game, true);
        idle();
        statusBar.setDummyBackground(game, true);
        idle();
        // HostActivity's game view sits at index 0 of the content view; the view at index 1 is
        // read as the background that setDummyBackground added.
        View dummy = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1);
        print("dummy background", "top " + dummy.getTop() + ", height " + dummy.getHeight() + ", shown " + dummy.isShown());
        statusBar.setVisible(game, false);
        idle();

        // idle() lets any work the manager posts during create run before a permission is checked.
        RuntimePermissionManager permissions = RuntimePermissionManager.create(game);
        idle();
        // Robolectric records the request on the activity's shadow; the print shows which
        // permissions were asked for and whether the request had finished by then.
        RuntimePermissionRequest camera = permissions.checkPermission(Manifest.permission.CAMERA);
        print("checkPermission(CAMERA)", "finished " + camera.isFinished() + ", asked "
                + Arrays.toString(shadowOf(game).getLastRequestedPermission().requestedPermissions));
    }

    /** The WebView that the latest login put over the game. */
    static WebView webView(HostActivity activity) {
        // Child 0 of the content view is HostActivity's game FrameLayout, which the logins add
        // their views to.
        ViewGroup game = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView found = null;
        // The whole list is scanned and later children replace earlier matches, so the last added
        // WebView wins; null is returned when none is found.
        for (int i = 0; i < game.getChildCount(); i++) {
            View child = game.getChildAt(i);
            // A group whose first child is a WebView is unwrapped, as Sign in with Apple wraps its
            // WebView in an overlay; Steam's WebView is a direct child.
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof WebView) {
                child = ((ViewGroup) child).getChildAt(0);
            }
            if (child instanceof WebView) found = (WebView) child;
        }
        return found;
    }

    static void webViewLogins(HostActivity activity) throws Exception {
        // The server is closed when the block ends, so only the Steam login can reach it.
        try (SteamOpenIdServer server = new SteamOpenIdServer("76561197960287930")) {
            new SteamClient(activity).login("example.com", (result, query) -> print("SteamClient.onLogin", result + ", " + query));
            // The Steam WebView appears only after work on another thread, so this polls up to 500
            // times with 10 ms sleeps, about five seconds at most, draining the main looper each
            // round.
            for (int i = 0; i < 500 && webView(activity) == null; i++) {
                Thread.sleep(10);
                idle();
            }
            WebView view = webView(activity);
            String loginUrl = shadowOf(view).getLastLoadedUrl();
            print("Steam login page", loginUrl);
            // onPageFinished is called by hand as if the page had loaded, then the return URL from
            // signInAt is offered to the client, which ends the login and passes its OpenID query
            // to onLogin.
            view.getWebViewClient().onPageFinished(view, loginUrl);
            view.getWebViewClient().shouldOverrideUrlLoading(view, SteamOpenIdServer.signInAt(loginUrl));
            idle();
        }

        // Unlike Steam, this login adds its WebView at once, so it is looked up without polling.
        new SiwaClient(activity).login("jp.valdefen.game", "auth.example.com", "user-1",
                (result, data) -> print("SiwaClient.onLogin", result + ", " + data));
        WebView view = webView(activity);
        print("Sign in with Apple page", shadowOf(view).getLastLoadedUrl());
        // Finishing the page shows the overlay; posting through the "siwainterface" JavaScript
        // interface then hands the data to onLogin, and idle() lets the result and the overlay's
        // removal run.
        view.getWebViewClient().onPageFinished(view, "https://appleid.apple.com/auth/authorize");
        ((SiwaClient.JSInterface) shadowOf(view).getJavascriptInterface("siwainterface")).postMessage("{\"code\":\"c0de\"}");
        idle();
    }

    static void google(HostActivity activity) {
        // exp is in seconds, one hour ahead: for a current time of 1,700,000,000 s it is
        // 1,700,003,600. A token whose exp has passed gives no access token.
        String payload = "{\"sub\":\"1001\",\"exp\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // Three dot-separated parts; the middle one is the JSON payload in URL-safe Base64 with no
        // padding and no line wraps.
        String idToken = "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeToString(payload.getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".c2lnbmF0dXJl";
        // Sets the account, display name, photo URL and token that the next sign-in answers with.
        GoogleSignInStandIn.chooseAccount("1001", "Taro Yamada", "https://example.com/taro.png", idToken);

        GoogleClient google = activity.googleClient;
        // Each client is initialized before it logs in; the two are given different third
        // arguments.
        google.initialize(activity, "server-client-id", 9913, ok -> print("GoogleClient.onInitialize", ok));
        // false signs in from the activity, so the answer comes back through
        // HostActivity.onActivityResult, which hands it to both clients.
        google.login(activity, ok -> print("GoogleClient.onLogin", ok), false);
        idle();
        // The profile and token are read only after the sign-in has been answered here.
        GoogleSignInStandIn.answerGoogleSignIn(activity);
        google.getProfile(p -> print("GoogleClient.getProfile", p.getId() + ", " + p.getDisplayName() + ", " + p.getPhotoURL()));
        google.getAccessToken(token -> print("GoogleClient.getAccessToken", token));

        GoogleOneTapClient oneTap = activity.oneTapClient;
        oneTap.initialize(activity, "server-client-id", 9914, ok -> print("GoogleOneTapClient.onInitialize", ok));
        // true signs in through a fragment rather than from the activity.
        oneTap.login(activity, ok -> print("GoogleOneTapClient.onLogin", ok), true);
        idle();
        GoogleSignInStandIn.answerOneTap(activity);
        oneTap.getProfile(p -> print("GoogleOneTapClient.getProfile", p.getId() + ", " + p.getDisplayName() + ", " + p.getPhotoURL()));
        oneTap.getAccessToken(token -> print("GoogleOneTapClient.getAccessToken", token));
        oneTap.isLogin(isLogin -> print("GoogleOneTapClient.isLogin", isLogin));
    }

    static void billing(HostActivity activity) {
        // Only gem_10 and gem_50 are added, so the gem_99 asked for below is not returned in
        // onProductDataReceived.
        StandInBillingClient.addProduct("gem_10", "10 Gems", "¥120");
        StandInBillingClient.addProduct("gem_50", "50 Gems", "¥480");
        BillingHelper.Init(activity, new BillingResultListener() {
            public void onInventoryChecked(List<Purchase> purchases, int status, int code, boolean silent, String title, String message, boolean notify) {
                print("onInventoryChecked", purchases + ", status " + status + ", code " + code);
            }
            public void onPurchasesUpdated(List<Purchase> purchases, int status, int code) {
                print("onPurchasesUpdated", purchases + ", status " + status + ", code " + code);
            }
            public void onConsumeFinished(String token, String orderId, int code) {
                print("onConsumeFinished", token + ", " + orderId + ", code " + code);
            }
            public void onProductDataReceived(List<ProductDetails> products, int code) {
                for (ProductDetails p : products) print("onProductDataReceived", p.getProductId() + " " + p.getTitle());
            }
            public void onSetupFinished() { print("onSetupFinished", "connected " + BillingHelper.IsServiceConnected()); }
            public void onSetupError(int code) { print("onSetupError", code); }
            public void onFinished() { print("onFinished", ""); }
            public void onCheckedPending(boolean hasPending, boolean success) { print("onCheckedPending", hasPending + ", " + success); }
        });
        // Lets the connection finish so onSetupFinished runs before products are queried.
        idle();
        BillingHelper.QueryProductDetails(Arrays.asList("gem_10", "gem_50", "gem_99"), true);
        idle();
        // The name is read only after the query has been drained, since it comes from the queried
        // details.
        print("GetProductNameById(gem_50)", BillingHelper.GetProductNameById("gem_50"));
        print("StartBilling(gem_10), the user does not pay", "");
        // No purchase was set to complete, so the user does not pay and the purchase ends as
        // cancelled.
        BillingHelper.StartBilling("gem_10", "inapp", false);
        idle();
        // Ends billing so the static helper holds no connection after the run.
        BillingHelper.destroy();
    }
}
