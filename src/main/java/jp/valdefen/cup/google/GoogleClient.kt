/*
 * Wraps Google Sign-In and asks for an ID token for the server client id given to initialize.
 * initialize must run before login, logout or isLogin, because they use the lateinit client. login
 * tries a silent sign-in when a previous account exists and otherwise opens the sign-in screen,
 * from the activity or from a SnsLoginFragment. The result comes back through onActivityResult,
 * which caches the account and tells the listener saved by login. getProfile and getAccessToken
 * read the cached account, and logout clears it.
 */
package jp.valdefen.cup.google

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import jp.valdefen.cup.core.OnActivityResultListener
import jp.valdefen.cup.core.OnGetAccessTokenListener
import jp.valdefen.cup.core.OnInitializeListener
import jp.valdefen.cup.core.OnIsLoginListener
import jp.valdefen.cup.core.OnLoginListener
import jp.valdefen.cup.core.OnLogoutListener
import jp.valdefen.cup.core.OnSnsLogin
import jp.valdefen.cup.core.SnsLoginFragment

class GoogleClient {

    // プロファイルの取得リスナー
    interface OnGetProfileListener {
        fun onGetProfile(profile: GoogleProfile)
    }

    // Googleプロフィール情報
    class GoogleProfile {
        var id = ""
        var displayName = ""
        var photoURL = ""
    }


    // メソッド

    fun initialize(context: Context, serverClientId: String, requestCode: Int, listener: OnInitializeListener) {
        Log.d(TAG, "initialize Start. server client id : $serverClientId")
        // These companion fields are shared by all instances, so a later initialize changes the
        // request code that every instance matches.
        GOOGLE_SERVER_CLIENT_ID = serverClientId
        REQUEST_CODE = requestCode
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId).build()
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso)
        // Reports true in every case.
        listener.onInitialize(true)
    }

    fun login(activity: Activity, listener: OnLoginListener, isFragment: Boolean = false) {
        // This only shows whether the device signed in before. The account itself is refreshed
        // through silentSignIn.
        val account: GoogleSignInAccount? = GoogleSignIn.getLastSignedInAccount(activity)
        // Kept so that later asynchronous results can report to this listener.
        mOnLoginListener = listener
        if (account == null) {
            signIn(activity, isFragment)
        } else {
            silentSignIn(activity, isFragment)
            Log.d(TAG, "Already Logged-In");
        }
    }

    fun logout(listener: OnLogoutListener) {
        // Cleared before sign-out completes, so profile and token come back empty even if signOut
        // fails.
        mGoogleSignInAccount = null
        val task = mGoogleSignInClient.signOut()
        task.addOnCompleteListener {
            Log.d(TAG, "signOut:isSuccess=${it.isSuccessful}")
            listener.onLogout(it.isSuccessful)
        }
    }

    fun isLogin(listener: OnIsLoginListener) {
        // A successful silent sign-in also caches the account for getProfile and getAccessToken.
        val task = mGoogleSignInClient.silentSignIn()
        task.addOnCompleteListener {
            if (it.isSuccessful) {
                mGoogleSignInAccount = it.result
            }
            listener.onIsLogin(it.isSuccessful)
        }
    }

    fun getProfile(listener: OnGetProfileListener) {
        // With no cached account, the listener gets a profile whose three fields are empty
        // strings.
        val profile = GoogleProfile()
        if (mGoogleSignInAccount != null) {
            profile.id = mGoogleSignInAccount!!.id ?: ""
            profile.displayName = mGoogleSignInAccount!!.displayName ?: ""

            val photoUrl = mGoogleSignInAccount!!.photoUrl
            profile.photoURL = photoUrl?.toString() ?: ""
        }
        listener.onGetProfile(profile)
    }

    fun getAccessToken(listener: OnGetAccessTokenListener) {
        if (mGoogleSignInAccount != null) {
            if (!mGoogleSignInAccount!!.isExpired) {
                // This returns the ID token. An empty string means there is no account, the
                // account has expired or the token is missing.
                val token: String = mGoogleSignInAccount!!.idToken ?: ""
                listener.onGetAccessToken(token)
                return
            }
        }
        listener.onGetAccessToken("")
    }

    //region fields
    private var mGoogleSignInAccount: GoogleSignInAccount? = null
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private var mOnLoginListener: OnLoginListener? = null
    //endregion

    //region private methods
    private fun signIn(activity: Activity, isFragment: Boolean) {
        if (!isFragment) {
            // In this mode the activity gets the result and must pass it to this class's
            // onActivityResult.
            val signInIntent = mGoogleSignInClient.signInIntent
            activity.startActivityForResult(signInIntent, REQUEST_CODE)
        } else {
            val fragment: SnsLoginFragment?
            try {
                fragment = SnsLoginFragment.findFragment(activity, TAG)
            } catch (e: Exception) {
                // Reached when the activity is not a FragmentActivity or the tag holds another
                // fragment type.
                mOnLoginListener?.onLogin(false)
                e.printStackTrace()
                return
            }
            val hasFragment: Boolean = fragment != null
            // A fragment already under the tag is reused, otherwise a new one is made. Both
            // callbacks are replaced so they use this call's activity.
            val f = fragment ?: SnsLoginFragment()
            fun loginFunc() {
                val signInIntent = mGoogleSignInClient.signInIntent
                // Starting from the fragment sends the result to SnsLoginFragment.onActivityResult
                // instead of the activity.
                f.startActivityForResult(signInIntent, REQUEST_CODE)
            }
            f.mOnSnsLogin = object : OnSnsLogin {
                override fun login() {
                    loginFunc()
                }
            }
            f.mOnActivityResultListener = object : OnActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    this@GoogleClient.onActivityResult(requestCode, resultCode, data)
                    // The fragment is removed after each result it receives.
                    f.removeFragment(activity as FragmentActivity, TAG)
                }
            }
            // An attached fragment gets no new onAttach, so login is called directly. A new
            // fragment starts it from onAttach after the commit.
            if (hasFragment) {
                f.mOnSnsLogin?.login()
            } else {
                f.addFragment(activity as FragmentActivity, TAG)
            }
        }
    }

    private fun silentSignIn(activity: Activity, isFragment: Boolean) {
        val task = mGoogleSignInClient.silentSignIn()
        task.addOnCompleteListener(object : OnCompleteListener<GoogleSignInAccount>{
            override fun onComplete(completedTask: Task<GoogleSignInAccount>) {
                if (completedTask.isSuccessful) {
                    mGoogleSignInAccount = completedTask.result
                    mOnLoginListener?.onLogin(true)
                } else {
                    // If silent sign-in fails, the sign-in screen opens in the same launch mode.
                    signIn(activity, isFragment)
                }
            }
        })
    }
    //endregion

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 認証(ログイン)の結果を取得
        if (requestCode != REQUEST_CODE) return
        // getResult rethrows a failed sign-in as ApiException with its status code, and every
        // failure reports false.
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            mGoogleSignInAccount = task.getResult(ApiException::class.java)
            mOnLoginListener?.onLogin(true)
        } catch (e: ApiException) {
            Log.w(TAG, "signInResult:failed code=" + e.statusCode)
            e.printStackTrace()
            mOnLoginListener?.onLogin(false)
        } catch (e: Exception) {
            e.printStackTrace()
            mOnLoginListener?.onLogin(false)
        }
    }

    //region companion object
    companion object {

        /**
         * The default request code until initialize replaces it.
         */
        var REQUEST_CODE = 9913
        private var GOOGLE_SERVER_CLIENT_ID: String? = null
        private const val TAG = "CupGoogleClient"
    }
    //endregion

}
