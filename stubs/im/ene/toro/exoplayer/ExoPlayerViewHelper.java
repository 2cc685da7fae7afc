// Stand-in for Toro's ExoPlayerViewHelper (library not served by any registry): plays a ToroPlayer's media on its PlayerView through an ExoPlayable.
package im.ene.toro.exoplayer;

import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.ui.PlayerView;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

public class ExoPlayerViewHelper {

    private final ToroPlayer player;
    private final ExoPlayable playable;

    public ExoPlayerViewHelper(ToroPlayer player, Uri uri, String ext, Config config) {
        this(player, new ExoPlayable(uri, ext, config));
    }

    public ExoPlayerViewHelper(ToroPlayer player, ExoPlayable playable) {
        this.player = player;
        this.playable = playable;
    }

    /** Loads the media onto the player's view, resuming from playbackInfo when given. */
    public void initialize(Container container, PlaybackInfo playbackInfo) {
        View view = player.getPlayerView();
        playable.prepare(container.getContext(), view instanceof PlayerView ? (PlayerView) view : null, playbackInfo);
    }

    public void addPlayerEventListener(ToroPlayer.EventListener listener) {
        if (listener != null) playable.listeners.add(listener);
    }

    public void play() {
        playable.play();
    }

    public void pause() {
        playable.pause();
    }

    public boolean isPlaying() {
        return playable.isPlaying();
    }

    public PlaybackInfo getLatestPlaybackInfo() {
        return playable.getPlaybackInfo();
    }

    public void release() {
        playable.listeners.clear();
        playable.release();
    }
}
