/*
 * Configures Glide to decode images as ARGB_8888, giving 32-bit bitmaps that keep an alpha
 * channel, and registers no custom components, so Glide's default loaders stay in use.
 */
package com.torneTo.myapp;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // The default loaders serve; nothing to register.
    }
}
