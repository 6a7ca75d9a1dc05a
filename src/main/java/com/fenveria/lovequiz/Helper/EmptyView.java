/*
 * Controls a placeholder block, made of a container with an image, title, description and button,
 * found by fixed ids either in an activity or under a given parent view. Setters fill its content
 * from strings, drawables or resource ids. show(), hide() and setVisible() all go through
 * animateVisibility, which moves to the UI thread when called from another thread. Showing fades
 * the container in and slides the children into place one after another. Hiding sets the container
 * GONE and runs a container animation with this object as its listener.
 */
package com.fenveria.lovequiz.Helper;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Interpolators;

public class EmptyView implements Animator.AnimatorListener
{
    private static final String TAG = EmptyView.class.getSimpleName();
    private Context context;
    private final Interpolator interpolator = Interpolators.getInterpolator();
    private Activity activity;
    private LinearLayout container;
    private Button button;
    private ImageView image;
    private TextView title;
    private TextView description;

    public EmptyView(Context context)
    {
        this.context = context;
        this.activity = (Activity) context;
        // Views are looked up in the activity's whole hierarchy, so the activity's layout must
        // contain the empty_view ids. Any view not found stays null, and a later setter on it
        // throws NullPointerException.
        this.container = activity.findViewById(R.id.empty_view_container);
        this.image = activity.findViewById(R.id.empty_view_image);
        this.title = activity.findViewById(R.id.empty_view_title);
        this.description = activity.findViewById(R.id.empty_view_description);
        this.button = activity.findViewById(R.id.empty_view_button);

        // Problems are only logged, never thrown: a missing container, or a parent that is not a
        // RelativeLayout, still yields a usable object.
        if (this.container == null)
        {
            Log.e(TAG, "Container not found!");
        }
        else if (!(this.container.getParent() instanceof RelativeLayout))
        {
            Log.e(TAG, "Parent container must be a relative layout!");
        }
    }

    public EmptyView(Context context, View parentView)
    {
        this.context = context;

        // Resource lookups then fall back to the application context, but activity below is still
        // cast from the argument and stays null. Calls made from a background thread therefore
        // need a real Activity passed in.
        if (this.context == null)
        {
            this.context = LoveQuiz.getContext();
        }

        this.activity = (Activity) context;
        // Views are searched only under parentView, so several empty views can live in one
        // activity, each under its own parent.
        this.container = parentView.findViewById(R.id.empty_view_container);
        this.image = parentView.findViewById(R.id.empty_view_image);
        this.title = parentView.findViewById(R.id.empty_view_title);
        this.description = parentView.findViewById(R.id.empty_view_description);
        this.button = parentView.findViewById(R.id.empty_view_button);

        if (this.container == null)
        {
            Log.e(TAG, "Container not found!");
        }
        else if (!(this.container.getParent() instanceof RelativeLayout))
        {
            Log.e(TAG, "Parent container must be a relative layout!");
        }
    }

    /**
     * Static so click handlers can compare a view id with the button's id without holding an
     * instance.
     */
    public static int getButtonId()
    {
        return R.id.empty_view_button;
    }

    public void setImage(Drawable drawable)
    {
        // Null hides the image. A non-null drawable does not set the image visible again, so after
        // a null call it stays hidden unless made visible elsewhere.
        if (drawable == null)
        {
            this.image.setVisibility(View.GONE);
        }

        this.image.setImageDrawable(drawable);
    }

    public void setDescription(String text)
    {
        this.description.setText(text);
    }

    public void setImageResource(int id)
    {
        this.image.setImageDrawable(context.getResources().getDrawable(id));
    }

    public void setBackgroundResource(int id)
    {
        // Sets the background of the image view, not of the container.
        this.image.setBackground(context.getResources().getDrawable(id));
    }

    public void setTitleResource(int id)
    {
        this.title.setText(context.getResources().getString(id));
    }

    private static boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void setDescriptionResource(int id)
    {
        this.description.setText(context.getResources().getString(id));
    }

    public void setTitle(String title)
    {
        this.title.setText(title);
    }

    /**
     * Null hides the button with GONE, and any text shows it again.
     */
    public void setButtonText(String text)
    {
        if (text == null)
        {
            this.button.setVisibility(View.GONE);
            return;
        }

        this.button.setText(text);
        this.button.setVisibility(View.VISIBLE);
    }

    public void show()
    {
        animateVisibility(true);
    }

    private void animateVisibility(final boolean show)
    {
        // View changes must run on the UI thread. From any other thread the same steps are posted
        // through runOnUiThread and this method returns at once, so the animation starts later.
        if (!isMainThread())
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    container.setVisibility((show) ? View.VISIBLE : View.GONE);

                    if (show)
                    {
                        container.animate().alpha(1).setDuration(250).setInterpolator(interpolator).start();
                        image.animate().translationY(0).alpha(1).setDuration(250).setStartDelay(100).setInterpolator(interpolator).start();
                        title.animate().translationY(0).alpha(1).setDuration(250).setStartDelay(200).setInterpolator(interpolator).start();
                        description.animate().translationY(0).alpha(1).setDuration(250).setStartDelay(200).setInterpolator(interpolator).start();
                        button.animate().translationY(0).alpha(1).setDuration(250).setStartDelay(250).setInterpolator(interpolator).start();
                    }
                    else
                    {
                        ViewPropertyAnimator animator = container.animate();
                        animator.setListener(EmptyView.this);
                        animator.setDuration(350);
                        animator.setInterpolator(interpolator);
                        animator.start();
                    }
                }
            });

            return;
        }

        this.container.setVisibility((show) ? View.VISIBLE : View.GONE);

        if (show)
        {
            // Start delays stagger the entrance: container at 0 ms, image at 100, title and
            // description at 200, button at 250. Each runs 250 ms, so all finish by 500 ms.
            this.container.animate().alpha(1).setDuration(250).setInterpolator(interpolator).start();
            this.image.animate().translationY(0).alpha(1).setDuration(250).setStartDelay(100).setInterpolator(interpolator).start();
            this.title.animate().translationY(0).alpha(1).setDuration(250).setStartDelay(200).setInterpolator(interpolator).start();
            this.description.animate().translationY(0).alpha(1).setDuration(250).setStartDelay(200).setInterpolator(interpolator).start();
            this.button.animate().translationY(0).alpha(1).setDuration(250).setStartDelay(250).setInterpolator(interpolator).start();
        }
        else
        {
            ViewPropertyAnimator animator = this.container.animate();
            // Registers this object as the listener, but its callbacks below are empty, so nothing
            // runs when this 350 ms animation ends or is cancelled.
            animator.setListener(this);
            animator.setDuration(350);
            animator.setInterpolator(interpolator);
            animator.start();
        }
    }

    public void setButtonTextResource(int id)
    {
        // Quietly does nothing without a context, unlike the other resource setters.
        if (context == null)
        {
            return;
        }

        this.button.setText(context.getResources().getString(id));
    }

    public void setButtonClickListener(View.OnClickListener listener)
    {
        this.button.setOnClickListener(listener);
    }

    public void setVisible(boolean visible)
    {
        // Takes the same path as show() or hide(), chosen by the flag.
        animateVisibility(visible);
    }

    public void hide()
    {
        animateVisibility(false);
    }

    /**
     * All four listener callbacks are empty bodies required by Animator.AnimatorListener.
     */
    @Override
    public void onAnimationStart(Animator animation)
    {

    }

    @Override
    public void onAnimationEnd(Animator animation)
    {

    }

    @Override
    public void onAnimationCancel(Animator animation)
    {

    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {

    }
}
