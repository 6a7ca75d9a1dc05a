/*
 * Recycler adapter that lists ProfileItem names, each row with a remove button. The constructor
 * registers ProfileItem as the only item type and sets the adapter as its own item callback, so
 * the base adapter calls the same-item and same-content checks here. inflateItemView builds a
 * ProfileEditSimpleItemViewHolder, and bindItemView hands it to bindItem, which sets the name and
 * wires the remove click.
 */
package com.fenveria.lovequiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseRecyclerAdapter;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.Recycler.ItemType;
import com.fenveria.lovequiz.model.Question.ProfileItem;
import com.fenveria.lovequiz.model.Question.ProfileItem.ItemAction;
import com.fenveria.lovequiz.viewholders.ProfileEditSimpleItemViewHolder;

import java.util.ArrayList;

public class SimpleItemAdapter extends BaseRecyclerAdapter implements BaseRecyclerAdapter.ItemCallback {

    public SimpleItemAdapter(Context context) {
        super(context);

        registerItemType(ItemType.create(ProfileItem.class));
        setItemCallback(this);
    }

    @Override
    public boolean areItemsTheSame(Object firstItem, Object secondItem) {
        // Any two ProfileItem objects count as the same item whatever their data; a pair with any
        // other type never does.
        if (firstItem instanceof ProfileItem && secondItem instanceof ProfileItem) {
            return true;
        }
        return false;
    }

    @Override
    public boolean areContentsTheSame(Object firstItem, Object secondItem) {

        boolean result = false;

        if (firstItem instanceof ProfileItem && secondItem instanceof ProfileItem) {
            ProfileItem a = (ProfileItem)firstItem;
            ProfileItem b = (ProfileItem)secondItem;

            // Contents match on equal names, or else on getId() compared with ==. For example,
            // "Paris"/3 and "Rome"/3 match, while "Paris"/3 and "Rome"/4 do not.
            if (a.getName().equals(b.getName())) {
                return true;
            } else {
                if (a.getId() == b.getId()) {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public void onChangesApplied(boolean moved) {
        // do nothing
    }

    @Override
    public void bindItemView(BaseViewHolder holder, int position, ItemType itemType) {

        if (itemType != null) {
            if (itemType.matchesClass(ProfileItem.class)) {
                bindItem(holder);
            }
        }
    }

    @Override
    public BaseViewHolder inflateItemView(LayoutInflater inflater, ViewGroup parent, int itemType) {
        BaseViewHolder viewHolder = null;

        // Any type other than ProfileItem gets a null holder.
        if (hasItemOfType(itemType, ProfileItem.class)) {

            View itemView = inflater.inflate(R.layout.profile_self_edit_cell_simple_array_item, parent, false);
            viewHolder =  new ProfileEditSimpleItemViewHolder(itemView);
        }

        return viewHolder;
    }

    private void bindItem(RecyclerView.ViewHolder holder) {

        if (holder instanceof ProfileEditSimpleItemViewHolder) {

            final ProfileEditSimpleItemViewHolder itemHolder = (ProfileEditSimpleItemViewHolder)holder;

            // The position comes from the holder itself, because bindItem is not passed the bind
            // position.
            Object o = getItem(itemHolder.getAdapterPosition());

            if (o != null && o instanceof ProfileItem) {

                ProfileItem profileItem = (ProfileItem)o;
                itemHolder.setText(profileItem.getName());

                itemHolder.setRemoveClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The position is read again at click time because rows may have shifted
                        // since the bind.
                        Object o = getItem(itemHolder.getAdapterPosition());

                        if (o instanceof ProfileItem) {
                            ProfileItem item = (ProfileItem) o;
                            // The item is marked REMOVE before it leaves the adapter, so any
                            // holder of that same object can see it was removed.
                            item.setAction(ItemAction.REMOVE);
                            removeItem(itemHolder.getAdapterPosition());
                        }
                    }
                });
            }

        }
    }

    public ArrayList<ProfileItem> getProfileItems() {
        return getItemsOfClass(ProfileItem.class);
    }

    /**
     * Leaves exactly one item in the adapter: all earlier items are cleared first.
     */
    public void replaceItems(Object item) {
        clearItems();
        addItem(item);
    }

    public void addItem(Object item, boolean unique) {
        addItemMaybeUnique(item, unique);
    }
}
