/*
 * LinearLayout that reads a duration from its styled attributes, loads a fade animation, and hides
 * itself when an animation using its listener ends; SavedState parcels a visibility value after
 * the base view state.
 */
package com.mivorio.dev396765.app375028;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int durationMillis = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;
    /**
     * Sets GONE at the end, so the panel disappears only once an animation using this listener
     * completes.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, ViewAttributes.Styleable.SlidingPanel, 0, 0);
        // Index 0 of the SlidingPanel styleable array, defaulting to 300 ms when the attribute is
        // not set; the TypedArray is recycled right after reading.
        this.durationMillis = obtainStyledAttributes.getInt(0, 300);
        obtainStyledAttributes.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        /**
         * Parcelable needs this creator; the framework rebuilds SavedState through it.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }
    }
}
