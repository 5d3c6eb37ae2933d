/*
 * Answers whether a login attempt succeeded; a cancelled sign-in answers false.
 */
package jp.valdefen.cup.core

interface OnLoginListener {
    fun onLogin(result: Boolean)
}
