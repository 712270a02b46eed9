/*
 * Stand-in for the uni-app runtime's Android bridge (io.dcloud.uts.UTSAndroid), which no registry
 * serves: the members that mChooseFile/Index.kt calls, plus the two entries the host activity
 * stand-in (stubs/standin/HostActivity.kt) calls.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent

object UTSAndroid {
    private var activity: Activity? = null
    private var resultListener: ((Number, Number, Intent?) -> Unit)? = null

    fun getUniActivity(): Activity? = activity

    fun getAppContext(): Context? = activity?.applicationContext

    fun onAppActivityResult(listener: (requestCode: Number, resultCode: Number, data: Intent?) -> Unit) {
        resultListener = listener
    }

    fun offAppActivityResult() {
        resultListener = null
    }

    /** The host activity that the module runs on, or null when it is gone. */
    fun attachHost(host: Activity?) {
        activity = host
    }

    /** Delivers the host activity's result to the registered listener. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultListener?.invoke(requestCode, resultCode, data)
    }
}
