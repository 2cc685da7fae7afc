// Stand-in for Toro's ExoPlayable (library not served by any registry): one media Uri played by an ExoPlayer 2.14 SimpleExoPlayer on a PlayerView.
package im.ene.toro.exoplayer;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.util.concurrent.CopyOnWriteArraySet;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

public class ExoPlayable {

    private final Uri uri;
    private final String ext;
    private final Config config;
    final CopyOnWriteArraySet<ToroPlayer.EventListener> listeners = new CopyOnWriteArraySet<>();
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private PlaybackInfo playbackInfo = new PlaybackInfo();

    /**
     * Unlike Toro's ExoPlayable, whose constructor takes an ExoCreator that supplies the player
     * and the media source, this one takes a Config. It builds its own SimpleExoPlayer in prepare
     * and its media source through the Config's MediaSourceBuilder.
     */
    public ExoPlayable(Uri uri, String ext, Config config) {
        this.uri = uri;
        this.ext = ext;
        this.config = config != null ? config : new Config.Builder().build();
    }

    /** Builds the player (once), shows it on playerView (may be null for audio) and loads the media from playbackInfo's position. */
    void prepare(Context context, PlayerView playerView, PlaybackInfo playbackInfo) {
        if (playbackInfo != null) this.playbackInfo = playbackInfo;
        if (player == null) {
            SimpleExoPlayer newPlayer = new SimpleExoPlayer.Builder(context).build();
            player = newPlayer;
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    dispatch(state, newPlayer.getPlayWhenReady());
                }

                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    dispatch(newPlayer.getPlaybackState(), playWhenReady);
                }

                @Override
                public void onRenderedFirstFrame() {
                    for (ToroPlayer.EventListener l : listeners) l.onFirstFrameRendered();
                }
            });
            player.setMediaSource(config.mediaSourceBuilder.buildMediaSource(context, uri, ext,
                    new DefaultDataSourceFactory(context)));
            if (this.playbackInfo.getResumeWindow() != C.INDEX_UNSET) {
                player.seekTo(this.playbackInfo.getResumeWindow(), this.playbackInfo.getResumePosition());
            }
            player.prepare();
        }
        this.playerView = playerView;
        if (playerView != null) playerView.setPlayer(player);
    }

    private void dispatch(int state, boolean playWhenReady) {
        for (ToroPlayer.EventListener l : listeners) {
            if (state == Player.STATE_BUFFERING) l.onBuffering();
            else if (state == Player.STATE_ENDED) l.onCompleted();
            else if (state == Player.STATE_READY) {
                if (playWhenReady) l.onPlaying();
                else l.onPaused();
            }
        }
    }

    void play() {
        if (player != null) player.play();
    }

    void pause() {
        if (player != null) player.pause();
    }

    boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    PlaybackInfo getPlaybackInfo() {
        if (player != null) playbackInfo = new PlaybackInfo(player.getCurrentWindowIndex(), player.getCurrentPosition());
        return playbackInfo;
    }

    void release() {
        getPlaybackInfo();
        if (playerView != null && playerView.getPlayer() == player) playerView.setPlayer(null);
        playerView = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
