package com.belriza.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class RotationUtils {

    /**
     * Change the view's rotation so that it matches the given degrees value
     * @param view the view to rotate
     * @param degrees rotation in degrees
     * @return true if a rotation has been applied, false if the view's animation was cleared instead
     */
    public static boolean applyRotation(View view, int degrees) {
        // 0 and 360 both normalize to 0, which clears the animation instead of rotating.
        degrees = normalizeDegrees(degrees);
        if (degrees != 0 && view.getVisibility() == View.VISIBLE) {
            // The pivot is the view's own center, half its width and height.
            int anchorType = Animation.RELATIVE_TO_SELF;
            float anchorValue = 0.5f;
            // Show only the effect of rotation
            RotateAnimation rotateAnimation = new RotateAnimation(
                    degrees, degrees,
                    anchorType, anchorValue, anchorType, anchorValue);
            // Equal start and end angles with zero duration make the view jump straight to the
            // angle. fillAfter keeps it there after the animation ends.
            rotateAnimation.setDuration(0);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setRepeatCount(0);
            view.setAnimation(rotateAnimation);
            return true;
        } else {
            view.clearAnimation();
            return false;
        }
    }
    
    /**
     * Expects normalized input. 450 or -90 return false.
     */
    public static boolean isLandscape(int degrees) {
        return (degrees == 90 || degrees == 270);
    }
    
    /**
     * Shift the rotation degree value by one full turn if it is at or above 360 or below 0
     * @param degrees rotation in degrees
     * @return the shifted value
     */
    public static int normalizeDegrees(int degrees) { 
        // Only one turn is shifted. 450 becomes 90 and -90 becomes 270, but 720 becomes 360.
        if (degrees >= 360) {
           degrees -= 360;
        }
        else if (degrees < 0) {
           degrees += 360;
        }
        return degrees;
    }
}
