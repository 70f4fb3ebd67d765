/*
 * Checks formatting and mapping helpers: byte sizes in 1024-based units, stream info turned into
 * titled lists, Size's axes and encoding, enum codes, and the cases of ExoPlayerActivityFunction
 * keyed by id. Robolectric supplies the application, View and LogSessionId these need on the JVM.
 */
package cn.bralavo.yolescale.video

import android.media.metrics.LogSessionId
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import cn.bralavo.yolescale.PlatformApiCalls
import cn.bralavo.yolescale.network.NetType
import cn.bralavo.yolescale.p2proxy.EventType
import com.otaliastudios.transcoder.common.Size
import com.renvarix.super_native_extensions.SessionId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormattersTest {
    @Test
    fun sizesAreFormattedByTheirUnitRules() {
        // 1610612736 is 1.5 × 1024³, so gigabytes use 1024-based units. Null and negative inputs
        // both give 0.0, and the 0.0 delta demands exact values.
        assertEquals(1.5, bytesToGigabytes(1610612736L), 0.0)
        assertEquals(0.0, bytesToGigabytes(null), 0.0)
        assertEquals(0.0, bytesToGigabytes(-5), 0.0)
        // 1536 is 1.5 × 1024 and 3221225472 is 3 × 1024³. Non-null sizes keep one decimal even in
        // bytes, as in "5.0 B", while null gives "0 B".
        assertEquals("1.5 KB", 1536L.toReadableSize())
        assertEquals("5.0 B", 5L.toReadableSize())
        assertEquals("3.0 GB", 3221225472L.toReadableSize())
        assertEquals("0 B", (null as Long?).toReadableSize())
    }

    @Test
    fun mediaInfoListsKeepTheirKeysAndOrder() {
        // The title is "video-" plus the index. Details put each key:value line after a newline,
        // in the order index, displayTitle, codec.
        assertEquals("video-2", VideoStreams(index = 2).toMediaInfo().title)
        assertEquals("\nindex:3\ndisplayTitle:AAC\ncodec:aac", AudioStreams(index = 3, displayTitle = "AAC", codec = "aac").toMediaInfo().details)
        // The list has 16 entries whatever the fields hold, and bit rate sits at index 3 as a
        // string.
        val list = MediaSourcesBlursStreams(title = "t", bitRate = 800).toMediaInfoList()
        assertEquals(16, list.size)
        assertEquals(MediaInfo("Bit Rate", "800"), list[3])
        assertEquals("关闭", languageMap["无"])
        assertEquals("简体中文", languageCcMap["zh-Hans"])
    }

    @Test
    fun sizeAndCodesFollowTheirRules() {
        // For 1080×1920, mMajor is 1920 and mMinor is 1080.
        val size = Size(1080, 1920)
        assertEquals(1920, size.mMajor)
        assertEquals(1080, size.mMinor)
        assertEquals("<3 4>", Size(3, 4, 8).toString())
        assertEquals(16, Size(0, 42, 0).encoding)
        assertEquals(0, Size(0, 7, 0).encoding)
        // The view is laid out at left 5 and top 6, and setFrom from a ViewHolder wrapping it
        // gives mMajor 5 and mMinor 6.
        val view = View(RuntimeEnvironment.getApplication()).apply { layout(5, 6, 10, 10) }
        Size(0).apply { setFrom(object : RecyclerView.ViewHolder(view) {}) }.let {
            assertEquals(5, it.mMajor)
            assertEquals(6, it.mMinor)
        }
        assertEquals(6L, EventType.ON_DEVICE_LOCK_THEN_UNLOCK.code)
        assertEquals(-1L, NetType.NONE.code)
        assertEquals(9L, SessionId(9L).sessionId)
        assertTrue(PlatformApiCalls.isLogSessionNone(LogSessionId.LOG_SESSION_ID_NONE))
    }

    @Test
    fun activityFunctionCasesFollowTheirIds() {
        val flutter = cn.bralavo.yolescale.FlutterSide()
        // Id 0 is invoked twice, with true and then false, and exactly one initAudioSession call
        // is sent.
        cn.bralavo.yolescale.ExoPlayerActivityFunction(0).invoke(true)
        cn.bralavo.yolescale.ExoPlayerActivityFunction(0).invoke(false)
        assertEquals(1, flutter.sent("initAudioSession").size)
        // f builds a fresh function for each call. Id 3 reads an OrderByCond and id 4 reads a
        // column/isAsc map, with lowercase "desc" and uppercase "ASC" in the results.
        val f = { id: Int, arg: Any? -> cn.bralavo.yolescale.ExoPlayerActivityFunction(id).invoke(arg) }
        assertEquals("Hi.", f(1, byteArrayOf(72, 105, 0)))
        assertEquals("date desc", f(3, com.fluttercandies.photo_manager.core.entity.filter.OrderByCond("date", false)))
        assertEquals("size ASC", f(4, mapOf("column" to "size", "isAsc" to true)))
        assertEquals("media_type = 1", f(8, 1))
        assertEquals(true, f(14, null))
        // An unknown id passes a Dispatchers value through but answers null for a string.
        assertEquals(kotlinx.coroutines.Dispatchers.IO, f(99, kotlinx.coroutines.Dispatchers.IO))
        assertEquals(null, f(99, "x"))
    }
}
