/*
 * Static helpers that read theme attributes and pick a title colour. Every TypedArray is recycled
 * right after its one value is read, because the framework reuses them.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Values read from the theme. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points at, or 0. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so references are followed to the end; resourceId stays 0 when the
		// attribute holds a literal value rather than a resource.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	/** The bar colour (colorPrimary) under the given theme overlay, or -1. */
	public static int getThemeColor(Context context, int themeResId) {
		// Wrapping the context applies the overlay on top of the context's own theme without
		// changing that theme.
		TypedArray a = new ContextThemeWrapper(context, themeResId).obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}

	/** A title colour readable on the given background: black on light colours, else white. */
	public static int getTitleColor(int color) {
		// Luminance runs from 0 to 1: pure yellow is about 0.93 and gets black, pure blue is about
		// 0.07 and gets white.
		return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
	}

	/** Whether ColumnGridLayoutManager adjusts its span count (theme attribute adjust_columns). */
	public static boolean shouldAdjustColumns(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.adjust_columns });
		// Defaults to true when the theme does not set the attribute.
		boolean adjust = a.getBoolean(0, true);
		a.recycle();
		return adjust;
	}

	/** The width in pixels the span counts were chosen for (theme attribute column_reference_width). */
	public static int getReferenceWidth(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.column_reference_width });
		// Defaults to 0 when the theme does not set the attribute.
		int width = a.getDimensionPixelSize(0, 0);
		a.recycle();
		return width;
	}
}
