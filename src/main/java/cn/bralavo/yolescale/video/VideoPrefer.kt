/*
 * Maps one preferred video rendition from JSON.
 */
package cn.bralavo.yolescale.video

import com.google.gson.annotations.SerializedName

/**
 * Snake_case keys map onto camelCase properties, except originFileUrl, whose key stays camelCase.
 */
data class VideoPrefer(
    @SerializedName("bit_rate")
    var bitRate: Int = 0,
    @SerializedName("height")
    var height: Int = 0,
    @SerializedName("option")
    var option: String = "",
    @SerializedName("width")
    var width: Int = 0,
    @SerializedName("level")
    var level: String = "",
    @SerializedName("originFileUrl")
    var originFileUrl: String = ""
)
