/*
 * Builds the rings once in init and puts them behind the children. One AnimatorSet scales each
 * ring up and fades it out over DURATION ms, with start times staggered so a new ring leaves the
 * centre every DURATION / RIPPLE_COUNT ms. The start and stop methods pair the set with the rings'
 * visibility and keep an animating flag, so a repeated call does nothing.
 */
package com.raltazo.acebell.touchView;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout that draws circles growing from its centre and fading out, one after another, while
 * the animation runs. Children are laid out as in a RelativeLayout on top of the circles.
 */
public class RippleBackground extends RelativeLayout {
    /**
     * Also sets the stagger: 3000 / 4 = 750 ms between rings.
     */
    private static final int RIPPLE_COUNT = 4;
    private static final int DURATION = 3000;
    /**
     * The final size factor: a 64 dp ring grows to 256 dp as it fades away.
     */
    private static final float SCALE = 4.0f;

    private final List<View> ripples = new ArrayList<>();
    private AnimatorSet animatorSet;
    private boolean animating;
    /**
     * All rings share this one paint, so changing its colour changes every ring.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RippleBackground(Context context) {
        super(context);
        init(context);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        paint.setStyle(Paint.Style.FILL);
        // An ARGB value whose top byte, 0x55 (85 of 255), makes the fill partly see-through before
        // the alpha animation fades it further.
        paint.setColor(0x552fc8f2);
        float density = context.getResources().getDisplayMetrics().density;
        // 64 dp in pixels, e.g. density 2.0 gives 128 px.
        int size = (int) (64 * density);
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            View ripple = new View(context) {
                @Override
                protected void onDraw(Canvas canvas) {
                    // The radius is half the shorter side, and the circle is centred at (r, r) in
                    // the view's own coordinates. Growth comes from the view's scale properties,
                    // not from r.
                    float r = Math.min(getWidth(), getHeight()) / 2f;
                    canvas.drawCircle(r, r, r, paint);
                }
            };
            LayoutParams lp = new LayoutParams(size, size);
            lp.addRule(CENTER_IN_PARENT, TRUE);
            ripple.setVisibility(INVISIBLE);
            // Index 0 puts each ring first among the children, so it is drawn beneath everything
            // added later, including the XML children the inflater adds after the constructor.
            addView(ripple, 0, lp);
            ripples.add(ripple);
            // i * 3000 / 4 gives delays of 0, 750, 1500 and 2250 ms. i is cast to long before the
            // multiply.
            long delay = (long) i * DURATION / RIPPLE_COUNT;
            // scaleX and scaleY share the same range and delay, so the ring stays round.
            animators.add(repeating(ObjectAnimator.ofFloat(ripple, "scaleX", 1.0f, SCALE), delay));
            animators.add(repeating(ObjectAnimator.ofFloat(ripple, "scaleY", 1.0f, SCALE), delay));
            animators.add(repeating(ObjectAnimator.ofFloat(ripple, "alpha", 1.0f, 0f), delay));
        }
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
    }

    private static ObjectAnimator repeating(ObjectAnimator animator, long delay) {
        // The start delay applies only to the first run; each repeat restarts at once, so the
        // offsets between rings hold on every cycle.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(delay);
        animator.setDuration(DURATION);
        return animator;
    }

    public void startRippleAnimation() {
        if (animating) {
            return;
        }
        // The rings were created invisible, so they must be shown before the set runs.
        for (View ripple : ripples) {
            ripple.setVisibility(VISIBLE);
        }
        animatorSet.start();
        animating = true;
    }

    public void stopRippleAnimation() {
        if (!animating) {
            return;
        }
        // The rings are hidden after the set ends, so no ring stays frozen on screen.
        animatorSet.end();
        for (View ripple : ripples) {
            ripple.setVisibility(INVISIBLE);
        }
        animating = false;
    }

    public boolean isRippleAnimationRunning() {
        return animating;
    }
}
