/*
 * Stand-in, not the real thing: a Robolectric shadow of play-services-auth's GoogleSignInClient that answers
 * silentSignIn and signOut from GoogleSignInStandIn's state instead of from Google Play services.
 */
package jp.valdefen.stubs;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleSignInClient.class)
public class ShadowGoogleSignInClient {
    @Implementation
    protected Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignInStandIn.signedInAccount == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(GoogleSignInStandIn.signedInAccount);
    }

    @Implementation
    protected Task<Void> signOut() {
        GoogleSignInStandIn.signedInAccount = null;
        return Tasks.forResult(null);
    }
}
