/*
 * Waits five seconds, then hides blurLinearLayout on the main thread, where view changes must
 * happen.
 */
package cn.bralavo.yolescale

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun ExoPlayerActivity.blurLinearLayoutJob() {
    delay(5000)
    withContext(Dispatchers.Main) {
        blurLinearLayout.visibility = View.GONE
    }
}
