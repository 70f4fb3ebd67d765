package cn.bralavo.yolescale;

import android.content.res.Resources;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy$2;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy$None;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The {@link com.bumptech.glide.request.RequestOptions} sub class for the generated Glide API.
 */
public final class GlideOptions extends RequestOptions {
  /**
   * Every override here casts the base result back to GlideOptions. The cast holds only while the
   * base call returns this instance or a copy of it. Otherwise it throws ClassCastException.
   */
  public final GlideOptions apply(RequestOptions requestOptions) {
    return (GlideOptions) super.apply(requestOptions);
  }

  /**
   * The copy must itself be a GlideOptions, so chaining calls after a clone keeps this type.
   */
  @Override
  public final BaseRequestOptions clone() {
    return (GlideOptions) super.clone();
  }

  @Override
  public final BaseRequestOptions apply(BaseRequestOptions baseRequestOptions) {
    return (GlideOptions) super.apply(baseRequestOptions);
  }

  @Override
  public final BaseRequestOptions autoClone() {
    return (GlideOptions) super.autoClone();
  }

  @Override
  public final BaseRequestOptions decode(Class cls) {
    return (GlideOptions) super.decode(cls);
  }

  @Override
  public final BaseRequestOptions diskCacheStrategy(DiskCacheStrategy$2 diskCacheStrategy) {
    return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  /**
   * Stores the strategy through set under its option key, so it goes the same way as any other
   * option.
   */
  @Override
  public final BaseRequestOptions downsample(DownsampleStrategy$None downsampleStrategy) {
    return (GlideOptions) set(DownsampleStrategy$None.OPTION, downsampleStrategy);
  }

  /**
   * Sets the flag directly and returns this same instance, not a copy.
   */
  @Override
  public final BaseRequestOptions lock() {
    this.isLocked = true;
    return this;
  }

  @Override
  public final BaseRequestOptions optionalCenterCrop() {
    return (GlideOptions) super.optionalCenterCrop();
  }

  @Override
  public final BaseRequestOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @Override
  public final BaseRequestOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  @Override
  public final BaseRequestOptions override(int i, int i2) {
    return (GlideOptions) super.override(i, i2);
  }

  @Override
  public final BaseRequestOptions priority(Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @Override
  public final BaseRequestOptions set(Option option, Object t) {
    return (GlideOptions) super.set(option, t);
  }

  @Override
  public final BaseRequestOptions signature(Key key) {
    return (GlideOptions) super.signature(key);
  }

  @Override
  public final BaseRequestOptions skipMemoryCache() {
    return (GlideOptions) super.skipMemoryCache();
  }

  @Override
  public final BaseRequestOptions theme(Resources.Theme theme) {
    return (GlideOptions) super.theme(theme);
  }

  @Override
  public final BaseRequestOptions useAnimationPool() {
    return (GlideOptions) super.useAnimationPool();
  }

  /**
   * Goes through the two-argument transform rather than super.transform, with the flag always true
   * for a single transformation.
   */
  @Override
  public final BaseRequestOptions transform(Transformation transformation) {
    return (GlideOptions) transform(transformation, true);
  }
}
