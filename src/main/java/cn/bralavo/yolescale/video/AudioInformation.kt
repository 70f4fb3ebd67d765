/*
 * Pairs chosen audio and subtitle languages with a stream list and track details, inheriting from
 * SelectedItem.
 */
package cn.bralavo.yolescale.video

data class AudioInformation(
    var audioLang: String = "",
    var subtitleLang: String = "",
    var blurs: List<MediaSourcesBlursStreams> = listOf(),
    var audio: AudioInfo = AudioInfo(),
    var subtitleInfo: SubtitleInfo = SubtitleInfo()
) : SelectedItem()
