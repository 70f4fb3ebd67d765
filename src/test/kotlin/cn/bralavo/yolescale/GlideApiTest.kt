package cn.bralavo.yolescale

import org.robolectric.RuntimeEnvironment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.manager.Lifecycle
import com.bumptech.glide.manager.LifecycleListener
import com.bumptech.glide.manager.RequestManagerTreeNode
import com.bumptech.glide.request.RequestOptions
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlideApiTest {
    private val lifecycle = object : Lifecycle {
        override fun addListener(listener: LifecycleListener) = listener.onStart()
        override fun removeListener(listener: LifecycleListener) {}
    }

    @Test
    fun requestsAndOptionsKeepTheirGeneratedTypes() {
        val context = RuntimeEnvironment.getApplication()
        val requests = GlideRequests(Glide.get(context), lifecycle, RequestManagerTreeNode { emptySet() }, context)

        val request = requests.load("http://127.0.0.1:1/a.png")
        assertTrue(request is GlideRequest)
        assertTrue(request.diskCacheStrategy(DiskCacheStrategy.NONE).clone() is GlideRequest)
        assertTrue(requests.asBitmap() is GlideRequest)

        val options = GlideOptions().apply(RequestOptions().centerCrop())
        assertTrue(options.skipMemoryCache(true).clone() is GlideOptions)
        assertTrue(options.diskCacheStrategy(DiskCacheStrategy.ALL).lock() is GlideOptions)
        requests.setRequestOptions(RequestOptions())
        assertTrue(request.apply(GlideOptions()) is GlideRequest)
    }
}
