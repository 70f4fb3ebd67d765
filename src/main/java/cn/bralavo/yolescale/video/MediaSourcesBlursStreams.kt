/*
 * Holds one selectable media stream entry parsed by Gson, with SerializedName mapping snake_case
 * JSON keys onto camelCase properties. Any key missing from the JSON leaves its property at the
 * default empty string or zero.
 */
package cn.bralavo.yolescale.video

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor
 * that Gson can use.
 */
class MediaSourcesBlursStreams(
    var title: String = "",

    @SerializedName("stream_url")
    var streamUrl: String = "",

    var blur: String = "",

    @SerializedName("bit_rate")
    var bitRate: Long = 0,

    // ✅ width 和 height 从独立字段获取
    var width: Int = 0,
    var height: Int = 0,

    @SerializedName("video_codec")
    var videoCodec: String = "",

    // ✅ 音轨相关
    @SerializedName("audio_title")
    var audioTitle: String = "",

    @SerializedName("audio_index")
    var audioIndex: Int = 0,

    @SerializedName("audio_codec")
    var audioCodec: String = "",

    @SerializedName("audio_lang")
    var audioLang: String = "",

    @SerializedName("audio_channels")
    var audioChannels: Int = 0,

    // ✅ 字幕相关
    @SerializedName("subtitle_lang")
    var subtitleLang: String = "",

    @SerializedName("subtitle_title")
    var subtitleTitle: String = "",

    @SerializedName("subtitle_index")
    var subtitleIndex: Int = 0,

    @SerializedName("subtitle_codec")
    var subtitleCodec: String = ""
): SelectedItem()
