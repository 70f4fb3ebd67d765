/*
 * Holds one video stream's dimensions, bit rate, codec strings and range values as a mutable data
 * class, with zero or empty defaults for every field.
 */
package cn.bralavo.yolescale.video

data class VideoInfo @JvmOverloads constructor (
    var bit_rate:Int=0,
    var codec_info:String="",
    var codec_name:String="",
    var codec_tag: String="",
    var codec_tag_string:String="",
    var height:Int=0,
    var level:Int=0,
    var scan_mode:String="",
    var video_codec:String="",
    var video_index:Int=0,
    var width:Int=0,
    var video_range_str:String="",
    var video_range:Int=0,
    var video_range_type_str:String="",
    var video_range_type:Int=0,
) {
}
