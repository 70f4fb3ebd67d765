/*
 * Reads the player position every five seconds and sends it with playSessionId through
 * MethodChannelManager.channel as "playStateUpdate". The loop repeats while the scope's job is
 * active, and isUpdatingProgress is set only during each read-and-send.
 */
package cn.bralavo.yolescale

import cn.bralavo.yolescale.utils.MethodChannelManager
import com.elvishew.xlog.XLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun ExoPlayerActivity.startProgressUpdate(scope: CoroutineScope) {
    // A scope without a Job gives null, which "!= false" counts as active; if isUpdatingProgress
    // is already true on entry, the loop never runs.
    while (scope.coroutineContext[Job]?.isActive != false && !isUpdatingProgress) {
        isUpdatingProgress = true

        try {
            withContext(Dispatchers.Main) {
                val currentPosition = manger.getVideoProgress()

                val durationS = currentPosition / 1000

                if (currentPosition > 0) {
                    val progressData = mapOf(
                        "playSessionId" to playSessionId,
                        "currentPosition" to currentPosition
                    )
                    MethodChannelManager.channel?.invokeMethod("playStateUpdate", progressData)
                }
            }
        } catch (e: Exception) {
            // 添加错误处理
            XLog.e("Update progress error: ${e.message}")
        } finally {
            // Reset in finally so that a thrown error does not leave the flag set and end the loop
            // on the next check.
            isUpdatingProgress = false
        }

        delay(5000)
    }
}
