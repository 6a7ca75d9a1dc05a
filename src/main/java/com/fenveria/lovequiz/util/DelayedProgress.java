/*
 * Shows a progress bar, and an optional overlay view, only after a delay, so short operations
 * finish before anything appears. show() schedules a TimerTask on a background timer thread. The
 * task hops to the UI thread to make the views visible and fade them in. hide() cancels any
 * pending show, waits 250 ms, then fades the visible views out; fadeListener sets them to GONE
 * when the fade ends. The overlay is shared state set only by hideOverlay, so it joins later show
 * and hide calls only after that method has run once.
 */
package com.fenveria.lovequiz.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedProgress {

    private Activity activity;

    private ProgressBar progressBar;
    private View overlay;
    private Timer timer;
    private AlphaAnimation fadeIn;
    private AlphaAnimation fadeOut;
    /**
     * Any non-positive value, including this initial -1, means the 500 ms default.
     */
    private long delayMs = -1;

    public DelayedProgress(Context context, ProgressBar progressBar) {
        this.activity = (Activity) context;
        this.progressBar = progressBar;
        this.timer = new Timer();

        fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(100);
        // Keeps the final alpha after the animation ends, so the views stay opaque after fading in
        // and transparent after fading out.
        fadeIn.setFillAfter(true);

        fadeOut = new AlphaAnimation(1, 0);

        fadeOut.setDuration(150);
        fadeOut.setFillAfter(true);
        // The listener is attached only to the fade-out, so the views are set to GONE only at the
        // end of a hide.
        fadeOut.setAnimationListener(fadeListener);
    }

    public void setDelay(long delay) {
        this.delayMs = delay;
    }

    public void show() {
        // A cancelled Timer cannot schedule again, so a fresh one is created. Cancelling first
        // drops a pending show, so repeated calls restart the delay. For example, with
        // setDelay(1200) the bar appears 1200 ms after the last call.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new ShowProgressTask(), delayMs > 0 ? delayMs : 500);
    }

    public void hide() {
        // Cancelling here stops a show that has not fired yet, so a hide within the delay means
        // the bar never appears.
        timer.cancel();
        if (progressBar != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created inside the UI runnable, so it posts to the main
                    // looper. The 250 ms wait runs before the fade-out starts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null) {
                                // Only a visible bar is faded; otherwise no fade-out runs and the
                                // listener never fires.
                                if(progressBar.getVisibility() == View.VISIBLE) {
                                    progressBar.startAnimation(fadeOut);
                                }
                            }
                        }
                    }, 250);

                    if (overlay != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (overlay != null) {
                                    if(overlay.getVisibility() == View.VISIBLE) {
                                        overlay.startAnimation(fadeOut);
                                    }
                                }
                            }
                        }, 250);
                    }
                }
            });
        }
    }

    /**
     * Remembers the overlay for later show and hide calls, and hides it at once by turning VISIBLE
     * or INVISIBLE into GONE.
     */
    public void hideOverlay(final View overlay) {
        this.overlay = overlay;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (overlay.getVisibility() == View.VISIBLE || overlay.getVisibility() == View.INVISIBLE) {
                    overlay.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs on the timer thread, so all view changes are posted to the UI thread.
     */
    private class ShowProgressTask extends TimerTask {
        @Override
        public void run() {
            if (progressBar != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar.getVisibility() == View.GONE || progressBar.getVisibility() == View.INVISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }

                        if (overlay != null) {
                            if (overlay.getVisibility() == View.GONE || overlay.getVisibility() == View.INVISIBLE) {
                                overlay.setVisibility(View.VISIBLE);
                            }
                            // The same fadeIn instance animates both the overlay and the bar.
                            overlay.startAnimation(fadeIn);
                        }

                        progressBar.startAnimation(fadeIn);
                    }
                });
            }
        }
    }

    private Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Ends the hide by setting whichever of the bar and overlay is still VISIBLE to GONE,
            // so they no longer take up layout space.
            if (progressBar != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (overlay != null) {
                            if (overlay.getVisibility() == View.VISIBLE) {
                                overlay.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }
    };
}
