/*
 * One info row: title, value, and section-heading flag for MediaAdapter.
 */
package cn.bralavo.yolescale.video

data class MediaInfo(
    val title: String,
    val details: String,
    val isTitle: Boolean = false // 默认值为 false
)
