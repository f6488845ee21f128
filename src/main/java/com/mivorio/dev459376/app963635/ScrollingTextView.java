/*
 * A TextView that always reports itself focused and passes only focus-gain events on to TextView.
 * Focus-dependent behavior, such as marquee scrolling, therefore keeps running after the view
 * loses focus.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView(Context context)
	{
		super(context);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Losing focus is not passed on, so TextView keeps its focused state.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused)
	{
		if (focused)
			super.onWindowFocusChanged(focused);
	}

	/**
	 * Always true, whatever the real focus is.
	 */
	@Override
	public boolean isFocused()
	{return true;}
}
