/*
 * Describes a video play session as decoded by Gson, and turns service and stream details into
 * ordered lists of label/value MediaInfo pairs. VideoPlaySectorEntity groups a session's
 * encodings, audio, subtitle and video stream lists and preferred renditions. The two extension
 * functions flatten one VideoServiceInfo or VideoInfo into a fixed sequence of entries. Numeric
 * and enum-like fields are turned into text with toString().
 */
package cn.bralavo.yolescale.video

import com.google.gson.annotations.SerializedName

/**
 * Property names are the JSON keys, so Gson needs no annotations here. Because every parameter has
 * a default, Kotlin also generates a no-arg constructor, so a key missing from the JSON leaves
 * that empty default in place.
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

/**
 * Labels are the raw field names, and the order of this list is the order of the resulting
 * entries.
 */
fun VideoServiceInfo.toMediaInfoList(): List<MediaInfo> = listOf(
    MediaInfo("video_option", video_option.toString()),
    MediaInfo("speed_frame_create", speed_frame_create.toString()),
    MediaInfo("speed_generate", speed_generate.toString()),
    MediaInfo("scale", scale),
    MediaInfo("cpu_usage", cpu_usage.toString()),
    MediaInfo("mem_usage", mem_usage),
    MediaInfo("gpu_render_usage", gpu_render_usage),
    MediaInfo("gpu_video_usage", gpu_video_usage),
    MediaInfo("disk_read_speed", disk_read_speed),
    MediaInfo("disk_write_speed", disk_write_speed),
    MediaInfo("mode", mode.toString()),
    MediaInfo("reason", reason.toString()),
    MediaInfo("info", info)
)

/**
 * Unlike the service version, this uses readable, title-cased labels.
 */
fun VideoInfo.toMediaInfoList(): List<MediaInfo> {
    return listOf(
        MediaInfo("Bit Rate", bit_rate.toString()),
        MediaInfo("Codec Info", codec_info),
        MediaInfo("Codec Name", codec_name),
        MediaInfo("Codec Tag", codec_tag),
        MediaInfo("Codec Tag String", codec_tag_string),
        MediaInfo("Height", height.toString()),
        MediaInfo("Level", level.toString()),
        MediaInfo("Scan Mode", scan_mode),
        MediaInfo("Video Codec", video_codec),
        MediaInfo("Video Index", video_index.toString()),
        MediaInfo("Width", width.toString()),
        MediaInfo("VideoRange", video_range_str.toString()),
        MediaInfo("VideoRangeType", video_range_type_str.toString()),
    )
}
