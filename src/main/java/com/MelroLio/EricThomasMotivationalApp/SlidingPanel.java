/*
 * LinearLayout panel that reads an animation duration from its SlidingPanel attributes, with a
 * default of 300, and loads a fade animation from resources. It carries a SavedState parcel
 * holding its visibility. It also has a listener that sets the panel GONE when an animation using
 * that listener ends.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel with a configurable animation duration and a fade animation.
 * Hides itself when an animation using the hide listener ends.
 */
public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The same fallback of 300 as the field initializer applies when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int savedVisibility;

        private SavedState(Parcel in) {
            super(in);
            // The visibility is read after the superclass state, matching the order writeToParcel
            // writes them; swapping either side would misread the parcel.
            savedVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedVisibility);
        }

        /**
         * Android unparcels SavedState through this CREATOR field.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {

        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation animation) {}

        public final void onAnimationStart(Animation animation) {}

    };
}
