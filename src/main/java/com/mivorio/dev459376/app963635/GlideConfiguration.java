/*
 * A Glide module that changes only the bitmap decode format and registers no extra components.
 */
package com.mivorio.dev459376.app963635;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration
		implements GlideModule
{
	/** {@inheritDoc} */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder)
	{
		// ARGB_8888 keeps four bytes per pixel, alpha included; Glide treats it as a preference.
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/** {@inheritDoc} */
	@Override
	public void registerComponents(Context context, Glide glide)
	{
	}
}
