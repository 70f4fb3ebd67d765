/*
 * Formats epoch milliseconds by a pattern, using US locale symbols and the default time zone.
 */
package cn.bralavo.yolescale

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AndroidDateUtils {
    fun format(pattern: String, millis: Long): String = SimpleDateFormat(pattern, Locale.US).format(Date(millis))
}
