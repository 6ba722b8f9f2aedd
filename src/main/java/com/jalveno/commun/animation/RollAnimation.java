/*
 * Moves a view with a translate animation while also stepping its bottom margin, so its
 * LinearLayout parent lays out again on every frame, and can set the view GONE at the end. The
 * constructor works out the start and end margins once; applyTransformation interpolates between
 * them.
 */
package com.jalveno.commun.animation;

import android.view.View;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class RollAnimation extends TranslateAnimation {
    private View view;
    private boolean hide=false;
    private LinearLayout.LayoutParams layoutParams;
    private int marginBottomFromY, marginBottomToY;

    public RollAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, int duration, View view, boolean hide) {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);

        this.view = view;
        this.hide= hide;
        setDuration(duration);

        // Set the margin of view
        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The view must already be measured and sit in a LinearLayout, or the cast fails; with
        // height 0, both margins reduce to the old margin.
        int height = view.getHeight();

        // Example: height 100, margin 0, fromYDelta 0, toYDelta 1 takes the else branch, giving 0
        // and -100; at time 0.25 the margin is -25.
        if(fromYDelta>toYDelta) {
            marginBottomFromY = (int) (height*fromYDelta) + layoutParams.bottomMargin - height;
            marginBottomToY = (int) (0 - (height*toYDelta + layoutParams.bottomMargin)) - height;
        } else {
            marginBottomFromY = (int) (height * fromYDelta) + layoutParams.bottomMargin;
            marginBottomToY = (int) (0 - (height * toYDelta + layoutParams.bottomMargin));
        }
    }
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime <= 1) {
            // Update margin with animation progress
            int bottomMargin = marginBottomFromY + (int)((marginBottomToY - marginBottomFromY) * interpolatedTime);
            layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
            view.getParent().requestLayout();
        }
        if ( interpolatedTime == 1 && hide==true ) {
            view.setVisibility(View.GONE); // Gone after animation
        }
    }
}
