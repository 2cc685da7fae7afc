/*
 * Shows a post's replies as rows. The adapter keeps the list object it is given and reads it for
 * both the row count and each row, so a caller holding the same list sees every change setReplies
 * makes. Each bind fills one row from its ChatMessage and sets one click handler on the avatar and
 * the name.
 */
package org.calladex.messenger2.ui.post;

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

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.ui.explore.OnPostReplyClickListener;
import org.calladex.messenger2.utils.DateUtils;

/**
 * Replies under a post: the author's avatar and name, the time and the reply text. The adapter
 * keeps the list passed in and refills it in setReplies. Tapping another user's avatar or name
 * opens their profile through the listener; the current user's own replies do nothing.
 */
public class PostRepliesAdapter extends RecyclerView.Adapter<PostRepliesAdapter.ReplyViewHolder> {

    private final Context context;
    private final List<ChatMessage> replies;
    private final MyApplication application;
    private final OnPostReplyClickListener listener;

    public PostRepliesAdapter(Context context, List<ChatMessage> replies, MyApplication application, OnPostReplyClickListener listener) {
        this.context = context;
        this.replies = replies;
        this.application = application;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ReplyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.post_reply_list_item, parent, false);
        return new ReplyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReplyViewHolder holder, int position) {
        // The position indexes straight into the shared list, so the list must not change without
        // a notify call that follows the change.
        ChatMessage reply = replies.get(position);
        User user = reply.getFromUser();

        holder.mReplyText.setText(reply.getMessageText());
        // The relative time comes from the reply's creation date through DateUtils.getTimeAgo2.
        holder.mTime.setText(DateUtils.getTimeAgo2(reply.getCreatedAtDt()));

        // Rows are recycled, so both branches set the name and the avatar. Without the else
        // branch, a reply with no author would show the previous row's name and picture.
        if (user != null) {
            holder.mUserName.setText(user.getDisplayName());
            Glide.with(context)
                    .load(user.getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.mUserImg);
        } else {
            holder.mUserName.setText("");
            // Clearing also cancels a load still running for the old row, which could otherwise
            // finish into this row later.
            Glide.with(context).clear(holder.mUserImg);
        }

        // The current user is read at tap time, not bind time. Example: if the current id is "a",
        // a tap on a reply from "a" does nothing and a reply from "b" opens b's profile. When no
        // user is signed in, any author opens.
        View.OnClickListener openProfile = v -> {
            User currentUser = application.getUser_2();
            if (user != null && (currentUser == null || !user.getId().equals(currentUser.getId()))) {
                listener.onProfileClicked(reply);
            }
        };
        holder.mUserImg.setOnClickListener(openProfile);
        holder.mUserName.setOnClickListener(openProfile);
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    /**
     * Copies the given replies into the adapter's own list and redraws every row.
     */
    public void setReplies(List<ChatMessage> newReplies) {
        // When the adapter's own list is passed in, clearing it first would empty the source
        // before the copy, so the copy is skipped and only the redraw runs. A null list leaves the
        // rows empty.
        if (newReplies != replies) {
            replies.clear();
            if (newReplies != null) {
                replies.addAll(newReplies);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the four views once per inflated row, so binding a recycled row does not search the
     * view tree again.
     */
    public static class ReplyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mUserImg;
        private final TextView mUserName;
        private final TextView mTime;
        private final TextView mReplyText;

        public ReplyViewHolder(@NonNull View itemView) {
            super(itemView);
            mUserImg = itemView.findViewById(R.id.reply_user_img);
            mUserName = itemView.findViewById(R.id.reply_user_name);
            mTime = itemView.findViewById(R.id.reply_time);
            mReplyText = itemView.findViewById(R.id.reply_text);
        }
    }
}
