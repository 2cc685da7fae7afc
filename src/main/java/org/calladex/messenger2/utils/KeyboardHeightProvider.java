/*
 * Derives the soft keyboard's height from each global layout pass of a root view and passes
 * changes to one listener. The constructor registers the object for layout passes. On each pass it
 * subtracts the bottom of the window's visible frame from the real screen height, and it calls the
 * listener only when that height differs from the last one, adding an open flag and the current
 * orientation.
 */
package org.calladex.messenger2.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

/**
 * Watches the window's visible frame from the root view's layout passes and reports the soft
 * keyboard's height whenever it changes. The keyboard counts as open when it covers more than
 * 15% of the screen height.
 */
public class KeyboardHeightProvider implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardHeightListener {
        void onKeyboardHeightChanged(int keyboardHeight, boolean keyboardOpen, boolean isLandscape);
    }

    private final Context context;
    private final WindowManager windowManager;
    private final View rootView;
    private final KeyboardHeightListener listener;
    /**
     * Heights are clamped at 0, so -1 never matches a computed height and the first layout pass
     * always reports.
     */
    private int lastKeyboardHeight = -1;

    public KeyboardHeightProvider(Context context, WindowManager windowManager, View rootView, KeyboardHeightListener listener) {
        this.context = context;
        this.windowManager = windowManager;
        this.rootView = rootView;
        this.listener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Point screenSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        Rect visibleFrame = new Rect();
        rootView.getWindowVisibleDisplayFrame(visibleFrame);

        // Clamped at 0 for a visible frame that reaches below the real screen size.
        int keyboardHeight = Math.max(0, screenSize.y - visibleFrame.bottom);
        if (keyboardHeight == lastKeyboardHeight) return;
        lastKeyboardHeight = keyboardHeight;

        // Example: a 2400 px screen whose visible frame ends at 1500 gives 900, above 360 (15%),
        // so the keyboard is open; a frame ending at 2300 gives 100, which is reported as closed.
        boolean keyboardOpen = keyboardHeight > screenSize.y * 0.15;
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        listener.onKeyboardHeightChanged(keyboardHeight, keyboardOpen, isLandscape);
    }
}
