/*
 * Holds one audio track's channels, codec names, index, language and title, each defaulting to
 * zero or empty.
 */
package cn.bralavo.yolescale.video

data class AudioInfo(
    var audio_channels: Int = 0,
    var audio_codec: String = "",
    var audio_codec_name: String = "",
    var audio_index: Int = 0,
    var audio_lang: String = "",
    var audio_title: String = ""
)
