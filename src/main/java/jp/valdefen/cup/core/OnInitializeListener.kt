/*
 * Answers whether initialization succeeded, as a single boolean.
 */
package jp.valdefen.cup.core

interface OnInitializeListener {
    fun onInitialize(result: Boolean)
}
