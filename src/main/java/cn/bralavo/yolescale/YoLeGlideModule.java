package cn.bralavo.yolescale;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. GlideRequests, GlideRequest and GlideOptions are its generated API;
 * com.bumptech.glide.GeneratedAppGlideModuleImpl registers it with Glide.
 */
@GlideModule
public final class YoLeGlideModule extends AppGlideModule {
}
