// Stand-in for Toro's ToroUtil (library not served by any registry): how much of a player's view is on screen inside its parent.
package im.ene.toro;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

public final class ToroUtil {

    private ToroUtil() {
    }

    /** Visible part of the player view, inside the parent's visible area, as a fraction 0..1 of its full area. */
    public static float visibleAreaOffset(ToroPlayer player, ViewParent parent) {
        View playerView = player.getPlayerView();
        if (playerView == null) return 0f;
        float area = playerView.getWidth() * (float) playerView.getHeight();
        if (area <= 0) return 0f;
        Rect playerRect = new Rect();
        boolean visible = playerView.getGlobalVisibleRect(playerRect);
        if (visible && parent instanceof View) {
            Rect parentRect = new Rect();
            visible = ((View) parent).getGlobalVisibleRect(parentRect) && playerRect.intersect(parentRect);
        }
        return visible ? playerRect.width() * (float) playerRect.height() / area : 0f;
    }
}
