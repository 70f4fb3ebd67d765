/*
 * Checks under Robolectric that Glide's entry point returns the generated GlideRequests for the
 * application context. It also checks that loading, cloning, locking and applying options keep
 * returning the generated GlideRequest and GlideOptions subtypes.
 */
package cn.bralavo.yolescale

import org.robolectric.RuntimeEnvironment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlideApiTest {
    @Test
    fun glideHandsOutTheGeneratedRequestsAndOptions() {
        val context = RuntimeEnvironment.getApplication()
        val manager = Glide.with(context)
        assertTrue(manager is GlideRequests)
        val requests = manager as GlideRequests

        // Port 1 on loopback does not matter here: the request is only built and configured, never
        // started with into or submit, so nothing is fetched.
        val request = requests.load("http://127.0.0.1:1/a.png")
        assertTrue(request is GlideRequest)
        assertTrue(request.diskCacheStrategy(DiskCacheStrategy.NONE).clone() is GlideRequest)
        assertTrue(requests.asBitmap() is GlideRequest)

        // Built from a plain RequestOptions: each chained call below must still return the
        // GlideOptions subtype.
        val options = GlideOptions().apply(RequestOptions().centerCrop())
        assertTrue(options.skipMemoryCache(true).clone() is GlideOptions)
        assertTrue(options.diskCacheStrategy(DiskCacheStrategy.ALL).lock() is GlideOptions)
        requests.setRequestOptions(RequestOptions())
        assertTrue(request.apply(GlideOptions()) is GlideRequest)
    }
}
