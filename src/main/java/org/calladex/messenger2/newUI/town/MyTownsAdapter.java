package org.calladex.messenger2.newUI.town;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.newUI.listeners.MyTownClickListener;

/**
 * The user's joined towns, one row each, with an optional "See all" row at the end that asks the
 * listener for the next page. The adapter keeps the town list passed in and fills it itself;
 * memberships are kept by community id.
 * TownFragment hands over the whole accumulated list on every update, so towns already shown are
 * skipped by id instead of being added twice.
 */
public class MyTownsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_TOWN = 1;
    private static final int TYPE_SEE_ALL = 2;

    private final List<Community> communities;
    /**
     * Memberships keyed by community id, for the owner star.
     */
    private final HashMap<String, UserCommunity> userCommunityMap = new HashMap<>();
    private boolean showSeeAll;
    private final MyTownClickListener listener;
    private final User user;

    public MyTownsAdapter(List<UserCommunity> userCommunities, List<Community> communities, boolean showSeeAll, MyTownClickListener listener, User user) {
        this.communities = communities;
        this.showSeeAll = showSeeAll;
        this.listener = listener;
        this.user = user;
        for (UserCommunity uc : userCommunities) {
            userCommunityMap.put(uc.getCommunityId(), uc);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SEE_ALL) {
            return new SeeAllViewHolder(inflater.inflate(R.layout.my_town_see_all_item, parent, false));
        }
        return new MyTownViewHolder(inflater.inflate(R.layout.my_town_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_SEE_ALL) {
            ((SeeAllViewHolder) holder).mSeeAll.setOnClickListener(v -> listener.onSeeAllClickListener());
        } else {
            Community community = communities.get(position);
            ((MyTownViewHolder) holder).onBind(community, userCommunityMap.get(community.getId()), user, listener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == communities.size() ? TYPE_SEE_ALL : TYPE_TOWN;
    }

    @Override
    public int getItemCount() {
        // The "See all" row is only added after at least one town.
        return communities.size() + (showSeeAll && communities.size() > 0 ? 1 : 0);
    }

    /**
     * Adds the towns not shown yet, in the given order.
     */
    public void addCommunities(List<Community> newCommunities) {
        if (newCommunities == communities) {
            notifyDataSetChanged();
            return;
        }
        for (Community c : newCommunities) {
            if (!containsCommunity(c.getId())) {
                communities.add(c);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Adds memberships; a later entry for the same community replaces the earlier one.
     */
    public void addUserCommunities(List<UserCommunity> newUserCommunities) {
        for (UserCommunity uc : newUserCommunities) {
            userCommunityMap.put(uc.getCommunityId(), uc);
        }
        notifyDataSetChanged();
    }

    public void showSeeAll(boolean show) {
        showSeeAll = show;
        notifyDataSetChanged();
    }

    /**
     * Empties both lists, for example when the tag filter changes.
     */
    public void clear() {
        communities.clear();
        userCommunityMap.clear();
        notifyDataSetChanged();
    }

    private boolean containsCommunity(String id) {
        for (Community c : communities) {
            if (c.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public static class MyTownViewHolder extends RecyclerView.ViewHolder {
        private final View mContainer;
        private final ImageView mTownImage, mOwnerStar;
        private final TextView mTownName, mMembers;

        public MyTownViewHolder(@NonNull View itemView) {
            super(itemView);
            mContainer = itemView.findViewById(R.id.my_town_container);
            mTownImage = itemView.findViewById(R.id.my_town_image);
            mTownName = itemView.findViewById(R.id.my_town_name);
            mMembers = itemView.findViewById(R.id.my_town_members);
            mOwnerStar = itemView.findViewById(R.id.my_town_owner_star);
        }

        /**
         * The star shows towns the user owns: from the membership when there is one, otherwise by
         * comparing the town's owner id with the user's id.
         */
        public void onBind(Community community, UserCommunity userCommunity, User user, MyTownClickListener listener) {
            mTownName.setText(community.getName());
            // For example, a count of 12 renders as "12 members".
            mMembers.setText(community.getMembersCount() + " members");
            Glide.with(itemView.getContext()).load(community.getCoverPicUri()).into(mTownImage);

            boolean isOwner;
            if (userCommunity != null) {
                isOwner = userCommunity.isOwner();
            } else {
                isOwner = user != null && user.getId().equals(community.getOwnerId());
            }
            mOwnerStar.setVisibility(isOwner ? View.VISIBLE : View.GONE);

            mContainer.setOnClickListener(v -> listener.onMyTownClickListener(community));
        }
    }

    public static class SeeAllViewHolder extends RecyclerView.ViewHolder {
        private final TextView mSeeAll;

        public SeeAllViewHolder(@NonNull View itemView) {
            super(itemView);
            mSeeAll = itemView.findViewById(R.id.my_town_see_all);
        }
    }
}
