// Stand-in for Toro's PlaybackInfo (library not served by any registry): where a player stopped (window index and position), so it can resume there.
package im.ene.toro.media;

import com.google.android.exoplayer2.C;

public class PlaybackInfo {

    private final int resumeWindow;
    private final long resumePosition;

    /** Start from the beginning. */
    public PlaybackInfo() {
        this(C.INDEX_UNSET, C.TIME_UNSET);
    }

    public PlaybackInfo(int resumeWindow, long resumePosition) {
        this.resumeWindow = resumeWindow;
        this.resumePosition = resumePosition;
    }

    public int getResumeWindow() {
        return resumeWindow;
    }

    public long getResumePosition() {
        return resumePosition;
    }

    @Override
    public String toString() {
        return "PlaybackInfo{window=" + resumeWindow + ", position=" + resumePosition + "}";
    }
}
