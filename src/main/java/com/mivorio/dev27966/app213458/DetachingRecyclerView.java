/*
 * Extends RecyclerView so that leaving a window also unhooks the adapter: onDetachedFromWindow
 * runs the base detach, then swaps in a null adapter with true, which removes and recycles the
 * existing item views.
 */
package com.mivorio.dev27966.app213458;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings("unused")
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow () {
        // The base detach runs before the swap. Nothing here reattaches the adapter, so code that
        // reuses this view must set it again.
        super.onDetachedFromWindow();
        // drop the adapter so it is detached together with the view
        swapAdapter(null, true);
    }
}
