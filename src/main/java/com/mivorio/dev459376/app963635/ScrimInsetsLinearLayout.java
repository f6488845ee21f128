/*
 * A LinearLayout that paints the insetForeground drawable over the system window insets, on top of
 * its children. It reads the same ScrimInsetsFrameLayout styleable as the frame variant.
 * fitSystemWindows stores the insets, turns drawing on only when a drawable exists, and requests a
 * redraw. draw then paints four edge strips.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that draws a scrim drawable over the system window insets
 * (android:fitSystemWindows).
 */
public class ScrimInsetsLinearLayout extends LinearLayout
{
	private Drawable scrimDrawable;
	private InsetsCallback insetsCallback;

	private Rect scrimBounds = new Rect();
	private Rect lastInsets;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle)
	{
		// Shares the ScrimInsetsFrameLayout attributes, so one declaration serves every scrim
		// layout.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
			defStyle, 0);

		if (a == null)
		{
			return;
		}

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		// The TypedArray is recycled after reading, and the drawable stays valid after that.
		a.recycle();

		// Drawing stays off until fitSystemWindows runs, so the view's own draw pass can be
		// skipped.
		setWillNotDraw(true);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// A copy, so later changes to the Rect passed in do not alter the stored insets.
		lastInsets = new Rect(insets);

		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);

		// Consumes the insets without calling super, so no padding is applied.
		return true;
	}

	@Override
	public void draw(Canvas canvas)
	{
		// The children are drawn first and the scrim goes on top.
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (lastInsets != null && scrimDrawable != null)
		{
			int sc = canvas.save();

			// Offsetting by the scroll position keeps the strips on the visible edges.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			scrimBounds.set(0, 0, width, lastInsets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			scrimBounds.set(0, height - lastInsets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Left
			scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			// Right
			scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if (scrimDrawable != null)
		{
			// Lets drawable animations invalidate this view. Cleared on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if (scrimDrawable != null)
		{
			scrimDrawable.setCallback(null);
		}
	}

    /**
     * Stores a callback for inset changes.
     *
     * @param callback The callback to store.
     */
    public void setOnInsetsCallback(ScrimInsetsLinearLayout.InsetsCallback callback) {
        this.insetsCallback = callback;
    }

    /**
     * Callback for inset changes; it is stored but not invoked by this layout.
     */
    public interface InsetsCallback {
    }
}
