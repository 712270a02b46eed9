/*
 * Stand-in for the uni-app host activity: it becomes UTSAndroid's activity and context on create
 * and hands its activity results to UTSAndroid, as the uni-app runtime does for its plug-ins.
 */
package standin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.dcloud.uts.UTSAndroid

class HostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.attachHost(this)
    }

    @Deprecated("Activity.onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        if (UTSAndroid.getUniActivity() === this) UTSAndroid.attachHost(null)
        super.onDestroy()
    }
}
