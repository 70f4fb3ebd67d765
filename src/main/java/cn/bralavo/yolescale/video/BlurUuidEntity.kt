/*
 * Holds one quality option: title, stream URL list, size, level and prefers.
 */
package cn.bralavo.yolescale.video

class BlurUuidEntity(
    var blurTitle: String = "",
    var blurUrlList:List<MediaSourcesBlursStreams> = listOf(),
    var blurSize:Long = 1000000L,
    var level:Int = 0,
    var prefers:List<VideoPrefer> = listOf(),
)
