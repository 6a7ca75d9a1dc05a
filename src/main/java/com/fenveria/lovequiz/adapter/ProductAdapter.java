/*
 * Lists purchasable products in a RecyclerView; each row shows a German duration title and the
 * formatted price, plus a per-day price for subscriptions. setProducts copies the given list and
 * posts a full refresh to the UI thread. A row click goes to the listener from setListener, which
 * is read at click time, so it can be set or changed after binding.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.model.PurchaseProduct;
import com.fenveria.lovequiz.viewholders.AppProductViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ProductClickListener {
        void onProductClick(PurchaseProduct product);
    }

    private Activity activity;

    private ArrayList<PurchaseProduct> products = new ArrayList<>();
    private ProductClickListener listener;

    public ProductAdapter(Context context) {
        // The context must be an Activity, or the cast throws; it is used only to post refreshes
        // to the UI thread.
        this.activity = (Activity)context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new AppProductViewHolder(inflater.inflate(R.layout.list_item_app_product, parent, false));
    }

    @Override
    public int getItemCount() {
        return this.products.size();
    }

    public void setListener(ProductClickListener listener) {
        this.listener = listener;
    }

    /**
     * The products are copied and replace any shown before.
     */
    public void setProducts(final ArrayList<PurchaseProduct> products) {
        this.products.clear();
        this.products.addAll(products);

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's current adapter position is read instead of the position argument.
        final PurchaseProduct product = this.products.get(holder.getAdapterPosition());

        final AppProductViewHolder productHolder = (AppProductViewHolder)holder;
        // A duration that formatDuration does not handle gives an empty string, so the title is
        // just " für".
        productHolder.setTitle(String.format(Locale.getDefault(), "%s f\u00fcr", formatDuration(product)));

        if (product.isSubscription()) {
            productHolder.setAdditionalInfo(String.format("nur %s pro Tag", formatPrice(product)));
        } else {
            productHolder.clearAdditionalInfo();

        }

        productHolder.setPrice(product.getFormattedPrice());
        productHolder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ProductAdapter.this.listener != null) {
                    ProductAdapter.this.listener.onProductClick(product);
                }
            }
        });
    }

    private String formatPrice(PurchaseProduct product) {

        // Monthly terms count 30 days per month; for example, a 3-month product divides its price
        // by 90 before it is formatted as euros in the German locale.
        if (product.getTtlType() == PurchaseProduct.TtlType.MONTH) {
            return DecimalFormat.getCurrencyInstance(Locale.GERMANY)
                    .format(product.getPrice() / (product.getTtl() * 30));
        } else {
            return DecimalFormat.getCurrencyInstance(Locale.GERMANY)
                    .format(product.getPrice() / product.getTtl());
        }

    }

    private String formatDuration(PurchaseProduct product) {
        int ttl = product.getTtl();
        PurchaseProduct.TtlType ttlType = product.getTtlType();

        // For day terms, 1 gives "1 Tag" and 7 gives "1 Woche"; above 7 only whole weeks are
        // shown, so 20 days reads "2 Wochen".
        if (ttlType == PurchaseProduct.TtlType.DAY) {
            if (ttl == 1) {
                return "1 Tag";
            } else if (ttl == 7) {
                return "1 Woche";
            } else if (ttl > 7) {
                return String.format(Locale.getDefault(), "%d Wochen", ttl / 7);
            }
        }

        if (ttlType == PurchaseProduct.TtlType.MONTH) {
            if (ttl == 1) {
                return "1 Monat";
            }

            return String.format(Locale.getDefault(), "%d Monate", ttl);
        }

        // Reached for day terms of 2 to 6 or below 1, and for any other ttl type.
        return "";
    }
}
