/*
 * Shows one row for each community in a RecyclerView, copying each incoming list into the list it
 * holds and animating the changes through a DiffUtil result. The holder fills its row from a
 * Community: a bold name, a coloured owner name, the description, a "Paid" tag, either a member
 * count or a "new" tag, and a circle-cropped picture. It forwards row clicks to the listener it is
 * given. Membership records handed in through setUserCommunities are stored and trigger a full
 * rebind.
 */
package org.calladex.messenger2.ui.explore.newExplore.MyCommunities;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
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
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.ui.explore.OnCommunityClickListener;
import org.calladex.messenger2.utils.CommunitiesDiffUtil;
import org.calladex.messenger2.utils.DateTimeHelper;

public class MyCommunitiesAdapter extends RecyclerView.Adapter<MyCommunitiesAdapter.CommunitiesViewHolder>{

    /**
     * Holds the exact list object passed to the constructor and is only ever cleared and refilled
     * in place, so the caller's list (the fragment passes its own Vector) always matches what is
     * on screen.
     */
    private final List<Community> communitiesList;
    private HashMap<String, UserCommunity> userCommunities;
    private OnCommunityClickListener listener;

    public MyCommunitiesAdapter(List<Community> channelsList, OnCommunityClickListener listener) {
        this.communitiesList = channelsList;
        this.listener = listener;
    }

    @Override
    public CommunitiesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_community_list, parent, false);

        return new CommunitiesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CommunitiesViewHolder holder, int position) {
        Community c = communitiesList.get(position);

        holder.onBind(c, listener);
    }

    @Override
    public int getItemCount() {
        return communitiesList.size();
    }

    public void setCommunities(List<Community> communitiesList) {
        // The diff must be computed before the clear below, while this list still holds the old
        // rows. Because this is a separate copy, the diff still sees old against new when the view
        // model publishes the same list instance again after appending to it.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new CommunitiesDiffUtil(this.communitiesList, communitiesList));

        this.communitiesList.clear();
        this.communitiesList.addAll(communitiesList);

        diffResult.dispatchUpdatesTo(this);
        // Requests a full rebind on top of the animated updates above.
        notifyDataSetChanged();
    }

    public void setUserCommunities(HashMap<String, UserCommunity> userCommunities) {
        // Replaces the stored map by reference and asks every visible row to rebind.
        this.userCommunities = userCommunities;
        notifyDataSetChanged();
    }

    public void clear() {
        int size =  0;
        if(this.communitiesList != null) {
            // The count is read before the clear so that the removal notice below covers all the
            // rows that were shown; if the list is null it stays 0.
            size = communitiesList.size();
            communitiesList.clear();
        }
        if(this.userCommunities != null) {
            userCommunities.size();
            userCommunities.clear();
        }
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Looks up each child view once per inflated row; onBind then refills those same views every
     * time the row is recycled for another community.
     */
    public static class CommunitiesViewHolder extends RecyclerView.ViewHolder {
        private TextView mUserTitle;
        private TextView mOwnerName;
        private TextView mDescription;
        private TextView mMemberCount;
        private TextView mNewTag;
        private TextView mIsFreeTag;
        private ImageView mProfileImg;
        private ConstraintLayout mUserContainer;

        public CommunitiesViewHolder (View view) {
            super(view);

            mUserContainer = view.findViewById(R.id.user_details_container);
            mProfileImg = view.findViewById(R.id.user_details_profile_img);
            mUserTitle = view.findViewById(R.id.user_details_title);
            mOwnerName = view.findViewById(R.id.user_details_owner_name);
            mDescription = view.findViewById(R.id.user_details_description);
            mMemberCount = view.findViewById(R.id.user_details_member_count);
            mNewTag = view.findViewById(R.id.user_details_new_tag);
            mIsFreeTag = view.findViewById(R.id.user_details_is_free_tag);
        }

        public void onBind(Community item, OnCommunityClickListener listener) {
            // A recycled row may come back with some of these views hidden by an earlier bind, so
            // the views are made visible again before this item's data decides what to hide.
            enableViews();

            User owner = item.getOwner();
            SpannableString ownerName = new SpannableString("by " + owner.getFirstName());
            // The colour span starts at index 3 to skip the "by " prefix, so for an owner named
            // "Ana" the text is "by Ana" and only characters 3 to 6, "Ana", are coloured.
            ownerName.setSpan(
                    new ForegroundColorSpan(itemView.getContext().getResources().getColor(R.color.colorPrimary)),
                    3, ownerName.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            SpannableString title = new SpannableString(item.getName());
            title.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    0, title.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            mUserTitle.setText(title);

            mDescription.setText(item.getDescription());
            mOwnerName.setText(ownerName);

            // The tag is shown only for communities that are not free; free ones remove it from
            // the layout with GONE.
            if(!item.isFree()) {
                mIsFreeTag.setVisibility(View.VISIBLE);
                mIsFreeTag.setText("Paid");
            } else {
                mIsFreeTag.setVisibility(View.GONE);
            }

            // When isTwoMonthOlder returns true the row shows the member count, for example "42
            // members"; otherwise the count is hidden and the new tag is shown in its place.
            if(DateTimeHelper.isTwoMonthOlder(item.getCreatedAt())) {
                mNewTag.setVisibility(View.GONE);
                mMemberCount.setVisibility(View.VISIBLE);
                mMemberCount.setText(item.getMembersCount() + " members");
            } else {
                mMemberCount.setVisibility(View.GONE);
                mNewTag.setVisibility(View.VISIBLE);
            }
            Glide.with(itemView.getContext())
                    .load(item.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(mProfileImg);

            // Setting the listener again on each bind replaces the one from the row's previous
            // item, so a click always reports the community currently bound to this row.
            mUserContainer.setOnClickListener(view -> {
                Log.e("calladex/fhchat", "Handle onclick on constraint layout");
                listener.onCommunityClicked(item);
            });
        }

        private void enableViews() {
            mDescription.setVisibility(View.VISIBLE);
            mMemberCount.setVisibility(View.VISIBLE);
            mOwnerName.setVisibility(View.VISIBLE);
        }
    }
}
