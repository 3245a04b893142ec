package ru.zenrenix.tmtaxicaller.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Animation helpers.
 */
public class AnimationUtils {

    private static final float PARTIAL_ALPHA = 0.5f;
    private static final long FADE_DURATION = 300;

    /**
     * Dims the view to half transparency from its current alpha.
     */
    public static Animator getPartialFadeOutAnimation(View view) {
        // Starting from the current alpha avoids a jump when the view is already partly faded. The
        // animator is returned unstarted, with a 300 ms duration.
        return ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), PARTIAL_ALPHA).setDuration(FADE_DURATION);
    }
}
