/*
 * RecyclerView adapter that shows one row per User, each with the first name and a circle-cropped
 * profile picture, and reports taps on a row to an OnPostClickListener3 through onMemberClicked.
 * The list is kept by reference, so changes to it appear only after the adapter is notified.
 */
package org.calladex.messenger2.newUI;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.ui.OnPostClickListener3;

public class GroupRecyclerAdapter extends RecyclerView.Adapter<GroupRecyclerAdapter.GroupViewHolder> {

    private List<User> users;
    OnPostClickListener3 listener;
    public GroupRecyclerAdapter(List<User> users, OnPostClickListener3 listener) {
        this.users = users;
        this.listener = listener;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_single_item_layout, parent, false);
        return new GroupViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        // The listener is passed at every bind, so a recycled holder's click handler always refers
        // to the user now shown.
        holder.onBind(users.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder{

        private ConstraintLayout mBaseCard;
        private ImageView mGrpImage;
        private TextView mGrpName;

        /**
         * Views are looked up once here and reused across binds.
         */
        public GroupViewHolder(View itemView) {
            super(itemView);
            mBaseCard = itemView.findViewById(R.id.group_base_card);
            mGrpImage = itemView.findViewById(R.id.group_image);
            mGrpName = itemView.findViewById(R.id.group_name);
        }

        public void onBind(User user, OnPostClickListener3 listener) {
            mGrpName.setText(user.getFirstName());
            // Glide ties the load to the item view's context and replaces any earlier request on
            // the same ImageView when the holder is reused.
            Glide.with(itemView.getContext()).load(user.getProfilePicUri()).apply(RequestOptions.circleCropTransform()).into(mGrpImage);
            mBaseCard.setOnClickListener(v ->
                    listener.onMemberClicked(user));
        }
    }
}
