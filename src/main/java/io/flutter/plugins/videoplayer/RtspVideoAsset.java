/*
 * Supplies a playable asset whose media item is built from the asset URL in both branches. classId
 * picks the source factory: 0 selects the RTSP factory, and any other value selects the default
 * factory for the given context.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

public class RtspVideoAsset extends VideoAsset {

    /**
     * Consulted by getMediaSourceFactory; getMediaItem returns the same item whatever its value.
     */
    public final int classId ;
    public RtspVideoAsset(@Nullable String assetUrl, int classId) {
        super(assetUrl);
        this.classId =classId;
    }

    @NonNull
    @Override
    public MediaItem getMediaItem() {
        switch (classId) {
            case 0:
                // Both branches build the same item from the asset URL.
                return new MediaItem.Builder().setUri(assetUrl).build();
            default:
                return new MediaItem.Builder().setUri(assetUrl).build();
        }
    }

    @Override
    public MediaSource.Factory getMediaSourceFactory(@NonNull Context context) {
        switch (classId) {
            case 0:
                return new RtspMediaSource.Factory();
            default:
                return new DefaultMediaSourceFactory(context);
        }
    }
}
