/*
 * Mutable record of one selectable track, with display name, URLs and related lists, plus the
 * selection flag inherited from SelectedItem.
 */
package cn.bralavo.yolescale.video

data class TrackInformation(
    var trackIndex: Int = 0,
    var trackName: String = "",
    var url: List<String> = listOf(),
    var blurs: List<MediaSourcesBlursStreams> = listOf(),
    var prefers: List<VideoPrefer> = listOf(),
) : SelectedItem()
