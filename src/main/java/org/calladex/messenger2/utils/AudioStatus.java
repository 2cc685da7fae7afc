package org.calladex.messenger2.utils;

/**
 * Playback state of one audio post. The state is kept as the ordinal of AUDIO_STATE.
 */
public class AudioStatus {

    public enum AUDIO_STATE {
        IDLE,
        PLAYING,
        PAUSED
    }

    private int audioState;
    private int totalDuration;

    public AudioStatus(int audioState, int totalDuration) {
        this.audioState = audioState;
        this.totalDuration = totalDuration;
    }

    public int getAudioState() {
        return audioState;
    }

    public void setAudioState(int audioState) {
        this.audioState = audioState;
    }

    /**
     * In milliseconds.
     */
    public int getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(int totalDuration) {
        this.totalDuration = totalDuration;
    }
}
