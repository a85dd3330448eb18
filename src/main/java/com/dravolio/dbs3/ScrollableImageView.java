package com.dravolio.dbs3;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * Shows a picture through the image matrix set by the caller and pans it with a drag. scale is
 * the matrix scale, which limits how far the picture can be moved; overScroller holds the offset,
 * which computeScroll applies to the view.
 */
public class ScrollableImageView extends ImageView {

    public float scale = 1f;
    public OverScroller overScroller;

    private float lastX, lastY;

    public ScrollableImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        overScroller = new OverScroller(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The final position already holds moves that computeScroll has not applied yet.
                int x = overScroller.getFinalX();
                int y = overScroller.getFinalY();
                int newX = Math.max(0, Math.min(maxScrollX(), x + Math.round(lastX - event.getX())));
                int newY = Math.max(0, Math.min(maxScrollY(), y + Math.round(lastY - event.getY())));
                overScroller.startScroll(x, y, newX - x, newY - y, 0);
                postInvalidateOnAnimation();
                lastX = event.getX();
                lastY = event.getY();
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (overScroller.computeScrollOffset()) {
            scrollTo(overScroller.getCurrX(), overScroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    // The picture can move until its far edge reaches the view's edge; a smaller picture stays put.
    private int maxScrollX() {
        Drawable d = getDrawable();
        return d == null ? 0 : Math.max(0, Math.round(d.getIntrinsicWidth() * scale) - getWidth());
    }

    private int maxScrollY() {
        Drawable d = getDrawable();
        return d == null ? 0 : Math.max(0, Math.round(d.getIntrinsicHeight() * scale) - getHeight());
    }
}
