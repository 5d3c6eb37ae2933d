/*
 * Runs a web sign-in flow in a WebView laid over the activity and reports one result code and data
 * string to an OnLoginListener. login checks its inputs, builds the URL and records its host as
 * returnHost. The overlay starts hidden: it is shown while pages of appleid.apple.com load, hidden
 * on returnHost pages, and links to any other host are handed to an outside activity. The page
 * ends the flow by calling postMessage on the siwainterface object; the cancel button, the back
 * key and load errors end it through cancelSIWA. Both paths clear returnHost, tear down the views
 * on the UI thread, and call and clear the listener under the lock on this client.
 */
package jp.valdefen.siwa

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources

import java.util.UUID

class SiwaClient(private val mActivity: Activity) {

    /**
     * Root of the overlay, holding the WebView and, below it, a row with the cancel button; it is
     * non-null only between createWebView and the end of a flow.
     */
    private var mLayout: LinearLayout? = null
    private var mWebView: WebView? = null
    private var mOnLoginListener: OnLoginListener? = null

    private var returnHost: String? = null

    /**
     * Ends the flow with the given code and empty data; the cancel button, the back key and load
     * errors call it.
     */
    private fun cancelSIWA(result: Int) {
        returnHost = null
        mActivity.runOnUiThread {
            // WebViewの終了
            mLayout?.apply {
                ((parent as ViewGroup?)?.removeView(mLayout))
            }
            mWebView?.stopLoading()
            mLayout?.visibility = View.GONE
            mWebView = null
            mLayout = null
        }

        // The listener runs on the calling thread, possibly before the queued teardown. Clearing
        // it, under the lock that postMessage also takes, makes any later result report nothing.
        synchronized(this) {
            mOnLoginListener?.onLogin(result, "")
            mOnLoginListener = null
        }
    }

    /**
     * Rounds toward zero: at density 2.75, 4 dp gives 11 px and 1 dp gives 2 px.
     */
    private fun convertDp2Px(dp: Int) = (dp * mActivity.applicationContext.resources.displayMetrics.density).toInt()

