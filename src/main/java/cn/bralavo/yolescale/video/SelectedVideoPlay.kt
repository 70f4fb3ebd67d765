/*
 * Holds the choices for one playback and derives the URL to play. At level 0 with isOrigin it
 * builds an original-file URL. Otherwise it builds an HLS master playlist path under a streaming
 * session.
 */
package cn.bralavo.yolescale.video

data class SelectedVideoPlay(
    var sessionId: String = "",
    var packFormat : String = "ts",
    var videoPrefers: VideoPrefer = VideoPrefer(),
    var videoEncodeTo: String = "h264",
    var videoStreamId: String = "0",
    var audioEncode: String = "aac",
    var audioInfos: AudioInfo = AudioInfo(),
    var subtitleInfos: SubtitleInfo = SubtitleInfo(),
    var originFileUrl: String = "",
    var apiUrl: String = "",
    var isOrigin: Boolean = true,
    var level: Int = 0
) {
    val playUrl: String get() {
        var playUrl = ""
        // With apiUrl "x/video" and originFileUrl "/file/a", the result is "x/file/a". Every
        // "/video" in apiUrl is removed, not only a trailing one.
        if(isOrigin && level == 0 && originFileUrl.startsWith("/file")){
            playUrl = "${apiUrl.replace("/video", "")}$originFileUrl"
        } else if(isOrigin && level == 0){
            playUrl = "${apiUrl}${originFileUrl}"
        }else {
            val pathList = listOf(
                apiUrl,
                "streaming",
                sessionId,
                "play",
                packFormat,
                videoPrefers.option,
                videoEncodeTo,
                videoStreamId,
                audioEncode,
                audioInfos.audio_index,
                subtitleInfos.subtitle_supply,
                "master.m3u8"
            )
            // A trailing slash on apiUrl or an empty segment such as sessionId produces a doubled
            // slash.
            playUrl = pathList.joinToString(separator = "/")
        }
        return playUrl
    }

    /**
     * True in the same cases as playUrl's first two branches.
     */
    val isPlayOrigin: Boolean get() {
        return isOrigin && level == 0
    }
}
