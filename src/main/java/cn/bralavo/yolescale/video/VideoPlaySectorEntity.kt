package cn.bralavo.yolescale.video

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can use the no-arg constructor, and keys absent from the
 * JSON keep these empty values.
 */
data class VideoPlaySectorEntity(
    var audio_encode: List<String> = emptyList(),
    var audio_infos: List<AudioInfo> = emptyList(),
    var origin_file_url: String = "",
    var pack_format: List<String> = emptyList(),
    var session_id: String = "",
    var subtitle_infos: List<SubtitleInfo> = emptyList(),
    var video_encode_to: List<String> = emptyList(),
    var video_infos: List<VideoInfo> = emptyList(),
    @SerializedName("video_prefers")
    var video_prefers: List<VideoPrefer> = emptyList()
)
