/*
 * Draws the theme's list divider in front of RecyclerView items whose view holder reports itself
 * selectable, and pads the first content item and the last item with an edge inset. getItemOffsets
 * reserves the gap for each child and onDraw paints the divider into it, and both ask
 * isDividerVisible for each child. The orientation is fixed at construction and chooses between
 * top spacing with horizontal dividers and left spacing with vertical dividers.
 */
package com.mivorio.dev278432.app473381;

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
    private boolean skipFirst;
    /**
     * Fallback for view holders that don't implement Selectable; nothing in this class assigns it,
     * so it holds false.
     */
    private boolean defaultSelectable;
    /**
     * Added before the first content item and after the last one; the constructor sets it to
     * basePadding.
     */
    private int edgeInset;
    private int basePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads listDivider from the context's theme; the TypedArray is recycled right after
        // because only the drawable is kept.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.skipFirst = true;
        basePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeInset = basePadding;
    }

    private boolean isDividerVisible(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof Selectable) {
            return ((Selectable) vh).isSelectable();
        } else {
            return defaultSelectable;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        // With a single item lastPos is 0, so while skipFirst is set that item at position 0 gets
        // only the trailing inset.
        final int lastPos = parent.getAdapter().getItemCount() - 1;
        final int left, right, top, bottom;
        // the first content item gets the leading inset, the last item the trailing inset
        if (pos == (skipFirst ? 1 : 0)) {
            left = top = edgeInset;
            right = bottom = 0;
        } else if (pos == lastPos) {
            right = bottom = edgeInset;
            left = top = 0;
        } else {
            left = right = top = bottom = 0;
        }

        // Example, vertical, skipFirst true, basePadding and edgeInset 16, divider height 2: a
        // visible item at position 1 gets top 16+16+2 = 34 and bottom 0, and a visible last item
        // at position 5 gets top 0+16+2 = 18 and bottom 16. Position 0 never reserves a divider.
        if (pos > 0 && isDividerVisible(view, parent)) {
            int start = top + basePadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, start + divider.getIntrinsicHeight(), 0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(start + divider.getIntrinsicWidth(), 0, right, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(left, 0, right, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Starts at index 1, so the first attached child never gets a divider; after
            // scrolling, that child need not be adapter position 0.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the cast rounds a non-negative translation to the nearest
                    // pixel, e.g. 2.6 becomes 3, so the divider follows a child that is being
                    // animated.
                    final int translation = (int) (child.getTranslationY() + 0.5f);
                    // The divider sits in the space taken up by the top margin and the offset
                    // above the child, ending at its outer edge.
                    final int bottom = child.getTop() - params.topMargin + translation;
                    final int top = bottom - dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translation = (int) (child.getTranslationX() + 0.5f);
                    final int right = child.getLeft() - params.leftMargin + translation;
                    final int left = right - dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * Implemented by view holders to choose per item whether a divider gap is reserved and drawn.
     */
    public interface Selectable {
        boolean isSelectable();
    }
}
