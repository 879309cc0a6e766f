/*
 * An ImageView that tints its image with a color filter chosen from a color list for its current
 * drawable state. Both constructors set SRC_IN as the mode and read the tint attribute. setTint
 * replaces the list and mode at runtime, and drawableStateChanged reapplies the filter for
 * stateful lists, so a pressed state can get its own color.
 */
package com.mivorio.dev614192.app737400;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that can tint its drawable with an optional, state-dependent color list.
 */

public class TintableImageView extends ImageView {
    /**
     * Null means no tint, and in that case applyTint and drawableStateChanged do nothing.
     */
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        tintMode = PorterDuff.Mode.SRC_IN;
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Uses the list's color for the current drawable state, or 0 when no state matches, together
     * with tintMode.
     */
    private void applyTint() {
        if (this.tintList != null) {
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A Resources.NotFoundException is swallowed, which leaves tintList unchanged and skips
        // applying a tint.
        try {
            if (context != null) {
                TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource reference is resolved through AppCompatResources. Otherwise an inline
                // color value is read, which gives null when the attribute is absent.
                int resourceId = ta.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (resourceId != 0) {
                    this.tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    this.tintList = ta.getColorStateList(R.styleable.TintableImageView_tint);
                }
                ta.recycle();

                applyTint();
            }
        } catch (Resources.NotFoundException ignored) {
        }
    }

    @SuppressWarnings("unused")
    public final void setTint(ColorStateList tintList, PorterDuff.Mode mode) {
        this.tintList = tintList;
        this.tintMode = mode;

        if (this.tintList != null) {
            super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A single-color list gives the same color in every state, so it is not reapplied.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
