/*
 * Binds a list of User rows to people_list_item views, taking each row's UserCommunity from a map
 * keyed by user id and forwarding taps to an OnMemberClickListener. The adapter keeps the list it
 * was given and mutates it in place: setUsers diffs old against new through MemberDiffUtil, then
 * replaces the contents and dispatches the item changes, while setUserCommunityHashMap swaps the
 * map and rebinds every row. Taps on the row of the user whose id equals currentUserId are
 * ignored.
 */
package org.calladex.messenger2.ui.explore.Tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import org.calladex.messenger2.ui.explore.newExplore.OnMemberClickListener;
import org.calladex.messenger2.utils.MemberDiffUtil;

public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.MemberViewHolder> {
    /**
     * The list instance passed to the constructor; setUsers clears and refills this same object
     * rather than replacing it, so the caller's reference sees the changes too.
     */
    private List<User> usersList;
    private HashMap<String, UserCommunity> userCommunityMap;
    private String currentUserId;
    private OnMemberClickListener listener;

    public PeopleAdapter(List<User> usersList, HashMap<String, UserCommunity> userCommunityHashMap, String currentUserId, OnMemberClickListener listener) {
        this.usersList = usersList;
        this.userCommunityMap = userCommunityHashMap;
        this.currentUserId = currentUserId;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.people_list_item, parent, false);
        return new MemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        User u = usersList.get(position);
        // Null when the map has no entry for this user id; the value is passed on to onBind as is.
        UserCommunity userCommunity = userCommunityMap.get(u.getId());
        holder.onBind(u, userCommunity);
        // A fresh listener is set on every bind so the captured user always matches the row now
        // shown in a recycled holder.
        holder.mUserContainer.setOnClickListener(view -> {
            if(!u.getId().equals(currentUserId)) {
                listener.onProfileClicked(u);
            }
        });
    }

    @Override
    public int getItemCount() {
        return usersList.size();
    }

    public void setUsers(List<User> newUserList) {
        // The diff must be computed while usersList still holds the old rows; computing it after
        // the clear and addAll would compare the new rows against themselves and report no
        // changes.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MemberDiffUtil(usersList, newUserList));
        usersList.clear();
        usersList.addAll(newUserList);
        diffResult.dispatchUpdatesTo(this);
    }

    public void setUserCommunityHashMap(HashMap<String, UserCommunity> userCommunityHashMap) {
        this.userCommunityMap = userCommunityHashMap;
        // The map is not diffed, so every row is rebound to pick up the new entries.
        notifyDataSetChanged();
    }

    public static class MemberViewHolder extends RecyclerView.ViewHolder {
        private ImageView mProfileImg;
        private TextView mUserTitle;
        private TextView mScore;
        private ConstraintLayout mUserContainer;

        public MemberViewHolder(View itemView) {
            super(itemView);

            mProfileImg = itemView.findViewById(R.id.people_member_profile_img);
            mUserTitle = itemView.findViewById(R.id.people_member_title);
            mScore = itemView.findViewById(R.id.people_member_score);
            mUserContainer = itemView.findViewById(R.id.about_member_details_container);
        }

        public void onBind(User u, UserCommunity userCommunity) {
            // The score is cast to int before display, so any fractional part is dropped, e.g.
            // 12.8 shows as "12".
            mScore.setText(String.valueOf((int) u.getScore()));
            mUserTitle.setText(u.getDisplayName());
            if(u.getProfilePicUri() != null) {
                Glide.with(itemView.getContext())
                        .load(u.getProfilePicUri())
                        .apply(RequestOptions.circleCropTransform())
                        .into(mProfileImg);
            } else {
                // Clearing cancels any load still pending for this recycled view, so an earlier
                // row's picture can't arrive after the image has been blanked.
                Glide.with(itemView.getContext()).clear(mProfileImg);
                mProfileImg.setImageDrawable(null);
            }
        }
    }
}
