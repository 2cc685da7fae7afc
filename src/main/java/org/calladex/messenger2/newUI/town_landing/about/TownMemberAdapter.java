/*
 * Binds a list of users to member rows in a RecyclerView. onCreateViewHolder inflates
 * about_member_list_item, MemberViewHolder looks up the row's views once, and onBindViewHolder
 * passes the user at each position to onBind, which writes the name and starts a circle-cropped
 * Glide image load.
 */
package org.calladex.messenger2.newUI.town_landing.about;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.newUI.modals.User;

public class TownMemberAdapter extends RecyclerView.Adapter<TownMemberAdapter.MemberViewHolder> {

    /**
     * The caller's list itself, not a copy; its size and items are read live, so edits made to it
     * elsewhere show up only once RecyclerView rebinds.
     */
    private List<User> users;

    public TownMemberAdapter(List<User> users) {
        this.users = users;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // lets the row's layout params be applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.about_member_list_item, parent, false);
        return new MemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        holder.onBind(users.get(position));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public static class MemberViewHolder extends  RecyclerView.ViewHolder {

        private ImageView mProfileImg;
        private TextView mUserTitle;
        private TextView mTag;
        private ConstraintLayout mUserContainer;

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);

            mProfileImg = (ImageView)itemView.findViewById(R.id.about_member_profile_img);
            mUserTitle = (TextView)itemView.findViewById(R.id.about_member_title);
            mTag = (TextView)itemView.findViewById(R.id.about_member_tag);
            mUserContainer = (ConstraintLayout)itemView.findViewById(R.id.about_member_details_container);
        }

        /**
         * Runs for fresh and recycled holders alike, so both the title and the image are
         * overwritten on every bind and no earlier user's data stays visible.
         */
        public void onBind(User user) {
            mUserTitle.setText(user.getName());

            // Load the member's profile image, cropped to a circle
            Glide.with(itemView.getContext())
                    .load(user.getImgUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(mProfileImg);
        }
    }
}
