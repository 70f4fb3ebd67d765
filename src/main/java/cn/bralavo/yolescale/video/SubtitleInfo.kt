/*
 * Mutable record of one subtitle track, with the external flag stored as text, defaulting to
 * "false".
 */
package cn.bralavo.yolescale.video

data class SubtitleInfo(
    var subtitle_codec: String = "",
    var subtitle_index: Int = 0,
    var subtitle_lang: String = "",
    var subtitle_supply: String = "",
    var subtitle_title: String = "",
    var subtitle_is_external: String = "false"
)
