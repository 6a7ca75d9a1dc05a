/*
 * Builds a modal overlay from the dialog_common_overlay layout, with a header image, an optional
 * title, a message, a main button and a close button. The constructor inflates the view, sets both
 * buttons to dismiss, and wraps the view in a non-cancelable AlertDialog. Callers then set the
 * texts, header and listeners before calling show(). The context must be an Activity, because
 * show() checks that this activity still exists before displaying anything.
 */
package com.fenveria.lovequiz.Helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenveria.lovequiz.R;

public class CommonOverlayDialog
{
    private Context context;
    private Activity activity;
    private View view;
    private TextView titleView;
    private TextView messageView;
    private Button button;
    private Button closeButton;
    private AlertDialog dialog;
    private ImageView headerImage;

    public enum OverlayHeader
    {
        UNDEFINED(null),
        NONE("empty"),
        MESSAGES("messages"),
        PREMIUM("premium"),
        QA_GAME("qagame"),
        PHOTO_FLIRT("fotoflirt");

        OverlayHeader(String type)
        {

        }
    }

    public CommonOverlayDialog(Context context)
    {
        this.context = context;
        // This cast throws ClassCastException when given a context that is not an Activity, such
        // as the application context.
        this.activity = (Activity) context;

        this.view = LayoutInflater.from(this.context).inflate(R.layout.dialog_common_overlay, null);
        this.titleView = view.findViewById(R.id.dialog_common_overlay_title);
        this.messageView = view.findViewById(R.id.dialog_common_overlay_message);
        this.button = view.findViewById(R.id.dialog_common_overlay_button);
        this.closeButton = view.findViewById(R.id.dialog_common_overlay_button_close);
        this.headerImage = view.findViewById(R.id.dialog_common_overlay_header_image);

        // By default this button closes the dialog. setButtonClickListener replaces this listener,
        // so a custom listener must call dismiss() itself if the dialog should close.
        this.button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        this.closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        // Not cancelable, so back and outside touches do nothing. Only the buttons, dismiss(), or
        // setCancelable change that.
        this.dialog = new AlertDialog.Builder(this.context).setView(view).setCancelable(false).create();
        // The animation style is set once on the window and applies to every later show and
        // dismiss.
        this.dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
    }

    public void setButtonClickListener(View.OnClickListener listener)
    {
        this.button.setOnClickListener(listener);
    }

    public void setButtonText(String text)
    {
        this.button.setText(text);
    }

    public void setMessage(String message)
    {
        this.messageView.setText(message);
    }

    public void setTitle(String title)
    {
        // Null hides the title with GONE, so it takes no space, and clears any old text. Any
        // non-null string, even an empty one, makes the title visible again.
        if (title == null)
        {
            this.titleView.setVisibility(View.GONE);
            this.titleView.setText("");
            return;
        }

        this.titleView.setText(title);
        this.titleView.setVisibility(View.VISIBLE);
    }

    public void setHeader(OverlayHeader type)
    {
        // Replaces the header image on each call. A null drawable, as returned for UNDEFINED and
        // NONE, leaves the image view empty.
        this.headerImage.setImageDrawable(headerDrawable(type));
    }

    public void dismiss()
    {
        // Guarded so that dismissing a dialog that is not showing, for example a second time, does
        // nothing.
        if (this.dialog.isShowing())
        {
            this.dialog.dismiss();
        }
    }

    public boolean isShowing()
    {
        return this.dialog.isShowing();
    }

    public void setCloseButtonText(String text)
    {
        // Has an effect only while the close button is GONE: it then becomes visible with the
        // text. If the button is already visible, the call changes nothing, so its text cannot be
        // replaced this way.
        if(this.closeButton.getVisibility() == View.GONE)
        {
            this.closeButton.setVisibility(View.VISIBLE);
            this.closeButton.setText(text);
        }
    }

    /**
     * Gets the drawable for header type
     * @param parameter The type of the header in the overlay dialog
     * @return The drawable if declared otherwise null
     */
    private Drawable headerDrawable(OverlayHeader parameter)
    {
        // Switching on a null parameter throws NullPointerException, so callers must pass a
        // constant. UNDEFINED and NONE match no case and reach the null return.
        switch (parameter)
        {
            case MESSAGES:
            {
                return this.context.getResources().getDrawable(R.mipmap.alert_overlay_header_messages);
            }

            case PREMIUM:
            {
                return this.context.getResources().getDrawable(R.mipmap.alert_overlay_header_premium);
            }

            case QA_GAME:
            {
                return this.context.getResources().getDrawable(R.mipmap.alert_overlay_header_qa_game);
            }

            case PHOTO_FLIRT:
            {
                return this.context.getResources().getDrawable(R.mipmap.alert_overlay_header_photo_flirt);
            }
        }

        return null;
    }

    public void show()
    {
        // Nothing is shown for a missing or destroyed activity. Repeated calls while the dialog is
        // already visible are ignored.
        if (this.activity == null || this.activity.isDestroyed())
        {
            return;
        }

        if(!this.dialog.isShowing())
        {
            this.dialog.show();
        }
    }

    public void setCancelable(boolean value)
    {
        // Reverses the builder's non-cancelable setting when passed true.
        this.dialog.setCancelable(value);
    }

    /**
     * Exposes the main button so callers can change it beyond its text and listener.
     */
    public Button getButton()
    {
        return this.button;
    }


}
