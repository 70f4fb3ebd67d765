/*
 * Holds status and resource-usage figures as plain strings, each defaulting to an empty string, so
 * any field that is never set stays empty.
 */
package cn.bralavo.yolescale.video

data class VideoServiceInfo(
    var cpu_usage:String = "",
    var disk_read_speed:String = "",
    var disk_write_speed:String = "",
    var info:String = "",
    var mem_usage:String = "",
    var gpu_render_usage:String = "",
    var gpu_video_usage:String = "",
    var mode:String = "",
    var reason:String = "",
    var scale:String = "",
    var session:String = "",
    var speed_frame_create:String = "",
    var speed_generate:String = "",
    var status:String = "",
    var video_option:String = "",
)
