/*
 * Runs a one-shot "fly" effect for a view on an overlay that covers the whole window.
 * createContainer adds the overlay to the decor view. startFlyAnimation then places the view on it
 * at a window position, shrinks, moves and fades it toward a second window position over 600 ms,
 * and detaches it after the last frame. Positions come from getLocationInWindow, so the overlay's
 * own offset is the only conversion needed. Every animation event is forwarded to the caller's
 * listener, and the end event arrives while the view is still attached.
 */
package anim;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * Flies a view across the window: from where it stands to a target (the lyric button), shrinking
 * and fading, in an overlay laid over the whole window.
 */
public class FlyAnimator {

    private static final long DURATION = 600L;

    /** Adds a transparent overlay over the window's content. It takes no touches. */
    public static FrameLayout createContainer(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        FrameLayout container = new FrameLayout(activity);
        // The overlay is added last, so it is drawn above every earlier child of the decor view,
        // and MATCH_PARENT makes it span the window.
        decorView.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return container;
    }

    /**
     * Puts view in the container at start (window coordinates, as getLocationInWindow gives) and
     * moves it to end. The view is removed when the flight ends, then listener is told.
     */
    public static void startFlyAnimation(Activity activity, final FrameLayout container, final View view, int[] start,
            int[] end, final Animation.AnimationListener listener) {
        // The overlay may not sit at the window's origin (e.g. under a status bar).
        int[] origin = new int[2];
        container.getLocationInWindow(origin);
        ViewGroup.LayoutParams source = view.getLayoutParams();
        // Only width and height carry over, rebuilt as FrameLayout params, so the margins set
        // below decide the place; a view without params wraps its content. The view must have no
        // parent yet, or addView throws.
        FrameLayout.LayoutParams params = source != null ? new FrameLayout.LayoutParams(source.width, source.height)
                : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Window coordinates become overlay coordinates: start (300, 500) with the overlay at (0,
        // 72) puts the view at margins 300 and 428.
        params.leftMargin = start[0] - origin[0];
        params.topMargin = start[1] - origin[1];
        container.addView(view, params);

        // Applied in the order added: shrink about the top left corner, then move it to the end.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(1f, 0.1f, 1f, 0.1f));
        // The move is the window-coordinate difference: start (300, 500) to end (900, 100) gives
        // dx 600 and dy -400 px.
        set.addAnimation(new TranslateAnimation(0, end[0] - start[0], 0, end[1] - start[1]));
        set.addAnimation(new AlphaAnimation(1f, 0.2f));
        set.setDuration(DURATION);
        // The set shares its interpolator, so this one curve drives scale, move and fade together:
        // slow at first, fastest at the end.
        set.setInterpolator(new AccelerateInterpolator());
        // Each event goes to listener without a check, so listener must not be null.
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing a view while its parent draws it is not allowed, so it goes after this frame.
                container.post(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(view);
                    }
                });
                // This runs at once, before the posted removal, so the listener still finds the
                // view in the container.
                listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                listener.onAnimationRepeat(animation);
            }
        });
        // The animation only changes how the view is drawn, not where it is laid out, so without
        // the removal it would reappear at start when the flight ends.
        view.startAnimation(set);
    }
}
