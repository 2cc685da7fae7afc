/*
 * Single-method callback interface that hands a YouTubePlayerView to its implementer.
 */
package org.calladex.messenger2;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public interface AddLifecycleCallbackListener {
    void addLifeCycleCallBack(YouTubePlayerView youTubePlayerView);
}
