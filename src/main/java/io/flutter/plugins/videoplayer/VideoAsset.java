package io.flutter.plugins.videoplayer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;

/** A video the player can play: its URL, the media item for it and the source factory that loads it. */
public abstract class VideoAsset {
    @Nullable
    protected final String assetUrl;

    protected VideoAsset(@Nullable String assetUrl) {
        this.assetUrl = assetUrl;
    }

    @NonNull
    public abstract MediaItem getMediaItem();

    public abstract MediaSource.Factory getMediaSourceFactory(@NonNull Context context);
}
