// Stand-in for Toro's Container (library not served by any registry): a RecyclerView that plays the first visible ToroPlayer item that wants to play and pauses the rest.
package im.ene.toro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import im.ene.toro.ToroPlayer;
import im.ene.toro.media.PlaybackInfo;

/**
 * Plays the first attached ToroPlayer, in player order, whose wantsToPlay is true once scrolling
 * is idle and the view is shown, and pauses every other playing one; a detached player hands back
 * its PlaybackInfo, kept by player order for its next initialize. Unlike Toro's Container, this
 * stub fixes that choice of a single player and has no setPlayerSelector to change it.
 */
public class Container extends RecyclerView {

    /** Where each player (by player order) stopped when it was released, to resume from there. */
    private final Map<Integer, PlaybackInfo> playbackInfos = new HashMap<>();
    private final Set<ToroPlayer> initialized = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final Runnable dispatchTask = this::dispatchManagerTasks;
    private int laidOutTops;

    public Container(@NonNull Context context) {
        this(context, null);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Container(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                postDispatch();
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                ViewHolder holder = getChildViewHolder(view);
                if (holder instanceof ToroPlayer) releasePlayer((ToroPlayer) holder);
            }
        });
    }

    private void postDispatch() {
        removeCallbacks(dispatchTask);
        post(dispatchTask);
    }

    /** Picks, in player order, the first attached player that wants to play; plays it and pauses the others. */
    private void dispatchManagerTasks() {
        if (getScrollState() != SCROLL_STATE_IDLE || !isShown()) return;
        List<ToroPlayer> players = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder instanceof ToroPlayer) players.add((ToroPlayer) holder);
        }
        Collections.sort(players, (a, b) -> Integer.compare(a.getPlayerOrder(), b.getPlayerOrder()));
        ToroPlayer chosen = null;
        for (ToroPlayer player : players) {
            if (player.wantsToPlay()) {
                chosen = player;
                break;
            }
        }
        for (ToroPlayer player : players) {
            if (player != chosen && player.isPlaying()) player.pause();
        }
        if (chosen == null) return;
        if (initialized.add(chosen)) {
            PlaybackInfo info = playbackInfos.remove(chosen.getPlayerOrder());
            chosen.initialize(this, info != null ? info : new PlaybackInfo());
        }
        if (!chosen.isPlaying()) chosen.play();
    }

    private void releasePlayer(ToroPlayer player) {
        if (!initialized.remove(player)) return;
        playbackInfos.put(player.getPlayerOrder(), player.getCurrentPlaybackInfo());
        player.pause();
        player.release();
    }

    private void releaseAll() {
        for (ToroPlayer player : new ArrayList<>(initialized)) releasePlayer(player);
    }

    /** Rows can move without a scroll or a new row (one above them changes height): look again when they have. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int tops = getChildCount();
        for (int i = 0; i < getChildCount(); i++) tops = 31 * tops + getChildAt(i).getTop();
        if (tops != laidOutTops) {
            laidOutTops = tops;
            postDispatch();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == SCROLL_STATE_IDLE) postDispatch();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            postDispatch();
        } else {
            for (ToroPlayer player : initialized) {
                if (player.isPlaying()) player.pause();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(dispatchTask);
        releaseAll();
        super.onDetachedFromWindow();
    }
}
