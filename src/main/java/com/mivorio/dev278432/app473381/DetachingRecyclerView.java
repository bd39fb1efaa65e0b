/*
 * A RecyclerView that gives up its adapter every time it is detached from a window, so nothing
 * stays bound after the view leaves the screen.
 */
package com.mivorio.dev278432.app473381;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Normal detach work runs first; passing true to swapAdapter then removes and recycles the
        // existing item views along with the adapter.
        super.onDetachedFromWindow();
        // Force-detach the adapter
        swapAdapter(null, true);
    }
}
