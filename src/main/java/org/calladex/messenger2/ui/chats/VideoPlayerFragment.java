/*
 * Plays one video from the "mediaObject" argument with ExoPlayer. While it plays, the fragment
 * hides the host activity's bottom navigation and system bars and keeps the screen on.
 * onCreateView reads the arguments and saved resume state. onResume builds the media source once
 * and a new player each time, seeking to the saved window and position, and onPause saves that
 * position and releases the player. onStop and onDestroy clear the screen flag and restore the
 * system bars, and restore the bottom navigation unless "fromWhere" is "chat".
 */
package org.calladex.messenger2.ui.chats;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.MediaObject;

public class VideoPlayerFragment extends Fragment {
    private PlayerView mVideoPlayer;
    private ExoPlayer exoPlayer;
    private ImageButton mBackBtn;
    private MediaSource mVideoSource;
    private View root;
    /**
     * Set from the arguments in init; onResume reads its media link, so the argument must be
     * present before the first resume.
     */
    MediaObject mediaObject;
    /**
     * Only the exact value "chat" keeps the bottom navigation hidden on stop and destroy; a null
     * argument counts as not "chat".
     */
    private String fromWhere = "";

    /**
     * Both fields start at zero, not C.INDEX_UNSET, so even the first player seeks, to window 0 at
     * position 0.
     */
    private int mResumeWindow;
    private long mResumePosition;

    public static final String RESUME_WINDOW_KEY = "resume_window";
    public static final String RESUME_POSITION_KEY = "resume_position";

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hideBottomNav();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // These are the values captured in the last onPause, which released the player.
        outState.putInt(RESUME_WINDOW_KEY, mResumeWindow);
        outState.putLong(RESUME_POSITION_KEY, mResumePosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mVideoPlayer != null) {
            if (mVideoPlayer.getPlayer() != null) {
                mResumeWindow = mVideoPlayer.getPlayer().getCurrentWindowIndex();
                // The position is clamped at zero, so a negative value is never saved or later
                // used for a seek.
                mResumePosition = Math.max(0, mVideoPlayer.getPlayer().getContentPosition());

                // After release, onResume must build a new player; the exoPlayer field still
                // points at the released one until then.
                mVideoPlayer.getPlayer().release();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.video_player_fragment, container, false);

        // Without a saved bundle the zero defaults stay.
        if (savedInstanceState != null) {
            mResumeWindow = savedInstanceState.getInt(RESUME_WINDOW_KEY);
            mResumePosition = savedInstanceState.getLong(RESUME_POSITION_KEY);
        }

        hideBottomNav();
        hideSystemUI();

        if (getActivity() != null) {
            // Cleared again in onStop.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // init must run before onResume, which uses mediaObject.
        init(root);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first resume builds the source and player. Later resumes rebuild the player released
        // in onPause, starting at the saved window and position.
        if (mVideoPlayer == null) {
            mVideoPlayer = root.findViewById(R.id.video_player_view);
            // The back button is looked up inside the player view's controller layout, which must
            // provide R.id.exo_back.
            mBackBtn = mVideoPlayer.findViewById(R.id.exo_back);

            String userAgent = Util.getUserAgent(getContext(), getContext().getApplicationInfo().packageName);
            // The last argument allows redirects that switch between http and https. Both timeouts
            // use the library defaults.
            DefaultHttpDataSourceFactory defaultHttpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS, DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
            // The default factory handles local and content URIs itself and passes network URIs to
            // the HTTP factory above.
            DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(getContext(), null, defaultHttpDataSourceFactory);
            Uri videoUrl = Uri.parse(mediaObject.getMediaLink());
            DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();

            // Built once, then prepared again by each new player after a pause and resume.
            mVideoSource = new ExtractorMediaSource(videoUrl, defaultDataSourceFactory, defaultExtractorsFactory, null, null);
        }
        initExoPlayer();

        // Set again on every resume; the new listener replaces the earlier one.
        mBackBtn.setOnClickListener(v -> {
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
            }

            if (getActivity() != null) {
                // System bars are restored here only when the fragment was not opened from chat;
                // onStop restores them in every case.
                if (fromWhere == null || !fromWhere.equals("chat")) {
                    showSystemUI();
                }

                ((MainActivity) getActivity()).navController.popBackStack();
            }
        });
    }

    /**
     * Creates a new player with adaptive track selection and default load control, attaches it to
     * the view, seeks to the saved point, then prepares the source and starts playback. Each call
     * replaces exoPlayer, so it must follow the release in onPause and not stack players.
     */
    private void initExoPlayer() {
        DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();
        exoPlayer = ExoPlayerFactory.newSimpleInstance(getContext(), new DefaultRenderersFactory(getContext()), trackSelector, loadControl);
        // The cast holds because newSimpleInstance returns a SimpleExoPlayer.
        mVideoPlayer.setPlayer((SimpleExoPlayer) exoPlayer);

        boolean haveResumePosition = mResumeWindow != C.INDEX_UNSET;
        if (haveResumePosition) {
            // The seek comes before prepare, so it sets where playback starts instead of jumping
            // after loading.
            mVideoPlayer.getPlayer().seekTo(mResumeWindow, mResumePosition);
        }

        exoPlayer.prepare(mVideoSource);
        // Playback starts on its own once enough data is buffered.
        exoPlayer.setPlayWhenReady(true);

        // The listener is attached to each new player, so released players do not keep a
        // registration.
        mVideoPlayer.getPlayer().addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

            @Override
            public void onLoadingChanged(boolean isLoading) {}

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // rewind and pause once playback has finished
                if (playbackState == Player.STATE_ENDED) {
                    mVideoPlayer.getPlayer().seekTo(0);
                    mVideoPlayer.getPlayer().setPlayWhenReady(false);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {}

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

            @Override
            public void onPlayerError(ExoPlaybackException error) {}

            @Override
            public void onPositionDiscontinuity(int reason) {}

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

            @Override
            public void onSeekProcessed() {}
        });
    }

    /**
     * Called from both onCreateView and onActivityCreated. It hides the nav view and also calls
     * hideBottomBar.
     */
    private void hideBottomNav() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).navView.setVisibility(View.GONE);
            ((MainActivity) getActivity()).hideBottomBar();
        }
    }

    /**
     * This reverses only the nav view's visibility; it does not undo hideBottomBar.
     */
    private void showBottomNav() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).navView.setVisibility(View.VISIBLE);
        }
    }

    private void init(View root) {
        if (getArguments() != null) {
            // Without arguments, mediaObject stays null and the source cannot be built in
            // onResume.
            mediaObject = (MediaObject) getArguments().getSerializable("mediaObject");
            fromWhere = getArguments().getString("fromWhere");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (fromWhere == null || !fromWhere.equals("chat")) {
            showBottomNav();
        }

        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // System bars are restored whatever fromWhere is.
        showSystemUI();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops and releases the player most recently created by initExoPlayer.
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
        }

        if (fromWhere == null || !fromWhere.equals("chat")) {
            showBottomNav();
        }
    }

    private void hideSystemUI() {
        if (getActivity() != null) {
            // LOW_PROFILE dims the status and navigation bar icons; HIDE_NAVIGATION hides the
            // navigation bar until the user touches the screen.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            );
        }
    }

    private void showSystemUI() {
        if (getActivity() != null) {
            // SYSTEM_UI_FLAG_VISIBLE clears the flags set in hideSystemUI.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
}
