/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads a fade
 * animation when it is created. hideListener sets the panel GONE once an animation ends, and
 * SavedState carries a visibility int through a Parcel.
 */
package com.mivorio.dev278432.app473381;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean visible = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // Index 0 of the SlidingPanel styleable, with 300 ms as the default. recycle must follow
        // so the TypedArray is returned for reuse.
        duration = attributes.getInt(0, 300);
        attributes.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Reads fields in the same order writeToParcel writes them: superclass state first,
            // then visibility.
            visibility = in.readInt();
        }

        @Override public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * Attached to a hiding animation, it hides the panel only after the animation finishes. GONE,
     * unlike INVISIBLE, also frees the panel's layout space.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(GONE);
        }
    };
}
