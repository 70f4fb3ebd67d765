/*
 * Maps one stream's JSON object onto properties, with each Gson SerializedName giving the
 * capitalised key while the Kotlin property keeps a camel-case name.
 */
package cn.bralavo.yolescale.video

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor that Gson can call, and
 * keys missing from the JSON keep their defaults.
 */
class AudioStreams(
    @SerializedName("Index")
    var index: Int = 0,

    @SerializedName("Type")
    var type: String = "",

    @SerializedName("DisplayTitle")
    var displayTitle: String = "",

    @SerializedName("Codec")
    var codec: String = "",

    @SerializedName("CodecName")
    var codecName: String = "",

    @SerializedName("CodecTag")
    var codecTag: String = "",

    @SerializedName("Channels")
    var channels: Int = 0,

    @SerializedName("Language")
    var language: String = "",

    @SerializedName("IsExternal")
    var isExternal: Boolean = false,

    @SerializedName("IsTextSubtitleStream")
    var isTextSubtitleStream: Boolean = false,

    @SerializedName("ExternalStreamAddr")
    var externalStreamAddr: String = ""
)
