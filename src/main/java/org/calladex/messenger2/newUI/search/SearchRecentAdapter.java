/*
 * RecyclerView adapter that lists recent searches. Each row shows a Search's text. Tapping the
 * row's card passes that Search to the listener given at construction. The adapter keeps the
 * caller's list reference directly, and setSearchList swaps in a new list and redraws every row.
 */
package org.calladex.messenger2.newUI.search;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Search;
import org.calladex.messenger2.newUI.listeners.SearchItemClickListener2;

public class SearchRecentAdapter extends RecyclerView.Adapter<SearchRecentAdapter.RecentSearchViewHolder> {

    private List<Search> item;
    private SearchItemClickListener2 listener;


    public SearchRecentAdapter(List<Search> searchList, SearchItemClickListener2 onInteractionListener) {
        item = searchList;
        listener = onInteractionListener;
    }

    public static class RecentSearchViewHolder extends RecyclerView.ViewHolder {

        private TextView mTxt;
        private ConstraintLayout baseCard;

        public RecentSearchViewHolder(@NonNull View itemView) {
            super(itemView);
            mTxt = itemView.findViewById(R.id.recent_search_item_txt);
            baseCard = itemView.findViewById(R.id.search_base_card);
        }

        /**
         * A recycled holder gets a fresh click listener on every bind, so a tap always reports the
         * Search currently shown in that row.
         */
        public void onBind(Search searchObj, SearchItemClickListener2 listener) {
            mTxt.setText(searchObj.getSearchString());
            baseCard.setOnClickListener(v -> {
                listener.onSearchItemClick(searchObj);
            });
        }
    }

    @NonNull
    @Override
    public RecentSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_search_single_layout, parent, false);
        return new RecentSearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecentSearchViewHolder holder, int position) {
        // The position indexes straight into the held list, so that list must not change size
        // without the adapter being notified.
        holder.onBind(item.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return item.size();
    }

    public void setSearchList(List<Search> searchList) {
        this.item = searchList;
        // Redraws every row because no difference between the old and new lists is computed.
        notifyDataSetChanged();
    }

}
