/*
 * Hands back a token string; the Google clients pass "" when logged out.
 */
package jp.valdefen.cup.core

interface OnGetAccessTokenListener {
    fun onGetAccessToken(token: String)
}
