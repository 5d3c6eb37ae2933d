/*
 * Tests GoogleClient and GoogleOneTapClient inside a HostActivity. Each test sets the account
 * GoogleSignInStandIn answers with, logs in either from the activity (last argument false) or
 * through a fragment (true), delivers the answer, and checks the callbacks and then the profile,
 * token and login state. Every callback appends a string to answers, which is cleared after setup,
 * so assertions compare the exact order of results.
 */
package jp.valdefen.cup.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valdefen.example.HostActivity;
import jp.valdefen.stubs.GoogleSignInStandIn;

@RunWith(RobolectricTestRunner.class)
public class GoogleClientsTest {
    private final List<String> answers = new ArrayList<>();
    private HostActivity activity;

    /**
     * exp is in seconds since the epoch; the payload always carries sub 1001.
     */
    static String idToken(long exp) {
        String payload = "{\"sub\":\"1001\",\"exp\":" + exp + "}";
        return "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeToString(payload.getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".c2lnbmF0dXJl";
    }

    /**
     * Built once when the class loads, expiring an hour later, so every test in a run sees a token
     * that is still valid.
     */
    private static final String TOKEN = idToken(System.currentTimeMillis() / 1000 + 3600);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // Set before the activity is built, so any sign-in in the test answers with this account.
        GoogleSignInStandIn.chooseAccount("1001", "Taro Yamada", "https://example.com/taro.png", TOKEN);
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        activity.googleClient.initialize(activity, "server-client-id", 9913, ok -> answers.add("initialize " + ok));
        activity.oneTapClient.initialize(activity, "server-client-id", 9914, ok -> answers.add("initialize " + ok));
        // The initialize answers are dropped so each test's list holds only its own results.
        answers.clear();
    }

    /** Reads the profile, token and login state that the client gives, as one line. */
    private String state(GoogleClient client) {
        // The three reads are drained together, then the last three entries are joined in the
        // order they were asked for.
        client.getProfile(p -> answers.add(p.getId() + " " + p.getDisplayName() + " " + p.getPhotoURL()));
        client.getAccessToken(token -> answers.add(token));
        client.isLogin(isLogin -> answers.add("isLogin " + isLogin));
        idle();
        return String.join(", ", answers.subList(answers.size() - 3, answers.size()));
    }

    /**
     * No idle() here: the one-tap reads must answer before they return for the last three entries
     * to be theirs.
     */
    private String state(GoogleOneTapClient client) {
        client.getProfile(p -> answers.add(p.getId() + " " + p.getDisplayName() + " " + p.getPhotoURL()));
        client.getAccessToken(token -> answers.add(token));
        client.isLogin(isLogin -> answers.add("isLogin " + isLogin));
        return String.join(", ", answers.subList(answers.size() - 3, answers.size()));
    }

    private static final String LOGGED_IN = "1001 Taro Yamada https://example.com/taro.png, " + TOKEN + ", isLogin true";
    /**
     * A logged-out profile has empty id, name and URL, which join as two spaces; the token is
     * empty too.
     */
    private static final String LOGGED_OUT = "  , , isLogin false";

    @Test
    public void googleLogsInFromTheActivityAndOut() {
        activity.googleClient.login(activity, ok -> answers.add("login " + ok), false);
        idle();
        GoogleSignInStandIn.answerGoogleSignIn(activity);
        // The activity path answers login while answerGoogleSignIn runs, with no further idle()
        // needed.
        assertEquals(Arrays.asList("login true"), answers);
        assertEquals(LOGGED_IN, state(activity.googleClient));

        activity.googleClient.logout(ok -> answers.add("logout " + ok));
        idle();
        assertEquals("logout true", answers.get(answers.size() - 1));
        assertEquals(LOGGED_OUT, state(activity.googleClient));
    }

    @Test
    public void googleLogsInThroughTheFragment() {
        activity.googleClient.login(activity, ok -> answers.add("login " + ok), true);
        idle();
        GoogleSignInStandIn.answerGoogleSignIn(activity);
        // The fragment path needs another drain before the answer arrives and the fragment with
        // this tag is removed.
        idle();
        assertEquals(Arrays.asList("login true"), answers);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CupGoogleClient"));
        assertEquals(LOGGED_IN, state(activity.googleClient));
    }

    @Test
    public void googleLoginFailsWhenCancelledOrNotAFragmentActivity() {
        GoogleSignInStandIn.cancelNextChoice();
        activity.googleClient.login(activity, ok -> answers.add("login " + ok), false);
        idle();
        // An unrelated result, code 1 with an empty intent, adds nothing to answers; only the
        // cancelled answer gives "login false".
        activity.googleClient.onActivityResult(1, Activity.RESULT_OK, new Intent());
        GoogleSignInStandIn.answerGoogleSignIn(activity);

        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity is not a FragmentActivity, so a login through the fragment fails at
        // once.
        activity.googleClient.login(plain, ok -> answers.add("plain " + ok), true);
        idle();
        assertEquals(Arrays.asList("login false", "plain false"), answers);
    }

    @Test
    public void oneTapLogsInFromTheActivityAndOut() {
        activity.oneTapClient.login(activity, ok -> answers.add("login " + ok), false);
        idle();
        GoogleSignInStandIn.answerOneTap(activity);
        assertEquals(Arrays.asList("login true"), answers);
        assertEquals(LOGGED_IN, state(activity.oneTapClient));

        activity.oneTapClient.logout(ok -> answers.add("logout " + ok));
        // The one-tap logout answers without a drain, unlike GoogleClient's.
        assertEquals("logout true", answers.get(answers.size() - 1));
        assertEquals(LOGGED_OUT, state(activity.oneTapClient));
    }

    @Test
    public void oneTapLogsInThroughTheFragment() {
        activity.oneTapClient.login(activity, ok -> answers.add("login " + ok), true);
        idle();
        GoogleSignInStandIn.answerOneTap(activity);
        idle();
        assertEquals(Arrays.asList("login true"), answers);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CupGoogleOneTapClient"));
        assertEquals(LOGGED_IN, state(activity.oneTapClient));
    }

    @Test
    public void oneTapRefusesCancelledLoginsAndExpiredOrMalformedTokens() {
        GoogleSignInStandIn.cancelNextChoice();
        activity.oneTapClient.login(activity, ok -> answers.add("login " + ok), false);
        idle();
        GoogleSignInStandIn.answerOneTap(activity);
        assertEquals(Arrays.asList("login false"), answers);

        // A token that expired 60 s ago and one that is not a token both still log in and fill the
        // profile, but give no access token and report isLogin false.
        for (String token : new String[] {idToken(System.currentTimeMillis() / 1000 - 60), "not-a-token"}) {
            GoogleSignInStandIn.chooseAccount("1001", "Taro Yamada", "https://example.com/taro.png", token);
            activity.oneTapClient.login(activity, ok -> answers.add("login " + ok), false);
            idle();
            GoogleSignInStandIn.answerOneTap(activity);
            assertEquals("login true", answers.get(answers.size() - 1));
            assertEquals("1001 Taro Yamada https://example.com/taro.png, , isLogin false", state(activity.oneTapClient));
        }
    }
}
