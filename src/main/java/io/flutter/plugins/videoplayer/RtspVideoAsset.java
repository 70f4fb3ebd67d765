package io.flutter.plugins.videoplayer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.BasePlayer;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

/**
 * classId 0 selects RTSP playback. Any other value uses the default source factory.
 */
public class RtspVideoAsset extends BasePlayer {

    public final int classId ;
    public RtspVideoAsset(@Nullable String window, int classId) {
        super(8, window);
        this.classId =classId;
    }

    @NonNull
    @Override
    public MediaItem getMediaItem() {
        switch (classId) {
            case 0:
                // window must be a String, otherwise the cast throws ClassCastException. Both
                // branches build the same item.
                return new MediaItem.Builder().setUri((String) this.window).build();
            default:
                return new MediaItem.Builder().setUri((String) this.window).build();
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
