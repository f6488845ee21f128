package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Improve the GridLayoutManager by dynamically changing the number of spans in
 * order to keep the column width close to a desired width.
 */
public class ColumnGridLayoutManager
	extends GridLayoutManager
{
	/**
	 * Held weakly so the layout manager never keeps a detached RecyclerView alive; while it is
	 * empty, calculateSpanCount returns its argument unchanged.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

	protected int requestedSpanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// A call from outside sets the base count for later recalculation. A recalculated count is
		// applied through super, so the base stays.
		requestedSpanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		recyclerRef = new WeakReference<RecyclerView>(view);
		
		// We may not know the desired span count yet.
		super.setSpanCount(calculateSpanCount(requestedSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycle)
	{
		super.onDetachedFromWindow(view, recycle);
		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Returns the span count, from the given count up to eight more, whose column width is closest
	 * to the reference width divided by the given count. The given count comes back unchanged if
	 * there is no view yet, no width yet, or the theme turns adjusting off. Example: reference
	 * 1080 and count 2 give a target of 540; on a 1600 px view, 2 columns give 800 (diff 260), 3
	 * give 533 (diff 7) and 4 give 400 (diff 140), so the loop stops at 4 and returns 3.
	 */
	protected final int calculateSpanCount(int baseSpanCount)
	{
		RecyclerView view = recyclerRef.get();
		if (view == null)
		{
			return baseSpanCount;
		}
		
		// A zero width means the view has not been laid out yet. The listener repeats this
		// calculation after layout.
		if (view.getWidth() == 0)
		{
			// View hasn't been laid out yet so the width will be invalid (yet).
			// Work this out once the layout has occurred.
			ViewTreeObserver observer = view.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new GlobalLayoutListener(view));
			return baseSpanCount;
		}
		
		Context context = view.getContext();
		
		if (!ThemeUtils.shouldAdjustColumns(context))
		{
			return baseSpanCount;
		}
		
		int width = view.getWidth();
		
		int minDiff = Integer.MAX_VALUE;
		int columnWidth;
		
		int bestSpanCount = baseSpanCount;
		int prevDiff = minDiff;
		
		int cols = baseSpanCount;
		// A base count of zero would divide by zero here.
		final int desiredColWidthPx = ThemeUtils.getReferenceWidth(context) / cols;
		
		// The result is never fewer columns than the base count.
		for (int i = 0; i < 9; i++)
		{
			cols = baseSpanCount + i;
            
            columnWidth = width / cols;
			
			final int diff = Math.abs(columnWidth - desiredColWidthPx);
			if (diff < minDiff)
			{
				minDiff = diff;
				bestSpanCount =  cols;
			}
			else if (diff > prevDiff)
			{
				// once the number of columns increases, the sizes only get further from optimal.
				break;
			}
			
			prevDiff = diff;
		}
		
		return bestSpanCount;
	}

	/**
	 * Callback when a view layout has occurred. Updates the number of spans in the RecyclerView's grid.
	 */
	protected final class GlobalLayoutListener
		implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		
		public GlobalLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			// The listener is removed before the recalculation so that it runs only once per
			// registration. Before Jelly Bean the method had the older name.
			final View rv = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(requestedSpanCount));
		}
	}
}
