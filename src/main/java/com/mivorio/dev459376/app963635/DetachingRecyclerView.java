/*
 * A RecyclerView that drops its adapter whenever it leaves the window; the three constructors only
 * pass their arguments to RecyclerView.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView
    extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defaultStyle)
    {
        super(context, attrs, defaultStyle);
    }
    
    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing null detaches the adapter, and true makes RecyclerView remove and recycle the
        // views it holds, so none are kept after detaching.
        swapAdapter(null, true);
    }
}
