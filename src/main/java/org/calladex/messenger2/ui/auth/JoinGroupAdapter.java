/*
 * Lists selectable communities as cards in a RecyclerView and tracks which ones the user picked.
 * Each card shows the name, owner and member count, profile and cover images, and a colour band.
 * Tapping a card toggles the community's selected flag before the listener is told. Selection
 * lives on the SelectableCommunity objects themselves, so getSelectedCards just filters the held
 * list. setCommunities diffs old contents against new, then refills the held list in place.
 */
package org.calladex.messenger2.ui.auth;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.stfalcon.chatkit.utils.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.SelectableCommunity;
import org.calladex.messenger2.ui.explore.OnCommunityClickListener;
import org.calladex.messenger2.utils.SelectableCommunitiesDiffUtil;

public class JoinGroupAdapter extends RecyclerView.Adapter<JoinGroupAdapter.JoinGrpViewHolder> {

    private List<SelectableCommunity> communities;
    private OnCommunityClickListener communityClickListener;

    /**
     * The list is kept by reference. setCommunities later clears and refills this same list
     * object, so its owner sees those changes.
     */
    public JoinGroupAdapter(List<SelectableCommunity> communities, OnCommunityClickListener communityClickListener) {
        this.communities = communities;
        this.communityClickListener = communityClickListener;
    }

    @NonNull
    @Override
    public JoinGrpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.join_group_card_layout, parent, false);
        return new JoinGrpViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull JoinGrpViewHolder holder, int position) {
        holder.onBind(communities.get(position), communityClickListener);
    }

    /**
     * Returns a new list in display order, which is empty when nothing is selected.
     */
    public List<SelectableCommunity> getSelectedCards() {
        List<SelectableCommunity> selectedCommunities = new ArrayList<>();
        for (SelectableCommunity community : communities) {
            if (community.isSelected()) {
                selectedCommunities.add(community);
            }
        }
        return selectedCommunities;
    }

    public void setCommunities(List<SelectableCommunity> communities) {
        Log.d("calladex/fhchat", "setCommunities: community set");
        // The diff is computed before the clear, so it compares the previous contents with the new
        // ones.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SelectableCommunitiesDiffUtil(this.communities, communities));
        this.communities.clear();
        this.communities.addAll(communities);
        // Sends item-level insert, remove, move and change notifications instead of a full
        // refresh.
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public int getItemCount() {
        return communities.size();
    }

    public static class JoinGrpViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;
        private TextView mSubtitle;
        private ImageFilterView mCoverImage;
        private RoundedImageView mProfileImage;
        private ImageFilterView mColor;
        private ImageView mTick;
        private ConstraintLayout mGrpCard;

        public JoinGrpViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.join_grp_title);
            mSubtitle = itemView.findViewById(R.id.join_grp_subtitle);
            mCoverImage = itemView.findViewById(R.id.join_grp_cover);
            mProfileImage = itemView.findViewById(R.id.join_grp_profile);
            mColor = itemView.findViewById(R.id.join_grp_solid_color);
            mTick = itemView.findViewById(R.id.join_grp_tick);
            mGrpCard = itemView.findViewById(R.id.join_grp_card);

        }

        public void onBind(SelectableCommunity community, OnCommunityClickListener communityClickListener) {
            Log.d("calladex/fhchat", "onBind: ids " + community.getId());
            mTitle.setText(community.getName());
            // Needs a non-null owner. For example, an owner named X and 12 members give "by X | 12
            // members".
            mSubtitle.setText(String.format("by %s | %d members",community.getOwner().getName(), community.getMembersCount()));
            Glide
                .with(itemView.getContext())
                .load(community.getProfilePicUri())
                .into(mProfileImage);

            if (mProfileImage != null) {
                mProfileImage.setCorners(R.dimen.image_rounded_corner_zero,R.dimen.image_rounded_corner_zero,
                    R.dimen.image_rounded_corner,R.dimen.image_rounded_corner);
            }

            Glide
                .with(itemView.getContext())
                .load(community.getCoverPicUri())
                .into(mCoverImage);

            // A null or empty colour falls back to colorPrimary. Any other string must be in a
            // form Color.parseColor accepts, such as "#RRGGBB", or it throws
            // IllegalArgumentException.
            if (community.getPrimaryColor() != null && community.getPrimaryColor().length() > 0){
                mColor.setBackgroundColor(Color.parseColor(community.getPrimaryColor()));
            } else {
                mColor.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.colorPrimary));
            }

            // Set on every bind because holders are reused; without it, a recycled card could show
            // another community's tick.
            setChecked(community.isSelected());

            // Flips the model's flag and the tick together, so a rebind after scrolling shows the
            // same state. The listener is called after the flag has changed.
            mGrpCard.setOnClickListener(v -> {
                if (community.isSelected()) {
                    community.setSelected(false);
                    setChecked(false);
                } else {
                    community.setSelected(true);
                    setChecked(true);
                }
                communityClickListener.onCommunityClicked(community);
            });

        }

        /**
         * GONE removes the tick from layout, not just from sight.
         */
        public void setChecked(boolean isChecked) {
            if (isChecked){
                mTick.setVisibility(View.VISIBLE);
            } else {
                mTick.setVisibility(View.GONE);
            }
        }
    }
}
