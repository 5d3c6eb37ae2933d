package jp.valdefen.cup.core

/** Starts the sign-in once SnsLoginFragment is attached. */
interface OnSnsLogin {
    fun login()
}
