/*
 * Shows a list of users in a RecyclerView, one row each, inflated from the community list item
 * layout. Each row gets the user's display name, bio and a circle-cropped profile picture loaded
 * with Glide using the adapter's context. setAdmins swaps the backing list, and the shown rows
 * change only after the caller notifies the adapter.
 */
package org.calladex.messenger2.ui.explore.community.about;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.User;

public class AboutAdminListAdapter extends RecyclerView.Adapter<AboutAdminListAdapter.AdminViewHolder>  {

    private Context context;
    private List<User> adminList;

    /**
     * Looks up the row's views once, when the holder is created, so binding a recycled row only
     * has to set its content.
     */
    public class AdminViewHolder extends RecyclerView.ViewHolder{
        private ImageView mProfileImg;
        private TextView mUserTitle;
        private TextView mOwnerName;
        private TextView mDescription;
        private TextView mMemberCount;
        private TextView mAdminTag;

        public AdminViewHolder (View itemView){
            super(itemView);
            mProfileImg = itemView.findViewById(R.id.user_details_profile_img);
            mUserTitle = itemView.findViewById(R.id.user_details_title);
            mOwnerName = itemView.findViewById(R.id.user_details_owner_name);
            mDescription = itemView.findViewById(R.id.user_details_description);
            mMemberCount = itemView.findViewById(R.id.user_details_member_count);
        }
    }

    public AboutAdminListAdapter(Context context, List<User> adminList){
        this.context = context;
        this.adminList = adminList;
    }

    @NonNull
    @Override
    public AdminViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_community_list,
                parent,false);
        return new AdminViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull AdminViewHolder holder, int position) {

        User user = adminList.get(position);

        holder.mUserTitle.setText(user.getDisplayName());
        // Set on every bind because rows are recycled; the bio view is shown even when the bio is
        // empty.
        holder.mDescription.setVisibility(View.VISIBLE);
        holder.mDescription.setText(user.getBio());
        Glide.with(context)
                .load(user.getProfilePicUri())
                .apply(RequestOptions.circleCropTransform())
                .into(holder.mProfileImg);

    }

    @Override
    public int getItemCount() {
        return adminList.size();
    }

    /**
     * Stores the given reference without copying, and item counts and binding then read the new
     * list.
     */
    public void setAdmins(List<User> adminList){
        this.adminList = adminList;
    }
}
