/*
 * Narrows Glide's request builder so that loading, option and listener calls keep returning a
 * GlideRequest. Each override delegates to RequestBuilder and casts the result. The declared
 * return types stay RequestBuilder or BaseRequestOptions, so callers see the base type unless they
 * cast. GlideRequests.as creates these builders and hands over the manager and the class of
 * resource the request produces. A builder then collects a model through load, options through the
 * setters, and listeners, all held in inherited state.
 */
package cn.bralavo.yolescale;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * A {@link com.bumptech.glide.RequestBuilder} sub class for the generated Glide API.
 */
public final class GlideRequest extends RequestBuilder {
  /**
   * transcodeClass fixes the resource type the finished request yields, such as Drawable when the
   * builder comes from GlideRequests.asDrawable.
   */
  public GlideRequest(Glide glide, RequestManager requestManager,
      Class transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  public final RequestBuilder clone() {
    // Object-level cloning keeps the runtime class, so the copy is still a GlideRequest.
    return (GlideRequest) super.clone();
  }

  /**
   * Goes through super.load, as load(String) and load(Uri) do.
   */
  @Override
  public final RequestBuilder load(Object obj) {
    return (GlideRequest) super.load(obj);
  }

  @Override
  public final RequestBuilder apply(BaseRequestOptions baseRequestOptions) {
    // Merges the given options into this builder's own options rather than replacing them
    // wholesale.
    return (GlideRequest) super.apply(baseRequestOptions);
  }

  /**
   * super.transform marks a single transformation as required, as the array overload below does.
   */
  @Override
  public final BaseRequestOptions transform(Transformation transformation) {
    return (GlideRequest) super.transform(transformation);
  }

  @Override
  public final BaseRequestOptions transform(Transformation[] transformationArr) {
    // Several transformations are combined and applied in array order as one required transform.
    return (GlideRequest) super.transform(transformationArr);
  }

  @Override
  public final RequestBuilder load(Uri uri) {
    return (GlideRequest) super.load(uri);
  }

  @Override
  public final RequestBuilder load(String str) {
    // A String model is resolved by Glide's registered loaders, for example as a URL or a file
    // path.
    return (GlideRequest) super.load(str);
  }

  /**
   * Registers the listener and casts the returned builder back to GlideRequest.
   */
  @Override
  public final RequestBuilder addListener(RequestListener listener) {
    return (GlideRequest) super.addListener(listener);
  }

  @Override
  public final BaseRequestOptions decode(Class cls) {
    return (GlideRequest) super.decode(cls);
  }

  @Override
  public final BaseRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return (GlideRequest) super.diskCacheStrategy(diskCacheStrategy);
  }

  @Override
  public final BaseRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
    // Stores the strategy under DownsampleStrategy.OPTION through this class's set, as the
    // GlideOptions counterpart does.
    return (GlideRequest) set(DownsampleStrategy.OPTION, downsampleStrategy);
  }

  /**
   * Sets the lock flag (through super) and returns this same builder, not a copy.
   */
  @Override
  public final BaseRequestOptions lock() {
    return (GlideRequest) super.lock();
  }

  @Override
  public final BaseRequestOptions optionalCenterCrop() {
    return (GlideRequest) super.optionalCenterCrop();
  }

  @Override
  public final BaseRequestOptions optionalCenterInside() {
    return (GlideRequest) super.optionalCenterInside();
  }

  @Override
  public final BaseRequestOptions optionalFitCenter() {
    return (GlideRequest) super.optionalFitCenter();
  }

  @Override
  public final BaseRequestOptions override(int width, int height) {
    // Width and height are target pixel sizes for decoding; they stay in inherited state until the
    // request runs.
    return (GlideRequest) super.override(width, height);
  }

  @Override
  public final BaseRequestOptions priority(Priority priority) {
    return (GlideRequest) super.priority(priority);
  }

  @Override
  public final BaseRequestOptions set(Option option, Object t) {
    return (GlideRequest) super.set(option, t);
  }

  @Override
  public final BaseRequestOptions signature(Key key) {
    return (GlideRequest) super.signature(key);
  }

  @Override
  public final BaseRequestOptions skipMemoryCache(boolean flag) {
    // With flag true the resource is neither read from nor written to the memory cache; disk
    // caching is governed separately by diskCacheStrategy.
    return (GlideRequest) super.skipMemoryCache(flag);
  }

  @Override
  public final BaseRequestOptions theme(Resources.Theme theme) {
    return (GlideRequest) super.theme(theme);
  }

  @Override
  public final BaseRequestOptions useAnimationPool(boolean flag) {
    return (GlideRequest) super.useAnimationPool(flag);
  }
}
