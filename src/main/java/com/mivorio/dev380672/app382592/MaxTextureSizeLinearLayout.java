package com.mivorio.dev380672.app382592;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Gets and stores the maximum texture size the first time it is drawn on a hardware accelerated canvas.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, and without this the limits would never be read.
        this.setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        // The API 14 check guards the getMaximumBitmap calls. Drawing is switched off after the
        // first pass even on a software canvas, so the limits are then never recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && c.isHardwareAccelerated()) {
            TextureLimits.maxWidth = c.getMaximumBitmapWidth();
            TextureLimits.maxHeight = c.getMaximumBitmapHeight();
        }

        // There's no point continually resuming our drawing if we have what we need now
        setWillNotDraw(true);
    }
}
