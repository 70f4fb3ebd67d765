package cn.bralavo.yolescale

import cn.bralavo.yolescale.utils.MethodChannelManager
import com.fluttercandies.photo_manager.core.entity.filter.OrderByCond
import kotlinx.coroutines.CoroutineDispatcher

/**
 * classId picks the behaviour; each cast throws ClassCastException if the argument has another
 * type.
 */
class ExoPlayerActivityFunction(
    private val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return when (classId) {
            0 -> {
                val active = it as Boolean
                if (active) {
                    val channel = MethodChannelManager.channel
                    channel?.invokeMethod("initAudioSession", null)
                }
                Unit
            }
            1 -> {
                val bytes = it as ByteArray
                // Only printable ASCII 32..126 is kept; bytes are signed, so values above 127 also
                // become '.'. Example: [72, 105, 0] gives "Hi.".
                bytes.map { b ->
                    if (b >= 32 && b <= 126) b.toInt().toChar() else '.'
                }.joinToString("")
            }
            2 -> "?"
            3 -> {
                val s = it as OrderByCond
                // Example: key "date" with asc false gives "date desc".
                s.key + " " + if (s.asc) "asc" else "desc"
            }
            4 -> {
                val args = it as Map<String, Any>
                """${args["column"] as String} ${if (args["isAsc"] as Boolean) "ASC" else "DESC"}"""
            }
            5 -> "?"
            6 -> "?"
            7 -> "?"
            8 -> """media_type = ${it as Int}"""
            9 -> Unit
            10 -> null
            11 -> null
            12 -> null

            13 -> null

            14 -> it == null

            else -> {
                // Any other argument is dropped as null.
                if (it is CoroutineDispatcher) {
                    it
                } else {
                    null
                }
            }
        }

    }
}
