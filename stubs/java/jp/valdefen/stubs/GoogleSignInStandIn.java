/*
 * Stand-in, not the real thing: a plain replacement for Google's sign-in service (Google Play services), which these
 * machines lack. It keeps who is signed in, answers the calls that would go to Google Play services through
 * ShadowGoogleSignInClient and ShadowOneTapSignInClient, and plays the account chooser's part: the example or a test
 * names the account with chooseAccount (its ID token is theirs to make) (or makes the user cancel with cancelNextChoice), and answerGoogleSignIn /
 * answerOneTap answer the sign-in that the activity started, with the result Intent that the real
 * GoogleSignIn.getSignedInAccountFromIntent and SignInClient.getSignInCredentialFromIntent read.
 */
package jp.valdefen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Constructor;
import java.util.HashSet;

public final class GoogleSignInStandIn {
    private static String id, displayName, photoUrl, idToken;
    private static boolean cancelNext = false;
    /** The account signed in to this app through the Google sign-in client; null when signed out. */
    static GoogleSignInAccount signedInAccount;

    private GoogleSignInStandIn() {
    }

    /** Names the account that the user picks in the chooser, and signs everyone out. */
    public static void chooseAccount(String id, String displayName, String photoUrl, String idToken) {
        GoogleSignInStandIn.id = id;
        GoogleSignInStandIn.displayName = displayName;
        GoogleSignInStandIn.photoUrl = photoUrl;
        GoogleSignInStandIn.idToken = idToken;
        cancelNext = false;
        signedInAccount = null;
    }

    /** The user closes the next chooser without picking an account. */
    public static void cancelNextChoice() {
        cancelNext = true;
    }

    static boolean hasAccount() {
        return id != null;
    }

    private static boolean userPicks() {
        boolean picks = !cancelNext && hasAccount();
        cancelNext = false;
        return picks;
    }

    /** Answers the Google sign-in intent that the activity (or its fragment) started for a result. */
    public static void answerGoogleSignIn(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (userPicks()) {
            signedInAccount = GoogleSignInAccount.zaa(id, idToken, null, displayName, null, null,
                    photoUrl == null ? null : Uri.parse(photoUrl), System.currentTimeMillis() / 1000 + 3600, id, new HashSet<>());
            result.putExtra("googleSignInAccount", signedInAccount);
            resultCode = Activity.RESULT_OK;
        } else {
            result.putExtra("googleSignInStatus", new Status(12501)); // GoogleSignInStatusCodes.SIGN_IN_CANCELLED
        }
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
    }

    /** Answers the One Tap sign-in that the activity (or its fragment) started from the PendingIntent. */
    public static void answerOneTap(Activity activity) {
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        Intent result = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (userPicks()) {
            try {
                Constructor<SignInCredential> constructor = SignInCredential.class.getDeclaredConstructor(String.class,
                        String.class, String.class, String.class, Uri.class, String.class, String.class, String.class,
                        com.google.android.gms.fido.fido2.api.common.PublicKeyCredential.class);
                constructor.setAccessible(true);
                SignInCredential credential = constructor.newInstance(id, displayName, null, null,
                        photoUrl == null ? null : Uri.parse(photoUrl), null, idToken, null, null);
                SafeParcelableSerializer.serializeToIntentExtra(credential, result, "sign_in_credential");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, result, "status");
            resultCode = Activity.RESULT_OK;
        } else {
            SafeParcelableSerializer.serializeToIntentExtra(new Status(CommonStatusCodes.CANCELED), result, "status");
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, result));
    }
}
