/*
 * Holds a media bucket summary with a mutable item count.
 */
package cn.bralavo.yolescale.nativeplugins.native_tools

data class NewAlbum(val bucketId: String, val bucketName: String, var count : Int, val coverId: String, val path: String, val mediaType: Int) {
    /**
     * Secondary form takes mediaType first and starts count at 1.
     */
    constructor(mediaType: Int, bucketId: String, bucketName: String, coverId: String, path: String) : this(bucketId, bucketName, 1, coverId, path, mediaType)
}
