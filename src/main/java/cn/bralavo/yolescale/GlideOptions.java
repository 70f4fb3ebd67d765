/*
 * Narrows Glide's request-option setters so that each one returns a GlideOptions, which keeps a
 * fluent chain on this type. Every override delegates to RequestOptions and casts the result. The
 * cast holds because the base setters return either this instance or a clone of it, and cloning
 * keeps the runtime class. GlideRequests also wraps any plain options it receives in this class.
 * Option values live in inherited state, so setters may be called in any order until lock is
 * called.
 */
package cn.bralavo.yolescale;

import android.content.res.Resources;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The {@link com.bumptech.glide.request.RequestOptions} sub class for the generated Glide API.
 */
public final class GlideOptions extends RequestOptions {
  public final GlideOptions apply(RequestOptions requestOptions) {
    return (GlideOptions) super.apply(requestOptions);
  }

  @Override
  public final GlideOptions clone() {
    // Object-level cloning keeps the runtime class, so the copy is a GlideOptions and the cast
    // holds.
    return (GlideOptions) super.clone();
  }

  @Override
  public final GlideOptions apply(BaseRequestOptions baseRequestOptions) {
    return (GlideOptions) super.apply(baseRequestOptions);
  }

  @Override
  public final GlideOptions autoClone() {
    // Lets later setters on a locked instance work on a copy instead of failing.
    return (GlideOptions) super.autoClone();
  }

  @Override
  public final GlideOptions decode(Class cls) {
    return (GlideOptions) super.decode(cls);
  }

  @Override
  public final GlideOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  @Override
  public final GlideOptions downsample(DownsampleStrategy downsampleStrategy) {
    // Stores the strategy under DownsampleStrategy.OPTION through this class's set, the same path
    // any other option value takes.
    return (GlideOptions) set(DownsampleStrategy.OPTION, downsampleStrategy);
  }

  /**
   * Sets the lock flag (through super) and returns this same instance, not a copy.
   */
  @Override
  public final GlideOptions lock() {
    return (GlideOptions) super.lock();
  }

  @Override
  public final GlideOptions optionalCenterCrop() {
    return (GlideOptions) super.optionalCenterCrop();
  }

  @Override
  public final GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @Override
  public final GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  @Override
  public final GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  @Override
  public final GlideOptions priority(Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @Override
  public final GlideOptions set(Option option, Object t) {
    return (GlideOptions) super.set(option, t);
  }

  @Override
  public final GlideOptions signature(Key key) {
    return (GlideOptions) super.signature(key);
  }

  @Override
  public final GlideOptions skipMemoryCache(boolean flag) {
    return (GlideOptions) super.skipMemoryCache(flag);
  }

  @Override
  public final GlideOptions theme(Resources.Theme theme) {
    return (GlideOptions) super.theme(theme);
  }

  @Override
  public final GlideOptions useAnimationPool(boolean flag) {
    return (GlideOptions) super.useAnimationPool(flag);
  }

  /**
   * super.transform marks a single transformation as required.
   */
  @Override
  public final GlideOptions transform(Transformation transformation) {
    return (GlideOptions) super.transform(transformation);
  }
}
