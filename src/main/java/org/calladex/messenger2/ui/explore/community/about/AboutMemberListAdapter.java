/*
 * Shows community members as rows, each with a display name, a circular profile picture and a role
 * tag taken from that member's UserCommunity entry. The user list is changed in place and updated
 * through DiffUtil, while the membership map is replaced whole and every row redrawn. Row taps go
 * to the listener, except on the current user's own row.
 */
package org.calladex.messenger2.ui.explore.community.about;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.models.UserStatus;
import org.calladex.messenger2.ui.explore.newExplore.OnMemberClickListener;
import org.calladex.messenger2.utils.MemberDiffUtil;

public class AboutMemberListAdapter extends RecyclerView.Adapter<AboutMemberListAdapter.MemberViewHolder> {

    /**
     * The adapter's own mutable list; setUsers clears it and refills it.
     */
    private List<User> usersList;
    /**
     * Membership entries keyed by user id; a user with no entry shows no tag.
     */
    private HashMap<String, UserCommunity> userCommunityMap;
    private OnMemberClickListener listener;
    private String currentUserId;

    public static class MemberViewHolder extends RecyclerView.ViewHolder {
        private ImageView mProfileImg;
        private TextView mUserTitle;
        private TextView mTag;
        private ConstraintLayout mUserContainer;

        public MemberViewHolder(View itemView) {
            super(itemView);

            mProfileImg = itemView.findViewById(R.id.about_member_profile_img);
            mUserTitle = itemView.findViewById(R.id.about_member_title);
            mTag = itemView.findViewById(R.id.about_member_tag);
            mUserContainer = itemView.findViewById(R.id.about_member_details_container);
        }

        /**
         * The tag follows a priority order: flair first, then "Owner", then "Admin". An owner who
         * has a flair shows the flair.
         */
        public void onBind(User u, UserCommunity userCommunity) {
            // With no membership entry, the tag is cleared and hidden so a recycled row shows no
            // earlier user's role.
            if (userCommunity != null) {
                if (userCommunity.hasFlair()) {
                    mTag.setText(userCommunity.getFlair());
                    mTag.setVisibility(View.VISIBLE);
                } else if (userCommunity.isOwner()) {
                    mTag.setText("Owner");
                    mTag.setVisibility(View.VISIBLE);
                } else if (userCommunity.isAdmin()) {
                    mTag.setText("Admin");
                    mTag.setVisibility(View.VISIBLE);
                } else {
                    mTag.setText("");
                    mTag.setVisibility(View.GONE);
                }
            } else {
                mTag.setText("");
                mTag.setVisibility(View.GONE);
            }

            mUserTitle.setText(u.getDisplayName());

            // With no picture URI, any pending load is cancelled and the image view is cleared so
            // it shows no earlier row's picture.
            if (u.getProfilePicUri() != null) {
                Glide.with(itemView.getContext()).load(u.getProfilePicUri())
                        .apply(RequestOptions.circleCropTransform())
                        .into(mProfileImg);
            } else {
                Glide.with(itemView.getContext()).clear(mProfileImg);
                mProfileImg.setImageDrawable(null);
            }
        }
    }

    public AboutMemberListAdapter(List<User> list, HashMap<String, UserCommunity> userCommunityMap, String currentUserId, OnMemberClickListener listener) {
        usersList = list;
        this.userCommunityMap = userCommunityMap;
        this.currentUserId = currentUserId;
        this.listener = listener;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.about_member_list_item, viewGroup, false);
        return new MemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MemberViewHolder holder, final int position) {

        final User u = usersList.get(position);
        // A user id missing from the map yields null, which clears and hides the tag.
        holder.onBind(u, userCommunityMap.get(u.getId()));

        // The listener is set again on each bind so it captures the user now in this row; taps on
        // the current user's own row are ignored.
        holder.mUserContainer.setOnClickListener(view -> {
            if (!u.getId().equals(currentUserId)) {
                listener.onProfileClicked(u);
            }
        });

        // Request the member's status
        UserStatus.getUserStatus(u.getId());

    }

    @Override
    public int getItemCount() {
        return usersList.size();
    }

    /**
     * The diff is calculated before the list is cleared, because the callback is built on the
     * adapter's list and needs the old contents. Only after the refill are the row changes
     * dispatched.
     */
    public void setUsers(List<User> newUserList) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MemberDiffUtil(usersList, newUserList));
        usersList.clear();
        usersList.addAll(newUserList);
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Any row's tag may change with a new map, so every row is rebound.
     */
    public void setUserCommunityHashMap(HashMap<String, UserCommunity> userCommunityHashMap) {
        this.userCommunityMap = userCommunityHashMap;
        notifyDataSetChanged();
    }

}
