/*
 * Wraps the Google Identity One Tap sign-in client behind callback-style login, logout, token and
 * profile methods. initialize must run first, because it stores the server client id and request
 * code in the companion and creates the SignInClient that the other methods use. login stores the
 * listener and launches the sign-in intent, either from the activity itself or through a
 * SnsLoginFragment that catches the result. onActivityResult then caches the returned
 * SignInCredential and reports success or failure. getAccessToken and isLogin read that cached
 * credential, treating its ID token as valid until five minutes before its exp claim.
 */
package jp.valdefen.cup.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.util.Base64
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import jp.valdefen.cup.core.OnActivityResultListener
import jp.valdefen.cup.core.OnGetAccessTokenListener
import jp.valdefen.cup.core.OnInitializeListener
import jp.valdefen.cup.core.OnIsLoginListener
import jp.valdefen.cup.core.OnLoginListener
import jp.valdefen.cup.core.OnLogoutListener
import jp.valdefen.cup.core.OnSnsLogin
import jp.valdefen.cup.core.SnsLoginFragment
import org.json.JSONObject

class GoogleOneTapClient {
    companion object {
        private const val TAG = "CupGoogleOneTapClient"
        /**
         * Set only by initialize, so starting a sign-in before initialize throws
         * UninitializedPropertyAccessException; being in the companion, it is shared by every
         * instance.
         */
        private lateinit var GOOGLE_SERVER_CLIENT_ID: String
        /**
         * onActivityResult handles only results carrying this code, so the launch and the result
         * must see the same value.
         */
        var REQUEST_CODE = 9914
    }

    private lateinit var mOneTapClient: SignInClient
    /**
     * Null means not logged in; logout sets it back to null.
     */
    private var mSignInCredential: SignInCredential? = null

    private var mOnLoginListener: OnLoginListener? = null

    private fun beginOneTapSignInWithOnSuccessListener(onSuccessListener: OnSuccessListener<BeginSignInResult>) {
        val request = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(GOOGLE_SERVER_CLIENT_ID)
                    .setFilterByAuthorizedAccounts(false)
                    .build()
            )
            .setAutoSelectEnabled(true)
            .build()

