package com.mivorio.dev459376.app963635;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration
		implements a
{
	/** {@inheritDoc} */
	@Override
	public final void a(f_2 builder)
	{
		// ARGB_8888 uses four bytes per pixel and keeps full alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
