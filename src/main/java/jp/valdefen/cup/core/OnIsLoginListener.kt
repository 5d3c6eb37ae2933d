/*
 * Gives the current login state as a single boolean.
 */
package jp.valdefen.cup.core

interface OnIsLoginListener {
    fun onIsLogin(isLogin: Boolean)
}
