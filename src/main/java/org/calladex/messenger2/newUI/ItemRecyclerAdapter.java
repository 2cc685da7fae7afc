/*
 * Adapter for a list of sections, each an Item whose type string picks the row kind. A "towns" row
 * gets a heading, a horizontal nested RecyclerView and an optional see-all label; a "groups" row
 * gets only a heading. One RecycledViewPool is shared by all nested lists so their item views can
 * be reused across rows. Both row kinds inflate the same trending_town_layout.
 */
package org.calladex.messenger2.newUI;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.newUI.modals.Item;

public class ItemRecyclerAdapter extends RecyclerView.Adapter {

    private List<Item> items;
    /**
     * Applied to every towns row alike, not per item.
     */
    private boolean iShowSeeAll;
    public static final int TYPE_TOWN = 1011;
    public static final int TYPE_GROUP = 1012;
    /**
     * Shared across nested RecyclerViews and created once per adapter.
     */
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    public ItemRecyclerAdapter(List<Item> items, boolean isShowSeeAll) {
        this.items = items;
        iShowSeeAll = isShowSeeAll;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only the two constants are accepted; view type 0, returned for any other item type, ends
        // in IllegalArgumentException.
        if (viewType == TYPE_TOWN) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_town_layout, parent, false);
            return new ItemViewHolder1(v);
        }
        else if (viewType == TYPE_GROUP) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.trending_town_layout, parent, false);
            return new ItemViewHolder2(v);
        }
        else throw new IllegalArgumentException("Not a valid view");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The dispatch must match getItemViewType, since the cast to ItemViewHolder1 or
        // ItemViewHolder2 relies on the holder created for that type.
        if (getItemViewType(position) == TYPE_TOWN) {
            ((ItemViewHolder1) holder).onBind(items.get(position), viewPool, iShowSeeAll);
        } else if (getItemViewType(position) == TYPE_GROUP) {
            ((ItemViewHolder2) holder).onBind(items.get(position), viewPool);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type strings are matched exactly and case-sensitively; a null type string would throw
        // here.
        if (items.get(position).getItemType().equals("towns")) {
            return TYPE_TOWN;
        }else if (items.get(position).getItemType().equals("groups")){
            return TYPE_GROUP;
        }

        return 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holder for towns rows; its views are looked up once in the constructor.
     */
    public static class ItemViewHolder1 extends RecyclerView.ViewHolder{
        private TextView mItemHeading;
        private RecyclerView mItemRv;
        private TextView mItemSeeAll;
        public ItemViewHolder1(View itemView) {
            super(itemView);
            mItemHeading = itemView.findViewById(R.id.item_heading);
            mItemRv = itemView.findViewById(R.id.item_rv);
            mItemSeeAll = itemView.findViewById(R.id.item_see_all);
        }

        /**
         * A new horizontal LinearLayoutManager is made on each bind, and the prefetch count equals
         * the number of towns, e.g. 5 towns prefetch 5 views when the row scrolls into view.
         */
        public void onBind(Item item, RecyclerView.RecycledViewPool viewPool, boolean isShowSeeAll) {
            mItemHeading.setText(item.getHeading());
            RecyclerView.LayoutManager layoutManager =  new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            ((LinearLayoutManager) layoutManager).setInitialPrefetchItemCount(item.getTowns().size());
            mItemRv.setLayoutManager(layoutManager);
            mItemRv.setRecycledViewPool(viewPool);
            // Visibility is set in both cases because a recycled holder may keep the previous
            // row's state.
            if (isShowSeeAll)
                mItemSeeAll.setVisibility(View.VISIBLE);
            else
                mItemSeeAll.setVisibility(View.GONE);
        }
    }

    public static class ItemViewHolder2 extends RecyclerView.ViewHolder{
        private TextView mItemHeading;
        private RecyclerView mItemRv;
        public ItemViewHolder2(View itemView) {
            super(itemView);
            mItemHeading = itemView.findViewById(R.id.item_heading);
            mItemRv = itemView.findViewById(R.id.item_rv);
        }

        public void onBind(Item item, RecyclerView.RecycledViewPool viewPool) {
            mItemHeading.setText(item.getHeading());
        }
    }
}
