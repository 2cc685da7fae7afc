// Stand-in for ChatKit's RoundedImageView (library not served by any registry): an ImageView whose four corners are rounded by radii given as dimen resource ids.
package com.stfalcon.chatkit.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {

    /** Corner radii in px: top-left, top-right, bottom-right, bottom-left. */
    private final float[] radii = new float[4];
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Each argument is a dimen resource id; corners run clockwise from the top left. */
    public void setCorners(int topLeft, int topRight, int bottomRight, int bottomLeft) {
        int[] ids = {topLeft, topRight, bottomRight, bottomLeft};
        for (int i = 0; i < 4; i++) {
            radii[i] = ids[i] == 0 ? 0 : getResources().getDimension(ids[i]);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radii[0] == 0 && radii[1] == 0 && radii[2] == 0 && radii[3] == 0) {
            super.onDraw(canvas);
            return;
        }
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, new float[]{radii[0], radii[0], radii[1], radii[1],
                radii[2], radii[2], radii[3], radii[3]}, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
