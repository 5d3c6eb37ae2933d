/*
 * A view-less fragment lets a caller start an external activity from a fragment and get its result
 * back through callbacks. The caller sets mOnSnsLogin and mOnActivityResultListener and then calls
 * addFragment. Once the fragment is attached, onAttach runs the login callback. The result arrives
 * in onActivityResult, which passes it to the listener, and the listener can then call
 * removeFragment. findFragment finds an instance already added under a tag, so it can be reused.
 */
package jp.valdefen.cup.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class SnsLoginFragment : Fragment() {

    /**
     * Called from onAttach, so it must be set before addFragment for the login to start on attach.
     */
    var mOnSnsLogin : OnSnsLogin? = null
    var mOnActivityResultListener : OnActivityResultListener? = null

    fun addFragment(activity: FragmentActivity, fragmentTAG : String){
        val manager = activity.supportFragmentManager
        val tran = manager.beginTransaction()
        // The fragment is added by tag only, with no container or view. commit is asynchronous, so
        // onAttach runs later.
        tran.add(this, fragmentTAG)
        tran.commit()
    }

    fun removeFragment(activity: FragmentActivity, fragmentTAG: String){
        val manager = activity.supportFragmentManager
        val fragment = manager.findFragmentByTag(fragmentTAG)
        // Nothing happens when no fragment has this tag.
        if(fragment == null)
        {
            return
        }
        val snsLoginFragmentManager = fragmentManager
        // Removal goes through this fragment's own manager. That manager is null when the fragment
        // is not attached, and then nothing is removed.
        snsLoginFragmentManager?.beginTransaction()?.remove(fragment)?.commit()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every result is passed on whatever its request code, so the listener must do the
        // filtering.
        if(mOnActivityResultListener != null) {
            mOnActivityResultListener!!.onActivityResult(requestCode, resultCode, data)
        }
        Log.d(TAG, "onActivityResult:${requestCode}:${resultCode}:${data}")
    }

    override fun onAttach(context: Context) {
        Log.d(TAG, "onAttach")
        super.onAttach(context)
        // Runs after super.onAttach, when the fragment is attached and can call
        // startActivityForResult.
        if(mOnSnsLogin != null) {
            mOnSnsLogin!!.login()
        }
    }


    companion object {
        /**
         * Returns null when no fragment has the tag. Throws when the activity is not a
         * FragmentActivity or the tagged fragment is of another type.
         */
        @Throws(Exception::class)
        fun findFragment(activity: Activity, fragmentTag: String): SnsLoginFragment? {
            if (activity !is FragmentActivity) {
                throw Exception("_activity is not a instance of FragmentActivity")
            } else {
                val fragmentManager = activity.supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag(fragmentTag) ?: return null
                if (fragment !is SnsLoginFragment) {
                    throw Exception("The fragment is not a instance of SnsLoginFragment.")
                } else {
                    return fragment
                }
            }
        }

        private const val TAG = "SnsLoginFragment"
    }

}