        // A failure to begin sign-in reports onLogin(false), while success hands the pending
        // intent to the caller's listener.
        mOneTapClient.beginSignIn(request)
            .addOnSuccessListener(onSuccessListener)
            .addOnFailureListener(OnFailureListener { e ->
                e.printStackTrace()
                mOnLoginListener?.onLogin(false)
            })
    }

    //isLogin はこの関数を使う
    private fun isTokenExpired(): Boolean {
        try {
            // The token payload is the second dot-separated segment; a missing credential, missing
            // token or missing segment makes the method return true (expired).
            val encodedBody: String? = mSignInCredential?.googleIdToken?.split(".")?.getOrNull(1)
            encodedBody?.let {
                val base64: String = it.replace("_", "/").replace("-", "+")
                // The token counts as valid only while exp minus 300 seconds is at least the
                // current epoch second; with exp 10000 it is valid through second 9700 and expired
                // from 9701.
                val body = String(Base64.decode(base64, Base64.DEFAULT))

                (JSONObject(body).getInt("exp") - 5 * 60 >= System.currentTimeMillis() / 1000)
                    .let { return !it }
            } ?: return true

        } catch (e: Exception) {
            // Any decode or JSON failure, including a missing exp, falls through to the final
            // return and counts as expired.
            e.printStackTrace()
        }
        return true
    }

    private fun signIn(activity: Activity, isFragment: Boolean) {
        if (!isFragment) {
            // On this path the result arrives in the activity's own onActivityResult, so the
            // caller must forward it to this class's onActivityResult.
            beginOneTapSignInWithOnSuccessListener(OnSuccessListener { result ->
                activity.startIntentSenderForResult(
                    result.pendingIntent.intentSender, REQUEST_CODE,
                    null, 0, 0, 0
                )
            })
        } else {
            // A fragment already attached under TAG is reused; if the lookup throws, login reports
            // failure and stops.
            val foundFragment: SnsLoginFragment? = try {
                SnsLoginFragment.findFragment(activity, TAG)
            } catch (e: Exception) {
                mOnLoginListener?.onLogin(false)
                e.printStackTrace()
                return
            }
            val loginFragment: SnsLoginFragment = foundFragment ?: SnsLoginFragment()

            //login 処理
            loginFragment.mOnSnsLogin = object : OnSnsLogin {
                private fun launchSignIn(result: BeginSignInResult) {
                    try {
                        // Launching from the fragment sends the result to the fragment, which
                        // passes it to mOnActivityResultListener.
                        loginFragment.startIntentSenderForResult(
                            result.pendingIntent.intentSender,
                            REQUEST_CODE,
                            null, 0, 0, 0, null
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                        mOnLoginListener?.onLogin(false)
                    }
                }

                override fun login() {
                    beginOneTapSignInWithOnSuccessListener(OnSuccessListener { result: BeginSignInResult -> launchSignIn(result) })
                }
            }

            //Result 処理
            loginFragment.mOnActivityResultListener =
                OnActivityResultListener { requestCode: Int, resultCode: Int, data: Intent? ->
                    onActivityResult(requestCode, resultCode, data)
                    // The fragment is removed only after the credential has been handled, so the
                    // next fragment-based login finds no fragment and adds a new one.
                    loginFragment.removeFragment(activity as FragmentActivity, TAG)
                }

            //fragment 処理
            if (foundFragment != null) {
                // Only a reused fragment has sign-in started here; a newly added fragment is not
                // told to log in at this point.
                loginFragment.mOnSnsLogin?.login()
            } else {
                loginFragment.addFragment(activity as FragmentActivity, TAG)
            }
        }
    }

    //cached sign in credential
    fun getAccessToken(listener: OnGetAccessTokenListener) {
        // An expired or absent token yields an empty string; the !! cannot fail, because a null
        // token already counts as expired.
        listener.onGetAccessToken(if (!isTokenExpired()) mSignInCredential?.googleIdToken!! else "")
    }

    fun getProfile(listener: GoogleClient.OnGetProfileListener) {
        // Without a credential, the profile keeps GoogleProfile's defaults; with one, null fields
        // become empty strings.
        val profile = GoogleClient.GoogleProfile().apply {
            mSignInCredential?.let { signInCredential ->
                id = signInCredential.id ?: ""
                displayName = signInCredential.displayName ?: ""
                photoURL = signInCredential.profilePictureUri?.toString() ?: ""
            }
        }
        listener.onGetProfile(profile)
    }

    fun initialize(context: Context, serverClientId: String, requestCode: Int, listener: OnInitializeListener) {
        Log.d(TAG, "initialize Start. server client id : $serverClientId")
        GOOGLE_SERVER_CLIENT_ID = serverClientId
        REQUEST_CODE = requestCode
        mOneTapClient = Identity.getSignInClient(context)

        // This always reports true, and the id is not checked.
        listener.onInitialize(true)
    }

    fun isLogin(listener: OnIsLoginListener) {
        listener.onIsLogin(!isTokenExpired())
    }

    fun login(activity: Activity, listener: OnLoginListener, isFragment: Boolean = false) {
        mOnLoginListener = listener
        signIn(activity, isFragment)
    }

    fun logout(listener: OnLogoutListener) {
        // Clearing the cache first makes isLogin report false at once; the signOut task is not
        // awaited, and the listener always gets true.
        mSignInCredential = null

        mOneTapClient.signOut()

        listener.onLogout(true)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Results with any other request code are ignored and no listener is called.
            REQUEST_CODE -> {
                try {
                    // This throws ApiException when the intent holds no credential, for example
                    // after the user cancels, and that case reports onLogin(false).
                    mSignInCredential = mOneTapClient.getSignInCredentialFromIntent(data)
                    Log.d(TAG, "Got ID token.")
                    mOnLoginListener?.onLogin(true)
                } catch (e: ApiException) {
                    Log.w(TAG, "signInResult:failed code=" + e.statusCode)
                    e.printStackTrace()
                    mOnLoginListener?.onLogin(false)
                }
            }
        }
    }
}
