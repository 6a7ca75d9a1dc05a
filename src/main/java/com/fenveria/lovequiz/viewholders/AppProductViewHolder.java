/*
 * Holds one product row of a RecyclerView list: title, price and an optional extra-info line, plus
 * a click listener on the whole row. The info line is set to GONE when cleared and to VISIBLE when
 * set, so a recycled row never carries over the previous product's text.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class AppProductViewHolder extends RecyclerView.ViewHolder {

	private View itemView;

	private TextView titleView;
	private TextView priceView;
	private TextView additionalInfoView;

	public AppProductViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;

		this.titleView = (TextView) itemView.findViewById(R.id.app_product_item_title);
		this.priceView = (TextView) itemView.findViewById(R.id.app_product_item_price);
		this.additionalInfoView = (TextView) itemView.findViewById(R.id.app_product_item_additional_info);
	}

	public void clearAdditionalInfo() {
		this.additionalInfoView.setText(null);

		if (this.additionalInfoView.getVisibility() == View.VISIBLE) {
			this.additionalInfoView.setVisibility(View.GONE);
		}
	}

	/**
	 * Any string, even an empty one, makes the line visible; only clearAdditionalInfo hides it
	 * again.
	 */
	public void setAdditionalInfo(String info) {
		this.additionalInfoView.setText(info);

		if (this.additionalInfoView.getVisibility() == View.GONE) {
			this.additionalInfoView.setVisibility(View.VISIBLE);
		}
	}

	public void setPrice(String price) {
		this.priceView.setText(price);
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.itemView.setOnClickListener(clickListener);
	}
}
