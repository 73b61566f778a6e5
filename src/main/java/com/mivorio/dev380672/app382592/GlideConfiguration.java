/*
 * Tells Glide, through its module hook, to decode images preferring the 32-bit ARGB_8888 format,
 * and registers no extra components.
 */
package com.mivorio.dev380672.app382592;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its own loaders and decoders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
