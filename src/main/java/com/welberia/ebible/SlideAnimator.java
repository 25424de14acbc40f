/*
 * Builds TranslateAnimation objects that move a view by one full parent width or height, either
 * from off-screen into its place or from its place to off-screen. Every factory applies the given
 * duration, an AccelerateInterpolator and a new SimpleSlideListener bound to the passed activity,
 * then returns the animation for the caller to attach and start. The horizontal factories accept
 * any Activity, while the vertical ones require App.
 */
package com.welberia.ebible;

import android.app.Activity;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

//This class handles slide animations in and out in four directions
public class SlideAnimator
{
	//Slide animation in from the right
    public static Animation inFromRightAnimation(Activity activity, long duration) {
          // The four values are fromX, toX, fromY, toY as fractions of the parent's size; in a
          // 400px-wide parent the view starts 400px to the right and ends at offset 0.
          Animation inFromRight = new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
          );
          // Android animation durations are in milliseconds.
          inFromRight.setDuration(duration);
          // AccelerateInterpolator starts slowly and speeds up, so the view moves fastest as it
          // reaches its end position.
          inFromRight.setInterpolator(new AccelerateInterpolator());
          // Each call creates its own listener, so two returned animations never share a listener
          // instance.
          inFromRight.setAnimationListener(new SimpleSlideListener(activity));
          return inFromRight;
    }
	//Slide animation out to the left
    public static Animation outToLeftAnimation(Activity activity, long duration) {
          // Ends at -1.0 of the parent width, which leaves the view entirely off the left edge.
          Animation outtoLeft = new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
          );
          outtoLeft.setDuration(duration);
          outtoLeft.setInterpolator(new AccelerateInterpolator());
          outtoLeft.setAnimationListener(new SimpleSlideListener(activity));
          return outtoLeft;
    }
	//Slide animation in from the left
    public static Animation inFromLeftAnimation(Activity activity, long duration) {
          // Starts one parent width to the left of the view's place and ends at its place.
          Animation inFromLeft = new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
          );
          inFromLeft.setDuration(duration);
          inFromLeft.setInterpolator(new AccelerateInterpolator());
          inFromLeft.setAnimationListener(new SimpleSlideListener(activity));
          return inFromLeft;
    }
	//Animation out to right
    public static Animation outToRightAnimation(Activity activity, long duration) {
          // Ends one parent width to the right, fully off-screen.
          Animation outtoRight = new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
          );
          outtoRight.setDuration(duration);
          outtoRight.setInterpolator(new AccelerateInterpolator());
          outtoRight.setAnimationListener(new SimpleSlideListener(activity));
          return outtoRight;
    }
	//Animation in from top
    public static Animation inFromTopAnimation(App activity, long duration) {
          // Only the Y values change here: the view starts one parent height above its place and
          // slides down to offset 0.
          Animation inFromRight = new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                  Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,   0.0f
          );
          inFromRight.setDuration(duration);
          inFromRight.setInterpolator(new AccelerateInterpolator());
          inFromRight.setAnimationListener(new SimpleSlideListener(activity));
          return inFromRight;
    }
	
	//Animation out to bottom
    public static Animation outToBottomAnimation(App activity, long duration) {
          // Y moves from 0 to +1.0, so the view ends one parent height below its place.
          Animation outtoLeft = new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f
          );
          outtoLeft.setDuration(duration);
          outtoLeft.setInterpolator(new AccelerateInterpolator());
          outtoLeft.setAnimationListener(new SimpleSlideListener(activity));
          return outtoLeft;
    }
	//Animation in from the bottom
    public static Animation inFromBottomAnimation(App activity, long duration) {
          // Y starts at +1.0, one parent height below, and rises to the view's place.
          Animation inFromLeft = new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                  Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT,  0.0f
          );
          inFromLeft.setDuration(duration);
          inFromLeft.setInterpolator(new AccelerateInterpolator());
          inFromLeft.setAnimationListener(new SimpleSlideListener(activity));
          return inFromLeft;
    }
	//Animation out to top
    public static Animation outToTopAnimation(App activity, long duration) {
          // Y ends at -1.0, so the view finishes one parent height above its place.
          Animation outtoRight = new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                  Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f
          );
          outtoRight.setDuration(duration);
          outtoRight.setInterpolator(new AccelerateInterpolator());
          outtoRight.setAnimationListener(new SimpleSlideListener(activity));
          return outtoRight;
    }
}
