package com.mivorio.dev380672.app382592;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Applied to every builder passed in, replacing whatever value it held.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
