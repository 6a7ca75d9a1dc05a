/*
 * Shows a centred toast built from the custom_toast layout, with a background chosen by a numeric
 * style and a text message. Builder collects the values, and the private constructor builds the
 * Toast on the UI thread. show() later posts the display to the same thread. When both are called
 * from one background thread, the two runnables queue in order, so the toast exists before it is
 * shown. The context passed in must be an Activity, or the cast in the constructor fails.
 */
package com.fenveria.lovequiz.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenveria.lovequiz.R;

public class CustomToast {

    /**
     * Unset fields keep Java defaults: duration 0 becomes 500 in the constructor, and style 0
     * falls to the error background.
     */
    public static class Builder {
        private int duration;
        private int style;
        private String message;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public CustomToast build() {
            return new CustomToast(context, message, duration, style);
        }

    }

    private Toast toast;
    private Activity activity;
    private Context context;
    private LayoutInflater inflater;
    private int duration;
    private String message;
    private int style;

    private CustomToast(Context context, String message, int duration, int style) {
        this.context = context;
        // The cast makes runOnUiThread and getLayoutInflater available. A non-Activity context
        // throws ClassCastException here.
        this.activity = (Activity) context;
        this.inflater = this.activity.getLayoutInflater();
        // A non-positive duration is replaced by 500; for example, 0 or -1 both become 500.
        this.duration = duration > 0 ? duration : 500;
        this.style = style;
        this.message = message;
        // The toast and its view are created on the UI thread, whatever thread built this object.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast = new Toast(context);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(CustomToast.this.duration);
                toast.setView(createView(style, message));
            }
        });
    }

    public void show() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast.show();
            }
        });
    }

    private View createView(int style, String message) {
        // Inflated without a parent, because the view is handed to the Toast rather than added to
        // a layout.
        View view = inflater.inflate(R.layout.custom_toast, null);
        LinearLayout background = (LinearLayout)view.findViewById(R.id.custom_toast_background);
        // Style 1 selects info and 2 selects warning. Style 3 and every other value select the
        // error drawable.
        switch (style) {
            case 1:
                background.setBackground(context.getResources().getDrawable(R.drawable.custom_toast_info));
                break;
            case 2:
                background.setBackground(context.getResources().getDrawable(R.drawable.custom_toast_warning));
                break;
            case 3:
                background.setBackground(context.getResources().getDrawable(R.drawable.custom_toast_error));
                break;
            default:
                background.setBackground(context.getResources().getDrawable(R.drawable.custom_toast_error));
                break;
        }

        TextView messageTextview = (TextView)view.findViewById(R.id.custom_toast_message);
        messageTextview.setText(message);
        return view;
    }
}
