package jp.valdefen.cup.core

import android.content.Intent

/** Hands an activity result, received by SnsLoginFragment, on to the login client that started it. */
fun interface OnActivityResultListener {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
