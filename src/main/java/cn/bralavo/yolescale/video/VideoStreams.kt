/*
 * Describes one media stream as a mutable holder that Gson fills from JSON, matching each
 * capitalized JSON key to a property through SerializedName on its backing field.
 */
package cn.bralavo.yolescale.video

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor that Gson uses, and
 * keys missing from the JSON keep 0, an empty string or false.
 */
class VideoStreams(
    @field:SerializedName("Index") var index: Int = 0,
    @field:SerializedName("Type") var type: String = "",
    @field:SerializedName("DisplayTitle") var displayTitle: String = "",
    @field:SerializedName("Codec") var codec: String = "",
    @field:SerializedName("CodecName") var codecName: String = "",
    @field:SerializedName("CodecTag") var codecTag: String = "",
    @field:SerializedName("Channels") var channels: Int = 0,
    @field:SerializedName("Language") var language: String = "",
    @field:SerializedName("IsExternal") var isExternal: Boolean = false,
    @field:SerializedName("IsTextSubtitleStream") var isTextSubtitleStream: Boolean = false,
    @field:SerializedName("ExternalStreamAddr") var externalStreamAddr: String = "",
)
