/*
 * Spaces out and draws dividers between the items of a RecyclerView laid out in one direction, and
 * lets each view holder that implements DividerAware decide whether a divider comes before it.
 * getItemOffsets reserves the room: the divider's intrinsic size plus a fixed padding before each
 * item that takes a divider, and extra edge padding at the first content item and at the last
 * item. onDraw then paints the drawable into that gap just before each such child, using the same
 * shouldDrawDivider test so space and drawing agree.
 */
package com.mivorio.dev396765.app375028;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    /**
     * Answer for holders that do not implement DividerAware.
     */
    private boolean showDividerByDefault;
    /**
     * Pixel size of the material_padding resource, added before every divider; dividerPadding is
     * the edge padding for the first and last items and starts equal to it.
     */
    private int defaultPadding;
    private int dividerPadding;
    /**
     * When true, position 0 is treated as a header, so the first content item that gets leading
     * padding is position 1.
     */
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(final Context context, AttributeSet attrs, int orientation) {
        // The single requested attribute is at index 0; the theme's listDivider drawable is used
        // when attrs does not set it.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        // Only the two LinearLayoutManager orientations are accepted; anything else throws before
        // any field is set.
        if (orientation != LinearLayoutManager.HORIZONTAL &&
                orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasHeader = true;
        this.defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        dividerPadding = defaultPadding;
    }

    // View holders can decide for themselves whether a divider is drawn above them
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividerAware) {
            return ((DividerAware) viewHolder).hasDivider();
        }
        return showDividerByDefault;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
        // Layout position is compared against the adapter's item count to find the first and last
        // items.
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        // Example: hasHeader true, 5 items, padding 16: position 1 gets top/left 16 and position 4
        // gets bottom/right 16, while the header at 0 gets neither. If one item is both first and
        // last, the else-if gives it only the leading padding.
        if (position == (hasHeader ? 1 : 0)) {
            top = dividerPadding;
            left = dividerPadding;
        } else if (position == itemCount-1) {
            bottom = dividerPadding;
            right = dividerPadding;
        }

        // Position 0 never reserves divider space, even when its holder asks for a divider.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                top += defaultPadding;
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Example, vertical, divider height 2, both paddings 16, position 1: top is 16 +
                // 16 = 32, so the final top offset is 34.
                outRect.set(0, divider.getIntrinsicHeight() + top, 0, bottom);
            } else {
                left += defaultPadding;
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + left, 0, right, 0);
            }
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, top, 0, bottom);
        } else {
            outRect.set(left, 0, right, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Vertical dividers span the parent's width inside its horizontal padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();

            // Starting at 1 means the first visible child never gets a divider drawn above it.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the cast rounds the translation, e.g. 3.6 becomes 4, so a
                    // divider follows a child that is being animated.
                    final int translation = (int) (child.getTranslationY() + 0.5f);
                    // The divider ends at the child's top margin edge, so the padding reserved in
                    // getItemOffsets lies above the divider rather than between it and the child.
                    final int top = child.getTop() - params.topMargin + translation - height;

                    divider.setBounds(left, top, right, top + height);
                    divider.draw(canvas);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicHeight();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translation = (int) (child.getTranslationX() + 0.5f);
                    // Same placement on the horizontal axis: the divider ends at the child's left
                    // margin edge.
                    final int left = child.getLeft() - params.leftMargin + translation - width;

                    divider.setBounds(left, top, left + width, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * View holders implement this to override showDividerByDefault per item; returning true gives
     * that item both the spacing and the drawn divider before it.
     */
    public interface DividerAware {
        boolean hasDivider();
    }
}
