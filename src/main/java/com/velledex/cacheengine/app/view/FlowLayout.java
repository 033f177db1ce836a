/*
 * Lays children out left to right and starts a new row when the next child would pass the
 * available width. onMeasure measures each visible child against that width and keeps one shared
 * row height, the tallest child plus its vertical margin, in rowHeight. onLayout reads that field,
 * so it depends on a measure pass having run first. Every row has the same height, and a child's
 * horizontal margin only adds space after it. Children need FlowLayoutParams; any other params are
 * swapped for ones with margins of 1.
 */
package com.velledex.cacheengine.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    /**
     * Written by onMeasure and read by onLayout; it holds 0 until the first measure pass.
     */
    public int rowHeight;

    public FlowLayout(final Context context) {
        super(context);
    }

    public FlowLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean checkLayoutParams(final LayoutParams p) {
        // When this returns false the framework calls generateLayoutParams, which wraps the old
        // params and sets both margins to 1.
        return p instanceof FlowLayoutParams;
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Width and height are 0 here, but onMeasure ignores them and measures every child against
        // the available width.
        return new FlowLayoutParams(1, 1);
    }

    @Override
    public LayoutParams generateLayoutParams(final LayoutParams p) {
        return new FlowLayoutParams(1, 1, p);
    }

    @Override
    public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Get the number of child views.
        final int n = getChildCount();
        // Get the width of the layout view minus padding.
        final int width = r - l - getPaddingLeft() - getPaddingRight();
        // Offsets
        int x = getPaddingLeft();
        int y = getPaddingTop();
        // Step through each view
        for (int i = 0; i < n; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();
                final FlowLayoutParams p = (FlowLayoutParams) child.getLayoutParams();
                // Wraps against the width minus padding, as onMeasure does, so both break rows
                // at the same children.
                if (x + childWidth > width) {
                    x = getPaddingLeft();
                    y += rowHeight;
                }
                // Place the child
                child.layout(x, y, x + childWidth, y + childHeight);
                // Increment the x offset.
                x += childWidth + p.horizontalMargin;
            }
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Available width excludes padding; each child may be at most this wide because of the
        // AT_MOST spec below.
        final int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int sizeHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        // Get the number of child views.
        final int n = getChildCount();
        // Tallest child height plus its vertical margin.
        int height = 0;
        // Offsets
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rows = 0;
        final int childHeightMeasureSpec;
        // Under AT_MOST children are capped at the remaining height; for EXACTLY and UNSPECIFIED
        // they are measured with no height limit.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(sizeHeight, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        // Measure each child based on available space.
        for (int i = 0; i < n; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final FlowLayoutParams p = (FlowLayoutParams) child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.AT_MOST), childHeightMeasureSpec);
                final int childWidth = child.getMeasuredWidth();
                // height is a running maximum; wraps are counted and spaced by its final value.
                height = Math.max(height, child.getMeasuredHeight() + p.verticalMargin);
                if (x + childWidth > sizeWidth) {
                    x = getPaddingLeft();
                    // This counts wraps, not rows, so the number of rows is rows + 1, which is why
                    // one more rowHeight is added below.
                    rows++;
                }
                x += childWidth + p.horizontalMargin;
            }
        }

        rowHeight = height;
        // Example: heights 40, 50 and 40 with vertical margin 1 give rowHeight 51; one wrap gives
        // y = paddingTop + 51 and a height of paddingTop + 102.
        y += rows * rowHeight;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = y + rowHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            // max height
            height = y + rowHeight;
            // Under AT_MOST the content height is capped at sizeHeight, which has already had the
            // padding taken off.
            height = height < sizeHeight ? height : sizeHeight;
        } else {
            // EXACTLY uses the parent's size as it is, whatever the children need.
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        // The measured width includes padding.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    /**
     * Per-child spacing: horizontalMargin is added after the child within its row, and
     * verticalMargin counts toward the shared row height.
     */
    public static class FlowLayoutParams extends LayoutParams {
        public final int horizontalMargin;
        public final int verticalMargin;

        public FlowLayoutParams(final int horizontalMargin, final int verticalMargin) {
            // Width and height are set to 0 because this layout does not read them.
            super(0, 0);
            this.horizontalMargin = horizontalMargin;
            this.verticalMargin = verticalMargin;
        }

        public FlowLayoutParams(final int horizontalMargin, final int verticalMargin, final LayoutParams source) {
            super(source);
            this.horizontalMargin = horizontalMargin;
            this.verticalMargin = verticalMargin;
        }
    }
}
