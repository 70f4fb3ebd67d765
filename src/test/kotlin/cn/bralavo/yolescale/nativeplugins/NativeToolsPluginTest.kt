/*
 * Checks the native_tools channel's album queries against MediaProvider. MediaProvider is a
 * ContentProvider backed by an in-memory SQLite files table and registered under the media
 * authority, so the plugin's MediaStore queries read the rows each test inserts. Tests fill the
 * table, call methods through FlutterSide and compare the album lists and bucket-to-asset maps in
 * the replies. RefusingProvider, registered under the same authority, makes every query throw, so
 * the error reply can be checked.
 */
package cn.bralavo.yolescale.nativeplugins

import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore.Files.FileColumns
import cn.bralavo.yolescale.FlutterSide
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeToolsPluginTest {
    /** MediaStore's files table, as the media provider serves it. */
    open class MediaProvider : ContentProvider() {
        /**
         * create(null) opens an in-memory database, so each provider instance starts with an empty
         * files table.
         */
        val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT, media_type INTEGER, _data TEXT)")
        }
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            db.query("files", projection, selection, args, null, null, sort)
        /**
         * Writes through the provider do nothing; tests insert into db directly.
         */
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * The public DCIM directory's path minus /DCIM gives the storage root the test paths are
     * placed under.
     */
    private val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath.removeSuffix("/DCIM")

    private fun MediaProvider.add(id: Int, bucket: String, name: String, type: Int, path: String) {
        // Only the parent folders are created, not the file; _data stores the absolute path.
        File("$root/$path").parentFile!!.mkdirs()
        db.insert("files", null, ContentValues().apply {
            put("_id", id); put("bucket_id", bucket); put("bucket_display_name", name); put("media_type", type); put("_data", "$root/$path")
        })
    }

    @Test
    fun albumsAreGroupedCameraScreenshotsThenTheRest() {
        // create("media") registers the provider under the authority MediaStore URIs use.
        val media = Robolectric.buildContentProvider(MediaProvider::class.java).create("media").get()
        media.add(1, "t", "Trip", FileColumns.MEDIA_TYPE_VIDEO, "Movies/Trip/a.mp4")
        media.add(2, "c", "Camera", FileColumns.MEDIA_TYPE_IMAGE, "DCIM/Camera/b.jpg")
        media.add(3, "t", "Trip", FileColumns.MEDIA_TYPE_VIDEO, "Movies/Trip/c.mp4")
        media.add(4, "s", "Screenshots", FileColumns.MEDIA_TYPE_IMAGE, "Pictures/Screenshots/d.png")
        media.add(5, "f", "Family", FileColumns.MEDIA_TYPE_IMAGE, "Pictures/Family/e.jpg")
        // The audio row shows up in neither reply below.
        media.add(6, "x", "Audio", FileColumns.MEDIA_TYPE_AUDIO, "Music/f.mp3")
        val flutter = FlutterSide()
        val call = { method: String -> flutter.call(method, null, channel = "native_tools") }

        assertTrue((call("getPlatformVersion").value as String).startsWith("Android "))
        val album = { id: String, name: String, count: Int, cover: Int, type: Int, shot: Boolean ->
            mapOf("id" to id, "name" to name, "count" to "$count", "coverId" to "$cover", "mediaType" to "$type", "isScreenshot" to "$shot")
        }
        // Albums are maps of strings in the order Camera, Screenshots, Family, an empty map, then
        // Trip. Trip's two videos give count 2 and coverId 1, its first row, with mediaType 3 for
        // video against 1 for images. Only Screenshots has isScreenshot true.
        assertEquals(
            listOf(album("c", "Camera", 1, 2, 1, false), album("s", "Screenshots", 1, 4, 1, true), album("f", "Family", 1, 5, 1, false),
                emptyMap<String, String>(), album("t", "Trip", 2, 1, 3, false)),
            call("getAlbumsGroupListBySplit").value
        )
        // Each bucket id maps to its asset ids as strings, Trip listing 1 then 3; the audio bucket
        // x is absent.
        assertEquals(mapOf("t" to listOf("1", "3"), "c" to listOf("2"), "s" to listOf("4"), "f" to listOf("5")), call("getPathAssetsMap").value)
        assertTrue(call("getThumbnail").notImplemented)
    }

    @Test
    fun missingCameraAndScreenshotsLeaveEmptySlots() {
        Robolectric.buildContentProvider(MediaProvider::class.java).create("media").get()
            .add(1, "t", "Trip", FileColumns.MEDIA_TYPE_VIDEO, "Movies/Trip/a.mp4")
        val albums = FlutterSide().call("getAlbumsGroupListBySplit", null, channel = "native_tools").value as List<*>
        // With no Camera or Screenshots album, the first three slots are empty maps and the first
        // real album sits at index 3.
        assertEquals(listOf(emptyMap<String, String>(), emptyMap(), emptyMap()), albums.take(3))
        assertEquals("t", (albums[3] as Map<*, *>)["id"])
    }

    /** The media provider refuses when storage access is not granted. */
    class RefusingProvider : MediaProvider() {
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Nothing =
            throw SecurityException("Permission Denial: reading media")
    }

    @Test
    fun aRowWithoutAPathKeepsItsAlbumAndARefusedQueryIsAnsweredWithAnError() {
        val media = Robolectric.buildContentProvider(MediaProvider::class.java).create("media").get()
        media.add(1, "t", "Trip", FileColumns.MEDIA_TYPE_VIDEO, "Movies/Trip/a.mp4")
        // This row has no _data, so it has no path, yet it must still be listed as album n after
        // t.
        media.db.insert("files", null, ContentValues().apply { put("_id", 2); put("bucket_id", "n"); put("bucket_display_name", "NoPath"); put("media_type", 1) })
        // Each call uses a new FlutterSide and waits up to 5 s.
        val call = { method: String -> FlutterSide().call(method, null, 5_000, "native_tools") }
        val albums = call("getAlbumsGroupListBySplit").value as List<*>
        assertEquals(listOf("t", "n"), albums.drop(3).map { (it as Map<*, *>)["id"] })

        // A provider built later for media answers the queries that follow, so both methods meet
        // the SecurityException and reply an error carrying its message.
        Robolectric.buildContentProvider(RefusingProvider::class.java).create("media")
        for (method in listOf("getAlbumsGroupListBySplit", "getPathAssetsMap")) {
            assertEquals("Permission Denial: reading media", call(method).errorMessage)
        }
    }
}
