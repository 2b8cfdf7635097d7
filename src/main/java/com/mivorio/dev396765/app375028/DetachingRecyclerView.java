/*
 * A RecyclerView that drops its adapter as soon as it leaves its window; the three constructors
 * only pass their arguments on to RecyclerView.
 */
package com.mivorio.dev396765.app375028;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // Passing true to swapAdapter also removes and recycles the current child views.
        super.onDetachedFromWindow();
        swapAdapter(null, true); // detaches the adapter when the view leaves the window
    }
}
