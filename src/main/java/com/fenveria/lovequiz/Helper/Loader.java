package com.fenveria.lovequiz.Helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.LayerConfig;

/**
 * Asks the server whether a layer (an overlay message, or a request to review the app) is due and
 * shows it in a CommonOverlayDialog. Each layer shown is reported back, so the server can stop
 * sending it.
 */
public class Loader {

    private Context context;
    private Activity activity;
    private ApiClient api = ApiClient.getInstance();

    /**
     * The context must be an Activity, or the cast throws.
     */
    public Loader(Context context) {
        this.context = context;
        this.activity = (Activity) context;
    }

    public void load() {
        api.sendAsync(ApiEndpoint.CHECK_FOR_OVERLAY, new ApiParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                final LayerConfig layer = LayerConfig.fromJson(response.getBody());
                if (layer.getLayerType() == LayerConfig.LayerType.OVERLAY
                        || layer.getLayerType() == LayerConfig.LayerType.APP_REVIEW) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLayer(layer);
                        }
                    });
                }
            }

            @Override
            public void onTimeout(Exception e) {
                Log.e("Loader", "Checking for a layer timed out", e);
            }

            @Override
            public void onError(Exception e) {
                Log.e("Loader", "Checking for a layer failed", e);
            }
        });
    }

    /**
     * The button opens the layer's link, or for a review request the app's store page. The
     * dialog is not shown once the activity is gone, and only a shown layer is reported.
     */
    private void showLayer(final LayerConfig layer) {
        if (activity.isDestroyed()) {
            return;
        }

        final CommonOverlayDialog dialog = new CommonOverlayDialog(context);
        if (layer.getHeaderType() != null) {
            dialog.setHeader(CommonOverlayDialog.OverlayHeader.valueOf(layer.getHeaderType().name()));
        }
        dialog.setTitle(layer.getTitle());
        dialog.setMessage(layer.getText());
        dialog.setButtonText(layer.getButtonText());
        dialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                String link = layer.getButtonLink();
                if (link == null && layer.getLayerType() == LayerConfig.LayerType.APP_REVIEW) {
                    link = "market://details?id=" + context.getPackageName();
                }
                if (link != null) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    } catch (ActivityNotFoundException e) {
                        Log.e("Loader", "No app opens " + link, e);
                    }
                }
            }
        });
        dialog.setCloseButtonText(context.getResources().getString(R.string.common_dialog_button_close));
        dialog.setCancelable(true);
        dialog.show();

        ApiParams params = new ApiParams();
        params.addParam("layer_id", layer.getLayerId());
        api.sendFireAndForget(ApiEndpoint.SET_OVERLAY_SHOWN, params);
    }
}
