/*
 * Makes a TextView behave as if it always held focus, so focus-dependent behaviour such as marquee
 * scrolling keeps running even when the view does not really have focus.
 */
package com.mivorio.dev396765.app375028;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself as focused.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus,
                                  int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView; a focus loss is dropped, so TextView's focus-loss
        // handling never runs.
        if (gainFocus) super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Likewise, only regaining window focus is forwarded; losing it is ignored.
        if (hasWindowFocus) super.onWindowFocusChanged(hasWindowFocus);
    }
}
