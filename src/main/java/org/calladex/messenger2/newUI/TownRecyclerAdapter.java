/*
 * Binds a list of communities to town cards in a RecyclerView. Each card shows the community's
 * name, member count and cover image, loaded with Glide. A map from community id to the user's
 * UserCommunity decides whether the owner star shows. A card click goes to the first non-null of
 * three listeners, checked in the order OnPostClickListener2, OnPostClickListener3,
 * SearchItemClickListener.
 */
package org.calladex.messenger2.newUI;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.ui.OnPostClickListener2;
import org.calladex.messenger2.ui.OnPostClickListener3;
import org.calladex.messenger2.ui.SearchItemClickListener;

public class TownRecyclerAdapter extends RecyclerView.Adapter<TownRecyclerAdapter.TownViewHolder> {
    private List<Community> communities;
    /**
     * Keyed by community id. It may be null, in which case binding only logs and leaves the star's
     * visibility as it was.
     */
    private HashMap<String, UserCommunity> userCommunityHashMap;
    private OnPostClickListener2 listener;
    private OnPostClickListener3 listener2;
    private SearchItemClickListener searchItemClickListener;

    public TownRecyclerAdapter(List<Community> communities, HashMap<String, UserCommunity> userCommunityHashMap, OnPostClickListener2 listener, OnPostClickListener3 listener2, SearchItemClickListener searchItemClickListener) {
        this.searchItemClickListener = searchItemClickListener;
        this.communities = communities;
        this.listener = listener;
        this.listener2 = listener2;
        this.userCommunityHashMap = userCommunityHashMap;
    }

    @NonNull
    @Override
    public TownViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.town_single_item_layout, parent, false);
        return new TownViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TownViewHolder holder, int position) {
        // The holder keeps no reference to the map or listeners; they are handed over again on
        // every bind along with the community at this position.
        holder.onBind(communities.get(position), userCommunityHashMap, listener, listener2, searchItemClickListener);
    }

    @Override
    public int getItemCount() {
        // The count follows the list held by reference, so a change to that list shows only after
        // a matching notify call on this adapter.
        return communities.size();
    }

    public static class TownViewHolder extends RecyclerView.ViewHolder {
        private CardView mBaseCard;
        private ImageView mTownImage, mOwnerStar;
        private TextView mTownName, mMembers;

        public TownViewHolder(@NonNull View itemView) {
            super(itemView);
            mBaseCard = itemView.findViewById(R.id.town_base_card);
            mTownImage = itemView.findViewById(R.id.town_image);
            mTownName = itemView.findViewById(R.id.town_name);
            mMembers = itemView.findViewById(R.id.town_members);
            mOwnerStar = itemView.findViewById(R.id.town_owner_star);
        }


        public void onBind(Community community, HashMap<String, UserCommunity> userCommunityHashMap, OnPostClickListener2 listener, OnPostClickListener3 listener2, SearchItemClickListener searchItemClickListener) {
            mTownName.setText(community.getName());
            // Builds the label from the count; for example, 12 gives "12 members".
            mMembers.setText(community.getMembersCount()+" members");
            Glide.with(itemView.getContext()).load(community.getCoverPicUri()).into(mTownImage);

            if(userCommunityHashMap != null) {
                UserCommunity userCommunity = null;
                // A key mapped to null is treated like a missing one: userCommunity stays null and
                // the star is hidden.
                if(userCommunityHashMap.containsKey(community.getId())) userCommunity = userCommunityHashMap.get(community.getId());
                if(userCommunity != null) {
                    if(userCommunity.isOwner()) mOwnerStar.setVisibility(View.VISIBLE);
                    else mOwnerStar.setVisibility(View.GONE);
                } else {
                    // recycled views must not keep a star from a previous binding
                    mOwnerStar.setVisibility(View.GONE);
                }
            } else {
                Log.e("calladex/fhchat", "onBind: hash map null");
            }

            // A new listener is set on each bind, so a click carries this position's community and
            // not one from an earlier binding of the recycled view.
            mBaseCard.setOnClickListener(view -> {
                Log.e("calladex/fhchat", "onClick: Town card clicked");
                // Only one listener is called: the first non-null in this order.
                if(listener != null) listener.onCommunityClicked(community);
                else if(listener2 != null) listener2.onCommunityClicked(community);
                else if(searchItemClickListener != null) searchItemClickListener.onCommunityClicked(community);
            });
        }
    }
}
