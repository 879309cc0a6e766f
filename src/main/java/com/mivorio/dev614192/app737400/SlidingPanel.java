/*
 * A LinearLayout panel that reads a slide duration from its XML attributes and loads a fade
 * animation when it is built. It also has an animation listener that hides the panel with GONE
 * when an animation it is attached to ends. A nested saved-state class carries one int through a
 * Parcel alongside the base view state.
 */
package com.mivorio.dev614192.app737400;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Replaced in the constructor by the slideDuration XML value when that attribute is set.
     */
    private int duration = 300;  // default duration is 300
    private boolean isVisibleFlag = false;

    private Animation fadeAnimation = null;


    /**
     * The int is written after the superclass state and read back in the same order, so both sides
     * must keep super first.
     */
    static class SavedState extends BaseSavedState
    {
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }
        };
    }


    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // read the attribute from the XML
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // When the attribute is absent, the 300 default is kept.
        duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // The TypedArray must not be used after recycle, so the value is read before this line.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }


    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public void onAnimationStart(Animation animation) {}


        @Override
        public void onAnimationRepeat(Animation animation) {}


        // GONE removes the panel from layout as well as hiding it, so siblings take back its
        // space.
        @Override
        public void onAnimationEnd(Animation animation)
        {
            setVisibility(GONE);
        }
    };


}
