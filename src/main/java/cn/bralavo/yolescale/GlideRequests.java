/*
 * Makes Glide's request manager hand out GlideRequest builders and keep its default options as
 * GlideOptions. as is the one place builders are created here. The asBitmap, asDrawable and load
 * paths all reach it, which is why their casts succeed.
 */
package cn.bralavo.yolescale;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * A {@link com.bumptech.glide.RequestManager} sub class for the generated Glide API.
 */
public final class GlideRequests extends RequestManager {
  public GlideRequests(Glide glide, Lifecycle lifecycle,
      RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @Override
  public final RequestBuilder as(Class cls) {
    return new GlideRequest(glide, this, cls, context);
  }

  @Override
  public final RequestBuilder asBitmap() {
    // super.asBitmap builds through as(Class) above, so the builder is already a GlideRequest.
    return (GlideRequest) super.asBitmap();
  }

  @Override
  public final RequestBuilder asDrawable() {
    return (GlideRequest) as(Drawable.class);
  }

  public final RequestBuilder load(GlideUrl glideUrl) {
    return (GlideRequest) super.load(glideUrl);
  }

  @Override
  public final void setRequestOptions(RequestOptions requestOptions) {
    if (requestOptions instanceof GlideOptions) {
      super.setRequestOptions(requestOptions);
    } else {
      // Copies a plain RequestOptions into a fresh GlideOptions so the stored defaults are always
      // of this subclass.
      super.setRequestOptions(new GlideOptions().apply(requestOptions));
    }
  }
}
