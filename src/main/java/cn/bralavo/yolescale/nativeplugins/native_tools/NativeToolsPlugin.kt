/*
 * Exposes the device's image and video library to Flutter over the "native_tools" method channel,
 * answering a platform version query plus two MediaStore lookups and returning notImplemented for
 * any other method name. Both lookups run one query over every image and video row on the IO
 * dispatcher and then reply through the channel result from the main thread. One groups rows into
 * albums keyed by bucket, picks the first row of each bucket as its cover, and orders the albums
 * into a leading group and a trailing group. The other maps each bucket id to the ids of all its
 * assets. The context used by both lookups is set only in onAttachedToEngine, so calls arriving
 * before attachment would fail.
 */
package cn.bralavo.yolescale.nativeplugins.native_tools

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Channel handler whose query methods depend on the application context captured at attach time.
 */
class NativeToolsPlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel
    /**
     * Application context rather than an activity, so it can be held for the plugin's whole engine
     * lifetime and used for content resolver queries.
     */
    private lateinit var context: Context

    /**
     * Creates the channel, makes this object its handler and keeps the context, so every later
     * method call has both ready.
     */
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "native_tools")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext;
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            // Replies with the Android release string prefixed by "Android ", for example "Android
            // 13".
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        } else if (call.method == "getAlbumsGroupListBySplit") {
            // A fresh main-thread scope per call, so the reply at the end goes back on the
            // platform thread that Flutter method channel results are expected on. A failed query
            // is answered there as an error.
            val scope = CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, e -> result.error(call.method, e.message, null) })
            scope.launch {
                val albums = withContext(Dispatchers.IO) {
                    val completeTime1 = System.currentTimeMillis()

                    // Keyed by bucket id; a mutableMapOf keeps insertion order, so albums come out
                    // in the order their first row appeared in the cursor.
                    val albumsMap = mutableMapOf<String?, NewAlbum>()
                    val projection = arrayOf(
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.BUCKET_ID,
                        MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.Files.FileColumns.DATA
                    )

                    val contentUri = MediaStore.Files.getContentUri("external")

                    // 查询数据
                    val cursor = context.contentResolver.query(
                        contentUri,
                        projection,
                        "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}",
                        null,
                        null
                    )

                    // A null cursor skips the loop and leaves the map empty, so the reply still
                    // goes out, just without any albums.
                    cursor?.use {
                        val bucketIdColumn =
                            it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID)
                        val bucketNameColumn =
                            it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)
                        val dataColumn =
                            it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                        val idColumn =
                            it.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)

                        // Only the first row seen for a bucket creates its album and becomes its
                        // cover; later rows only raise its count.
                        while (it.moveToNext()) {
                            val id = it.getString(bucketIdColumn)
                            if (!albumsMap.containsKey(id)) {
                                val name = it.getString(bucketNameColumn)
                                val coverDataPath = it.getString(dataColumn)
                                val coverId = it.getString(idColumn)
                                val mediaType = it.getInt(it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE))
                                // A row with no path, or none with a folder, has an empty parent.
                                val parentPath = coverDataPath?.substringBeforeLast("/", "").orEmpty()
                                // When the first row lacks an id, name or cover id, nothing is
                                // stored, so the next row of that bucket takes the containsKey
                                // branch again and may become the cover instead.
                                if (id != null && name != null && coverId != null) {
                                    albumsMap[id] = NewAlbum(
                                        mediaType,
                                        id,
                                        name,
                                        coverId,
                                        parentPath
                                    )
                                } else {
                                    println("null bucketName on huawei")
                                }
                            } else {
                                // Safe to dereference because containsKey was true and only
                                // non-null albums are ever stored.
                                albumsMap[id]!!.count++
                            }
                        }
                    }

                    val completeTime2 = System.currentTimeMillis()
                    println("completeTime1: ${completeTime2 - completeTime1}")

                    val dcimDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    val storageRootPath =
                        dcimDir.absolutePath.removeSuffix("/DCIM")

                    var owner =
                        File(storageRootPath + "/Pictures/Gallery/owner")
                    var myAlbumsDir =
                        File(storageRootPath + "/DCIM/MyAlbums")
                    // Picks the first parent folder that exists among the owner gallery folder,
                    // DCIM/MyAlbums and Pictures; its direct subfolders are promoted into the
                    // leading group.
                    val albumPath =
                        if (owner.exists() && owner.isDirectory) {
                            "/Pictures/Gallery/owner" + "/"
                        } else if (myAlbumsDir.exists() && myAlbumsDir.isDirectory) {
                            "/DCIM/MyAlbums"
                        } else {
                            "/Pictures"
                        }
                    val camera =
                        dcimDir.absolutePath + "/Camera"
                    // 1:截屏路径
                    var screenShot =
                        storageRootPath + "/Pictures/Screenshots"
                    // 2:备选截屏路径
                    if (!File(screenShot).exists() || !File(screenShot).isDirectory) {
                        screenShot =
                            storageRootPath + "/DCIM/Screenshots"
                    }
                    // java.io.File drops the trailing slash of the owner variant, so absolutePath
                    // has no trailing separator in all three cases.
                    val albumPathFile = File("$storageRootPath$albumPath")
                    var cameraIds = mutableListOf<String>()
                    var normalIds = mutableListOf<String>()
                    var screenshotId = ""
                    var cameraId = ""
                    for (mutableEntry in albumsMap) {
                        val album = mutableEntry.value
                        val path = album.path
                        val id = album.bucketId
                        // Each album lands in exactly one slot; if several buckets share the
                        // camera or screenshot path, the last one iterated wins.
                        if (path == camera) {
                            cameraId = id
                        } else if (path == screenShot) {
                            screenshotId = id
                        } else if (path.startsWith(albumPathFile.absolutePath)) {
                            // For ".../DCIM/MyAlbums/Trip" this yields "Trip", a direct child that
                            // is listed; ".../MyAlbums/Trip/Day1" yields "Trip/Day1", which is
                            // not, and so goes to normalIds.
                            val dirName = path.removePrefix("${albumPathFile.absolutePath}/")
                            // list() is null when the folder can't be listed, and the == true
                            // check then sends the album to normalIds.
                            if (albumPathFile.list()?.contains(dirName) == true) {
                                cameraIds.add(id)
                            } else {
                                normalIds.add(id)
                            }
                        } else {
                            normalIds.add(id)
                        }
                    }
                    // Inserted in this order so the camera id ends up first and the screenshot id
                    // second, ahead of the promoted album folders.
                    cameraIds.add(0, screenshotId)
                    cameraIds.add(0, cameraId)
                    // Concatenates into one list of the form [camera, screenshot, promoted...,
                    // "-", normal...], with "-" marking the split between the two groups.
                    val albumIds = cameraIds + "-" + normalIds


                    // Any id with no album in the map, including the "-" marker, becomes an empty
                    // map, so the Dart side sees the separator and any missing slot as empty
                    // entries at fixed positions.
                    val albumsDataList = albumIds.map {
                        val newAlbum = albumsMap[it]
                        if (newAlbum == null) {
                            mutableMapOf<String, String>()
                        } else {
                            mapOf(
                                "id" to newAlbum.bucketId,
                                "name" to newAlbum.bucketName,
                                "count" to newAlbum.count.toString(),
                                "coverId" to newAlbum.coverId,
                                "mediaType" to newAlbum.mediaType.toString(),
                                "isScreenshot" to (newAlbum.bucketId == screenshotId).toString()
                            )
                        }
                    }
                    val completeTime3 = System.currentTimeMillis()
                    println("completeTime2: ${completeTime3 - completeTime1}")
                    albumsDataList
                }

                // The reply is sent only after the IO block has returned the complete list.
                withContext(Dispatchers.Main) {
                    result.success(albums)
                }

            }
        } else if (call.method == "getPathAssetsMap") {
            val scope = CoroutineScope(Dispatchers.Main + CoroutineExceptionHandler { _, e -> result.error(call.method, e.message, null) })
            scope.launch {
                val albums = withContext(Dispatchers.IO) {
                    val completeTime1 = System.currentTimeMillis()
                    // Bucket id to asset ids; a null bucket id is kept as its own key.
                    val albumsMap = mutableMapOf<String?, MutableList<String>>()
                    val projection = arrayOf(
                        MediaStore.Files.FileColumns.BUCKET_ID,
                        MediaStore.Files.FileColumns._ID,
                    )

                    val contentUri = MediaStore.Files.getContentUri("external")

                    // 查询数据
                    val cursor = context.contentResolver.query(
                        contentUri,
                        projection,
                        "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR ${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}",
                        null,
                        null
                    )

                    // Each row appends its asset id to its bucket's list, so every list follows
                    // cursor order and its size is the bucket's item count.
                    cursor?.use {
                        val bucketIdColumn =
                            it.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID)
                        val idColumn =
                            it.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)

                        while (it.moveToNext()) {
                            val id = it.getString(bucketIdColumn)
                            val assetId = it.getString(idColumn)
                            if (!albumsMap.containsKey(id)) {
                                albumsMap[id] = mutableListOf(assetId)
                            } else {
                                albumsMap[id]?.add(assetId)
                            }
                        }
                    }

                    val completeTime2 = System.currentTimeMillis()
                    println("completeTime: ${completeTime2 - completeTime1}")
                    // Returned as is, so the Dart side receives a map from bucket id to a list of
                    // asset id strings.
                    albumsMap
                }

                withContext(Dispatchers.Main) {
                    result.success(albums)
                }
            }
        } else {
            // Any other method name is reported back to Dart as not implemented.
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clears the handler so no more calls reach this instance after the engine detaches.
        channel.setMethodCallHandler(null)
    }
}
