package cn.bralavo.yolescale.video

/**
 * Quality choices are strings holding either a bitrate like "480" or "raw", and isAutoSwitch is
 * the text "true", so compare them as strings. displayTitle and externalStreamAddr are nullable
 * despite empty defaults.
 */
class VideoUrlEntity(var offlinePath: String = "",
                     var directFileUrl: String = "",//直链
                     var suggestedStreamUrl: String = "",//推荐播放
                     var displayTitle: List<String>? = listOf(),//字幕地址
                     var externalStreamAddr: List<String>? = listOf(),
                     var title: String = "",//名称
                     var uuid: String = "",
                     var uuidList: List<BlurUuidEntity> = listOf(),//各个码率的流地址
                     var speedUrl: String = "",
                     var originSize: Int = 480,//原始码率
                     var ext: String = "",//格式
                     var codec: String = "",//视频解码
                     var size: String = "0",
                     var videoPlaySectorEntity: VideoPlaySectorEntity = VideoPlaySectorEntity(),
                     var relayQuality: String = "480",//极速模式下码率选择
                     var cellularQuality: String = "480",//运营商下码率选择
                     var wiFiQuality: String = "raw",//wifi下码率选择
                     var mDNSQuality: String = "raw",//局域下码率选择
                     var isAutoSwitch: String = "true",//是否自动切换码率
                     var selectedVideoPlay: SelectedVideoPlay = SelectedVideoPlay()
)
