/*
 * Runs a Steam OpenID sign-in inside an Android activity and reports the outcome through
 * OnLoginListener. login stores the listener and domain, then a background thread fetches Steam's
 * OpenID discovery document and takes the first URI element from it. LoginLauncher builds a
 * checkid_setup request from that URI, with the domain as realm and its /login/ path as return_to,
 * and loads it into a hidden WebView laid over the activity's content. LoginWebViewClient keeps
 * Steam pages inside the WebView and shows it once a Steam page finishes loading. When navigation
 * reaches the domain, it reports SUCCESS with the return query. cancelSteam removes the WebView on
 * the UI thread, reports a result code and clears the stored listener.
 */
package jp.valdefen.cup.steam

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * mActivity's content view must have a ViewGroup as its first child, because createWebView casts
 * that child to attach the WebView.
 */
class SteamClient(private val mActivity: Activity) {

    companion object {
        private const val TAG = "SteamClient"
        private const val STEAM_OPEN_ID_PROVIDER = "https://steamcommunity.com/openid/"
        private const val STEAM_DOMAIN = "steamcommunity.com"
        /**
         * These are the fixed OpenID 2.0 identifier_select parameters; realm and return_to are
         * URL-encoded and appended per login.
         */
        private const val STEAM_LOGIN_QUERY_BASE = "openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select&openid.identity=http://specs.openid.net/auth/2.0/identifier_select&openid.mode=checkid_setup&openid.ns=http://specs.openid.net/auth/2.0"

        // 結果定義
        private const val SUCCESS:Int = 0
        /**
         * Every onLogin call here passes one of these codes, and only SUCCESS is ever sent with a
         * non-empty second argument.
         */
        private const val CANCEL:Int = 1
        private const val INVALID_ARGUMENT:Int = 2
        private const val LOGIN_FAILED:Int = 3
        private const val NOT_SUPPORT_PLATFORM:Int = 4
        private const val NOT_SUPPORT_OS:Int = 5
        private const val DOES_NOT_RESPOND:Int = 6
        private const val UNKNOWN_ERROR:Int = 99
    }

    /**
     * Keeps its own copy of the listener, so the empty-URL path reports directly without going
     * through mOnLoginListener.
     */
    private class LoginLauncher(private val listener: OnLoginListener?, private val domain: String, private val client: SteamClient) : ProviderCallback {

        companion object {
            private fun loadLoginPage(client: SteamClient, loginUrl: String, realm: String, returnTo: String) {
                client.createWebView()
                // This runs on the UI thread, so runOnUiThread inside createWebView executes at
                // once and mWebView is already assigned when it is checked here.
                if (client.mWebView != null) {
                    client.mWebView!!.loadUrl(loginUrl
                            + "?" + STEAM_LOGIN_QUERY_BASE
                            + "&openid.realm=" + realm
                            + "&openid.return_to=" + returnTo)
                } else {
                    client.cancelSteam(UNKNOWN_ERROR)
                }
            }
        }

        override fun onProviderUrl(url: String) {
            // The URL is empty when the request failed, the status was not 200, or no URI element
            // was found; the WebView is never created in that case.
            if (url.isEmpty()) {
                this.listener?.onLogin(DOES_NOT_RESPOND, "")
                return
            }
            // For the domain "example.com", realm becomes https%3A%2F%2Fexample.com and returnTo
            // becomes https%3A%2F%2Fexample.com%2Flogin%2F.
            val realm = URLEncoder.encode("https://" + this.domain, "utf-8")
            val returnTo = URLEncoder.encode("https://" + this.domain + "/login/", "utf-8")
            // This callback arrives on the fetcher thread, so the WebView work is posted to the UI
            // thread.
            client.mActivity.runOnUiThread { loadLoginPage(client, url, realm, returnTo) }
        }
    }

