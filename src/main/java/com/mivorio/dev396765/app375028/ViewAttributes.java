package com.mivorio.dev396765.app375028;

/** Attribute sets of the app's own views that have no declare-styleable. */
public final class ViewAttributes {
    /**
     * Arrays passed to obtainStyledAttributes; each attribute's index in the result is its
     * position here.
     */
    public static final class Styleable {
        /** SlidingPanel: index 0 is android:duration, the animation length in ms. */
        public static final int[] SlidingPanel = { android.R.attr.duration };
    }
}
