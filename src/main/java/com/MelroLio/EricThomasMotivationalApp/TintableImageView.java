/*
 * ImageView that tints its drawable with a color filter picked from a ColorStateList for the
 * current drawable state. initAttributes loads the tint from the TintableImageView attributes
 * during construction, and setTintList replaces it at runtime. drawableStateChanged applies it
 * again so stateful lists follow pressed or focused states.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    @SuppressWarnings({"deprecation"})
    private void applyTint() {
        if (tint != null) {
            // Color 0 is used when no entry in the list matches the current state.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        if (context == null) {
            return;
        }

        // A missing resource raises NotFoundException, which is swallowed and leaves tint null.
        try {
            final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
            final int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);

            // A resource reference goes through AppCompatResources so color state list resources
            // resolve on older platforms; otherwise an inline color is read directly.
            tint = tintId != 0 ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId) : a.getColorStateList(R.styleable.TintableImageView_tint);
            a.recycle();
            applyTint();
        } catch(Resources.NotFoundException ignored) {}
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode mode) {
        this.tint = tint;
        this.tintMode = mode;
        // A null tint clears the filter, but the mode is still stored for a later tint.
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), mode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @SuppressWarnings({"deprecation"})
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists need to be applied again, because a single-color list gives the same
        // color in every state.
        if (tint != null && tint.isStateful())
            applyTint();
    }
}