    private inner class LoginWebViewClient : WebViewClient() {

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView?, urlStr: String?): Boolean {
            // Both shouldOverrideUrlLoading overloads funnel into handleUri, so older and newer
            // WebView versions route navigation the same way.
            return handleUri(view, Uri.parse(urlStr))
        }

        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
            return onKeyEvent(event)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return handleUri(view, request?.url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            val host = Uri.parse(url).host
            if (host == STEAM_DOMAIN) {
                showWebView(true)
            } else {
                // The lowercase comparison lets a domain passed with capital letters still match
                // the host that Uri returns.
                if (host == mDomain || host == mDomain?.lowercase(Locale.ENGLISH)) {
                    showWebView(false)
                }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.e(TAG, "onReceivedError:errorCode:$errorCode")
            // The legacy callback has no frame information, so any error here ends the login.
            cancelSteam(LOGIN_FAILED)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Log.e(TAG, "onReceivedError:error:$error")
            // Only the page itself failing ends the login; a failed image or script does not.
            if (request?.isForMainFrame == true) cancelSteam(LOGIN_FAILED)
        }

        // Steam のページはそのまま読み込み、戻り先ドメインなら結果を通知、それ以外は外部で開く
        private fun handleUri(view: WebView?, uri: Uri?): Boolean {
            // Returning false lets the WebView load the Steam page itself.
            if (uri?.host == STEAM_DOMAIN) return false
            if (uri?.host == mDomain || uri?.host == mDomain?.lowercase(Locale.ENGLISH)) {
                showWebView(false)
                mOnLoginListener?.onLogin(SUCCESS, uri?.query ?: "")
                // Clearing the listener first stops cancelSteam from sending a second report with
                // an empty payload.
                mOnLoginListener = null
                // Removes the WebView, as a cancel does.
                cancelSteam(SUCCESS)
            } else {
                try {
                    // The WebView was built with the application context, which has no task of its
                    // own, so NEW_TASK is needed to start an activity from it.
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply { this.flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                    view?.context?.startActivity(intent)
                } catch (e: Exception) {
                    // If no app can open the link, the error is only logged and the WebView stays
                    // on its current page.
                    e.printStackTrace()
                }
            }
            return true
        }
    }

    /**
     * This is set and cleared only inside runOnUiThread blocks. It is internal so that
     * LoginLauncher's companion can reach it.
     */
    internal var mWebView : WebView? = null
    private var mOnLoginListener : OnLoginListener? = null
    private var mDomain: String? = null

    @Suppress("MemberVisibilityCanBePrivate")
    fun login(domain:String?, listener : OnLoginListener?) {
        if (domain.isNullOrEmpty()) {
            listener?.onLogin(INVALID_ARGUMENT, "")
            return
        }
        // A second login overwrites the previous listener and domain without cancelling the
        // earlier WebView.
        mOnLoginListener = listener
        mDomain = domain

        val launcher = LoginLauncher(listener, domain, this)
        // The network request runs on its own thread because HttpsURLConnection cannot be used on
        // the main thread.
        Thread(ProviderFetcher(launcher)).start()
    }

    private fun onKeyEvent(event: KeyEvent?): Boolean {
        if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            cancelSteam(CANCEL)
        }
        // Consumes only Back, so the other keys reach the login form.
        return event?.keyCode == KeyEvent.KEYCODE_BACK
    }

    private interface ProviderCallback {
        fun onProviderUrl(url: String)
    }

    /**
     * OPENID PROVIDERリスト取得クラス
     */
    private inner class ProviderFetcher(private val listener: ProviderCallback) : Runnable {
        override fun run() {
            var result = ""
            val url = URL(STEAM_OPEN_ID_PROVIDER)
            val connection = (url.openConnection() as HttpsURLConnection)
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 15000

                // Any status other than 200 leaves result empty, which skips parsing and ends in
                // an empty provider URL.
                if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    result = reader.use { it.readText() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection.disconnect()
            }
            var providerUri = ""
            if (result.isNotEmpty()) {
                try {
                    val factory = XmlPullParserFactory.newInstance()
                    val parser = factory.newPullParser()
                    parser.setInput(StringReader(result))
                    var event = parser.eventType
                    while (event != XmlPullParser.END_DOCUMENT) {
                        // Only the first URI element in the discovery document is used; later ones
                        // are ignored.
                        if (event == XmlPullParser.START_TAG && parser.name == "URI") {
                            providerUri = parser.nextText()
                            break
                        }
                        event = parser.next()
                    }
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // Parse errors fall through to here, so the callback receives an empty string rather
            // than no call at all.
            listener.onProviderUrl(providerUri)
        }
    }

    private fun showWebView(show: Boolean) {
        // Every access is null-safe, so this does nothing once cancelSteam has cleared the
        // WebView.
        mActivity.runOnUiThread {
            if (show) {
                mWebView?.visibility = View.VISIBLE
                mWebView?.requestFocus()
                mWebView?.bringToFront()
            } else {
                mWebView?.visibility = View.GONE
            }
        }
    }

    internal fun createWebView() {
        mActivity.runOnUiThread {
            // The WebView starts hidden and is revealed only when onPageFinished sees a Steam
            // page.
            mWebView = WebView(mActivity.applicationContext)

            mWebView?.visibility = View.GONE    // インスタンス生成直後は不可視にして、読み込み完了時に表示
            mWebView?.isFocusableInTouchMode = true // KeyイベントをWebViewにフォーカスさせる
            mWebView?.settings?.javaScriptEnabled = true
            mWebView?.settings?.domStorageEnabled = true
            // キー操作リスナー登録
            mWebView?.setOnKeyListener { _, _, event -> onKeyEvent(event) }
            mWebView?.webViewClient = LoginWebViewClient()

            val content = mActivity.findViewById<ViewGroup>(android.R.id.content)
            // The WebView is added with MATCH_PARENT as the last child, so it covers the existing
            // layout once it is made visible.
            val contentChild = content.getChildAt(0)
            (contentChild as ViewGroup).addView(mWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY))
        }
    }

    internal fun cancelSteam(resultCode: Int) {
        // View removal is posted to the UI thread, but the listener below runs on the caller's
        // thread, so it may fire before the WebView is gone.
        mActivity.runOnUiThread {
            if (mWebView?.parent != null) {
                (mWebView?.parent as ViewGroup).removeView(mWebView)
            }
            // Stopping the load before dropping the reference keeps a pending navigation from
            // calling the client again.
            mWebView?.stopLoading()
            mWebView?.visibility = View.GONE
            mWebView = null
        }
        mOnLoginListener?.onLogin(resultCode, "")
        mOnLoginListener = null
    }
}
