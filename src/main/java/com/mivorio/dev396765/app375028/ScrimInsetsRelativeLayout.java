/*
 * Paints a scrim drawable over the strips of this relative layout covered by the system window
 * insets, on top of its children. fitSystemWindows saves a copy of the insets and turns drawing on
 * when a drawable is present. draw() then fills a band along each of the four edges. The
 * drawable's callback is hooked only while the view is attached.
 */
package com.mivorio.dev396765.app375028;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout that draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {

    public interface OnInsetsCallback {
    }

    /**
     * Attribute index 0 of the styleable; a null value means no scrim.
     */
    private Drawable scrimDrawable;

    /**
     * Null before fitSystemWindows runs, so draw() adds nothing until then.
     */
    private Rect insets;
    /**
     * A single rectangle reused for every band, so no allocation per frame.
     */
    private Rect scrimRect = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, like the other scrim layouts.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(0);

        a.recycle();

        // Starts with drawing off; fitSystemWindows enables it when there is a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children and background are drawn first, so the bands sit above them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (null != insets && null != scrimDrawable) {
            int restore = canvas.save();
            // Offsets by the scroll position so the bands follow the visible edges, not the
            // scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            scrimRect.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Bottom.
            scrimRect.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Left.
            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            // Example: with a height of 1920, top inset 63 and bottom inset 126, the left band
            // runs from y 63 to 1794, between the top and bottom bands.
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Right.
            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimRect);
            scrimDrawable.draw(canvas);

            // Drops the translation applied for the bands.
            canvas.restoreToCount(restore);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Make a copy of the insets.
        this.insets = new Rect(insets);

        // Only draw when there is a scrim.
        setWillNotDraw(null == scrimDrawable);

        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Reports the insets as consumed; skipping super means they are not applied as padding.
        return true;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (null != scrimDrawable) {
            // The drawable can invalidate this view only while attached; the reference is cleared
            // on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (null != scrimDrawable) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }
}
