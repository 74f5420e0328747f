package com.mivorio.dev315366.app311103;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Linear layout panel with a configurable animation duration and a fade animation.
 */
public class SlidingPanel extends LinearLayout
{

    /**
     * Fallback duration, also used when the styled attribute is absent.
     */
    private int duration = 300;
    private Animation fadeAnimation = null;
    
    /**
     * The panel starts closed; the constructor sets this again.
     */
    private boolean isOpen;

    /**
     * Constructor to be used when creating via inflation
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attributes
     */
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Read the styled attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.SlidingPanel, 0, 0);

        // Retrieve the duration
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray must be recycled once its values are read, and not used afterwards.
        a.recycle();

        // Load the fade animation
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        
        isOpen = false;
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    
    };
}
