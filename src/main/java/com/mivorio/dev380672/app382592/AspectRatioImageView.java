/*
 * An ImageView whose onMeasure sizes the view from the drawable's intrinsic aspect ratio, using
 * flags and ratios read once from XML attributes in the constructor. Measuring takes the spec
 * sizes less padding, may cap them by a fraction of a chosen ancestor's size, then either fits the
 * drawable inside both bounds or derives one side from the other, and passes exact specs to
 * ImageView.onMeasure. With no drawable, no usable intrinsic size or no adjust bits, the incoming
 * specs pass through unchanged.
 */
package com.mivorio.dev380672.app382592;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final double widthRatio;
    private final int ratioParentId;
    private final double heightRatio;
    private final boolean adjustHeight;
    private final boolean adjustWidth;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit set: 1 adjusts width, 2 adjusts height, and 3 does both. The
        // default of 0 gives plain ImageView measuring.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // A ratioParent of -1 means no ancestor is used, and both ratios default to 1.0. When both
        // ratios are 1.0, the ancestor walk below is skipped.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        double w = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double h = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // Limit the available size by a ratio of the given ancestor's size.
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Climbs the ancestors until one has the given id. The loop ends at the first parent
            // that is not a View, so an id that no ancestor has caps nothing.
            while (parent instanceof View) {
                View view = (View) parent;
                if (view.getId() == ratioParentId) {
                    ViewGroup.LayoutParams parentParams = view.getLayoutParams();
                    if (parentParams != null) {
                        // A positive layout width is a fixed pixel size; otherwise the ancestor's
                        // last measured width is used. Example: width 1000, widthRatio 0.5 and
                        // hPadding 20 give pw 480.
                        double pw = (parentParams.width > 0 ? parentParams.width : view.getMeasuredWidth()) * widthRatio - hPadding;
                        double ph = (parentParams.height > 0 ? parentParams.height : view.getMeasuredHeight()) * heightRatio - vPadding;
                        // Caps only shrink the content size, and a non-positive result leaves w
                        // unchanged.
                        if (pw > 0 && w > pw) {
                            w = pw;
                        }
                        if (ph > 0 && h > ph) {
                            h = ph;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double originalWidth = drawable.getIntrinsicWidth();
                double originalHeight = drawable.getIntrinsicHeight();

                if(originalWidth > 0 && originalHeight > 0) {
                    // Example: w 300, h 400 and a 200x100 drawable give factors 1.5 and 4. The
                    // smaller one, 1.5, gives a 300x150 content box that fits both bounds, and
                    // padding is then added back.
                    double widthFactor = Math.abs(w / originalWidth);
                    double heightFactor = Math.abs(h / originalHeight);
                    double factor = Math.min(widthFactor, heightFactor);
                    int scaledWidth = (int) (originalWidth * factor + 0.5) + hPadding;
                    int scaledHeight = (int) (originalHeight * factor + 0.5) + vPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidth) {
                double originalWidth = drawable.getIntrinsicWidth();
                if (originalWidth > 0) {
                    double originalHeight = drawable.getIntrinsicHeight();
                    // With only bit 1 set, the width spec passes through and the height is made
                    // exact from the content width times height/width. Example: w 300, a 200x100
                    // drawable and vPadding 10 give 160.
                    w = (int) (w * originalHeight / originalWidth + 0.5) + vPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) w, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeight) {
                double originalHeight = drawable.getIntrinsicHeight();
                if (originalHeight > 0) {
                    double originalWidth = drawable.getIntrinsicWidth();
                    // With only bit 2 set, the width is made exact from the content height times
                    // width/height, and the height spec passes through.
                    h = (int) (h * originalWidth / originalHeight + 0.5) + hPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) h, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
