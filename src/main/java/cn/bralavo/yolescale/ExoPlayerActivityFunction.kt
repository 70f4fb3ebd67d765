/*
 * Packs many small callbacks into one Function1, choosing the behaviour by the classId fixed at
 * construction. Each branch casts arg to the type it expects, so an argument of the wrong type
 * throws ClassCastException. Several branches ignore arg and return a fixed value: the string "?",
 * Unit or null.
 */
package cn.bralavo.yolescale

import cn.bralavo.yolescale.utils.MethodChannelManager
import com.fluttercandies.photo_manager.core.entity.filter.OrderByCond
import kotlinx.coroutines.CoroutineDispatcher

class ExoPlayerActivityFunction(
    private val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(arg: Any?): Any? {
        return when (classId) {
            0 -> {
                val active = arg as Boolean
                if (active) {
                    val channel = MethodChannelManager.channel
                    // Calls initAudioSession only when arg is true and the channel is not null.
                    channel?.invokeMethod("initAudioSession", null)
                }
                Unit
            }
            1 -> {
                val bytes = arg as ByteArray
                // Keeps printable ASCII bytes from 32 to 126 and replaces all others with '.', so
                // bytes 72, 105, 10 give "Hi.".
                bytes.map { b ->
                    if (b >= 32 && b <= 126) b.toInt().toChar() else '.'
                }.joinToString("")
            }
            2 -> "?"
            3 -> {
                val s = arg as OrderByCond
                // Joins the key with asc or desc, so key "name" with asc false gives "name desc".
                s.key + " " + if (s.asc) "asc" else "desc"
            }
            4 -> {
                val args = arg as Map<String, Any>
                """${args["column"] as String} ${if (args["isAsc"] as Boolean) "ASC" else "DESC"}"""
            }
            5 -> "?"
            6 -> "?"
            7 -> "?"
            8 -> """media_type = ${arg as Int}"""
            9 -> Unit
            10 -> null
            11 -> null
            12 -> null

            13 -> null

            // Returns true only when arg is null.
            14 -> arg == null

            else -> {
                // Passes arg through only if it is a CoroutineDispatcher. Any other value gives
                // null.
                if (arg is CoroutineDispatcher) {
                    arg
                } else {
                    null
                }
            }
        }

    }
}
