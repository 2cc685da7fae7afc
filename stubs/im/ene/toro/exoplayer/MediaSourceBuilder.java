// Stand-in for Toro's MediaSourceBuilder (library not served by any registry): turns a media Uri into an ExoPlayer 2.14 MediaSource, plain or looping.
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSourceBuilder {

    MediaSource buildMediaSource(Context context, Uri uri, String ext, DataSource.Factory dataSourceFactory);

    MediaSourceBuilder DEFAULT = (context, uri, ext, dataSourceFactory) ->
            new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

    /** Repeats the media endlessly. */
    MediaSourceBuilder LOOPING = (context, uri, ext, dataSourceFactory) ->
            new LoopingMediaSource(DEFAULT.buildMediaSource(context, uri, ext, dataSourceFactory));
}
