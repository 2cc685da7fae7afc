package org.calladex.messenger2.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The one MediaPlayer the feeds use for audio posts. While it plays, the listener gets the
 * position (ms) every UPDATE_INTERVAL_MS on the main thread, and onAudioComplete when the clip
 * ends; the player is then released.
 */
public class MediaPlayerUtils {

    public interface Listener {
        void onAudioComplete();

        void onAudioUpdate(int currentDuration);
    }

    private static final long UPDATE_INTERVAL_MS = 500;

    private static MediaPlayer mediaPlayer;
    private static Listener listener;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (listener != null) listener.onAudioUpdate(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    /**
     * Stops whatever was playing, then prepares the link (blocking) and starts it, so the
     * duration is known when this returns.
     */
    public static void startAndPlayMediaPlayer(Context context, String mediaLink, Listener audioListener) throws IOException {
        releaseMediaPlayer();
        listener = audioListener;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        mediaPlayer.setOnCompletionListener(mp -> {
            Listener completedListener = listener;
            releaseMediaPlayer();
            if (completedListener != null) completedListener.onAudioComplete();
        });
        try {
            mediaPlayer.setDataSource(context, Uri.parse(mediaLink));
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            releaseMediaPlayer();
            throw e;
        }
        playMediaPlayer();
    }

    public static void playMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);
        }
    }

    public static void pauseMediaPlayer() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        handler.removeCallbacks(updateRunnable);
    }

    public static void releaseMediaPlayer() {
        handler.removeCallbacks(updateRunnable);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        listener = null;
    }

    /**
     * Seeks to the position in ms.
     */
    public static void applySeekBarValue(int position) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Duration of the current clip in ms, 0 without one.
     */
    public static int getTotalDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }
}
