/*
 * Stand-in, not the real thing: a Robolectric shadow of the SignInClient that Identity.getSignInClient returns,
 * answering beginSignIn (from GoogleSignInStandIn's state) and signOut (which holds nothing to clear) instead of from Google Play services.
 * beginSignIn hands back a PendingIntent for the account chooser that GoogleSignInStandIn.answerOneTap plays.
 */
package jp.valdefen.stubs;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.auth-api.zbaq")
public class ShadowOneTapSignInClient {
    static final String CHOOSER_ACTION = "jp.valdefen.stubs.ONE_TAP_CHOOSER";

    @Implementation
    protected Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        if (!GoogleSignInStandIn.hasAccount()) {
            // No account on the device matches: the real service answers CANCELED too.
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        PendingIntent chooser = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                new Intent(CHOOSER_ACTION), PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forResult(new BeginSignInResult(chooser));
    }

    @Implementation
    protected Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
