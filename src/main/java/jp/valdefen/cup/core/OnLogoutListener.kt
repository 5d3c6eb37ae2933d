/*
 * Answers whether logging out succeeded, as a single boolean.
 */
package jp.valdefen.cup.core

interface OnLogoutListener {
    fun onLogout(result: Boolean)
}