    private fun createWebView() {
        // login calls this from inside its own runOnUiThread block, where this inner call runs at
        // once, so mWebView is set before login checks it.
        mActivity.runOnUiThread {
            mWebView = WebView(mActivity.applicationContext).apply {
                //WebViewの設定
                with(settings) {
                    setJavaScriptEnabled(true)
                }
                // Page script reaches postMessage through window.siwainterface; postMessage is the
                // only path that reports RESULT_SUCCESS.
                addJavascriptInterface(JSInterface(), JAVASCRIPT_INTERFACE_NAME)
                setOnKeyListener { _, _, event ->
                    onKeyEvent(event)
                }
                webViewClient = SiwaWebViewClient()
            }

            mActivity.findViewById<View>(android.R.id.content).run {
                // The first child of the content view must be a ViewGroup, or this cast throws;
                // the overlay is added to that child.
                val contentView = (this as ViewGroup).getChildAt(0)
                (contentView as ViewGroup).apply {
                    val button = Button(mActivity.applicationContext).apply {
                        text = mActivity.getString(R.string.siwa_cancel)
                        background = AppCompatResources.getDrawable(mActivity.applicationContext, R.drawable.selector)
                        setPadding(convertDp2Px(2), convertDp2Px(1), convertDp2Px(2), convertDp2Px(1))
                        setOnClickListener {
                            cancelSIWA(RESULT_CANCEL)
                        }
                    }
                    val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                        setMargins(convertDp2Px(4), convertDp2Px(4), 0, convertDp2Px(4))
                    }
                    val innerLayout = LinearLayout(mActivity.applicationContext).apply {
                        addView(button, params)
                    }

                    mLayout = LinearLayout(mActivity.applicationContext).apply {
                        // フォーカスを設定
                        isFocusable = true
                        isFocusableInTouchMode = true
                        setBackgroundColor(mActivity.resources.getColor(R.color.siwa_background_color,null))
                        orientation = LinearLayout.VERTICAL

                        // For a content child 2000 px tall, portrait gives 1900 px and landscape
                        // 1800 px; a child not yet laid out has height 0, and so does the WebView.
                        val height = (contentView.height *
                                if (mActivity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 0.95 else 0.9).toInt()

                        addView(mWebView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, height))
                        addView(
                            innerLayout,
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                            )
                        )
                        visibility = View.GONE
                    }

                    addView(mLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                }
            }
        }
    }

    /**
     * The patterns are anchored with ^ and $, so containsMatchIn acts as a full match here.
     */
    private fun isMatch(str: String, ptn: String): Boolean = Regex(ptn).containsMatchIn(str)

    // 戻るキーでキャンセルし、戻るキーのみ消費する
    private fun onKeyEvent(event: KeyEvent?): Boolean {
        // Key down and key up both reach here. The second cancelSIWA finds the listener already
        // cleared, so the result is reported once. Other keys reach the page's form.
        if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
            cancelSIWA(RESULT_CANCEL)
        }
        return event?.keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * Unlike cancelSIWA, this only toggles visibility and keeps the views; focus goes to the
     * overlay so the back key reaches the WebView's key listener.
     */
    private fun showWebView(visibility: Boolean) {
        mActivity.runOnUiThread {
            if (visibility) {
                mLayout?.apply {
                    this.visibility = View.VISIBLE

                    //子View中でキーイベントを取るためにフォーカス
                    requestFocus()
                    bringToFront()
                }
            } else {
                mLayout?.visibility = View.GONE
            }
        }
    }

    /*  ログイン
     *  appId :   AppID(半角英数とハイフン・ピリオドのみ)
     *  domain :  接続ドメイン(ドットで区切られた英数字、ポート指定可)
     *  userId :  ユーザーID  null/空文字だった場合ゲストユーザーとして作成される
     *            ゲストユーザーの場合ローカルのUUIDが付与される
     *            (半角英数とハイフンのみ)
     *  listener: 処理終了後の処理結果
     */
    fun login(appId:String?, domain:String?, userId: String?, listener:OnLoginListener?) {
        fun loginNotSupport() {
            listener?.onLogin(RESULT_INVALID_ARGUMENT, "")
        }
        // Bad input is reported at once on the calling thread; nothing is stored, no view is
        // built, and a null listener hears nothing.
        if (appId.isNullOrEmpty() || domain.isNullOrEmpty())
            return loginNotSupport()

        // The guest id is new on each call and never stored; a UUID string is hex digits and
        // hyphens, so it still passes REGEX_USER_ID.
        val uid = if (userId.isNullOrEmpty()) {
            // UUIDを生成
            "guestUser" + UUID.randomUUID()
        } else userId

        when {
            isMatch(appId, REGEX_APP_ID)
                    && isMatch(domain, REGEX_DOMAIN)
                    && isMatch(uid, REGEX_USER_ID) -> {
                val time = System.currentTimeMillis()
                val url = "https://$domain/app/v1/$appId/login/$uid?t=$time"
                return login(url, listener)
            }
            else -> {
                return loginNotSupport()
            }
        }
    }

    /*  ログイン
     *  url :       URL
     *  listener :  処理終了後の処理結果
     */
    fun login(url:String, listener:OnLoginListener?) {
        // Set before the UI work is posted, so navigation callbacks for this URL can compare
        // against it.
        returnHost = Uri.parse(url).host
        mOnLoginListener = listener

        mActivity.runOnUiThread {
            createWebView()

            mWebView?.also {
                it.loadUrl(url)
            } ?: cancelSIWA(RESULT_ERROR_UNKNOWN)
        }
    }

    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_CANCEL = 1
        const val RESULT_INVALID_ARGUMENT = 2
        const val RESULT_ERROR_LOGIN = 3
        const val RESULT_NOT_SUPPORTED_OS_VERSION = 5       //(未使用)
        const val RESULT_ERROR_UNKNOWN = 99

        /**
         * Compared with the exact host, so a subdomain of it falls to the else branch of
         * handleUrl.
         */
        private const val APPLE_ID_DOMAIN = "appleid.apple.com"

        private const val JAVASCRIPT_INTERFACE_NAME = "siwainterface"

        private const val REGEX_APP_ID = "^[a-zA-Z0-9-.]+$"
        /**
         * Each dotted label is 2 to 62 letters, digits or hyphens, not starting with a hyphen,
         * then a letter-only last label and an optional port: example.com:8443 matches, localhost
         * does not.
         */
        private const val REGEX_DOMAIN = "^([A-Za-z0-9][A-Za-z0-9-]{1,61}\\.)+[A-Za-z]+(:[0-9]+)?$"
        private const val REGEX_USER_ID = "^[a-zA-Z0-9-]+$"

        private const val TAG = "SiwaClient"
    }

    inner class JSInterface {
        private fun resetWebView(client: SiwaClient) {
            client.mLayout?.apply {
                ((parent as ViewGroup?)?.removeView(mLayout))
            }
            client.mWebView?.stopLoading()
            client.mLayout?.visibility = View.GONE
            client.mWebView = null
            client.mLayout = null
        }

        @JavascriptInterface
        fun postMessage(data: String) {
            returnHost = null

            mActivity.runOnUiThread {resetWebView(this@SiwaClient)}

            synchronized(this@SiwaClient) {
                // An empty message counts as a failed sign-in; any other string goes to the
                // listener unchanged as the success data.
                if (data.isEmpty()) {
                    mOnLoginListener?.onLogin(RESULT_ERROR_LOGIN, data)
                } else {
                    mOnLoginListener?.onLogin(RESULT_SUCCESS, data)
                }

                mOnLoginListener = null
            }
        }
    }

    inner class SiwaWebViewClient : WebViewClient() {
        /**
         * Returning false lets the WebView load the Apple host and returnHost; any other host is
         * opened outside and blocked here with true. The Apple host is checked first.
         */
        fun handleUrl(view: WebView?,uri: Uri?): Boolean {
            val host = uri?.host
            when(host) {
                APPLE_ID_DOMAIN -> showWebView(true)
                returnHost -> showWebView(false)
                else -> {
                    try {
                        Intent(Intent.ACTION_VIEW,uri).apply {
                            // The WebView was built with the application context, not an activity,
                            // so starting an activity from it needs FLAG_ACTIVITY_NEW_TASK.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }.also {
                            view?.context?.startActivity(it)
                        }
                    } catch (e: Exception) {
                        // A failure, such as no app able to open the URI, is only printed; the
                        // WebView still skips the URL.
                        e.printStackTrace()
                    }
                    return true
                }
            }

            return false
        }

        /**
         * Returning true for back keeps the WebView from handling the key itself.
         */
        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean = onKeyEvent(event)

        /**
         * Catches pages reached without shouldOverrideUrlLoading, such as the first loadUrl; here
         * returnHost is checked before the Apple host.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            when (Uri.parse(url).host) {
                returnHost ->  showWebView(false)
                APPLE_ID_DOMAIN -> showWebView(true)
                else -> return
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Log.e(TAG,"onReceivedError:error:$error")
            // A load error of the page itself ends the flow with RESULT_ERROR_LOGIN; a failed
            // image or script does not. Both overloads are kept for older and newer API levels.
            if (request?.isForMainFrame == true) cancelSIWA(RESULT_ERROR_LOGIN)
        }

        /**
         * This overload has no frame check, so every error it reports ends the flow with
         * RESULT_ERROR_LOGIN.
         */
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.e(TAG,"onReceivedError:errorCode:$errorCode")
            cancelSIWA(RESULT_ERROR_LOGIN)
        }

        /**
         * Both overloads go through handleUrl, so older and newer API levels decide navigation the
         * same way.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
            handleUrl(view,request?.url)

        @Suppress("OVERRIDE_DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
            handleUrl(view,Uri.parse(url))
    }
}
