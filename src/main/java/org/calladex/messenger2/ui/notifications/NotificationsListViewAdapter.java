package org.calladex.messenger2.ui.notifications;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.MyNotification;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.NotificationDiffUtil;

/**
 * Shows notifications with unread ones highlighted. It holds its own list and refreshes it by
 * diffing against each new list it receives.
 */
public class NotificationsListViewAdapter extends RecyclerView.Adapter<NotificationsListViewAdapter.MyViewHolder> {

    // Data
    private final Context context;
    private List<MyNotification> notificationsList;
    private final OnNotificationClickListener listener;


    public static class MyViewHolder extends RecyclerView.ViewHolder {
        // Elements
        public ConstraintLayout container;
        public ImageView imgUser;
        public TextView txtTitle;
        public TextView txtTime;
        public TextView txtFullText;
        public Button btnOptions;

        public MyViewHolder(View rootView) {
            super(rootView);

            container = rootView.findViewById(R.id.notification_container);
            imgUser = rootView.findViewById(R.id.imgUser);
            txtTitle = rootView.findViewById(R.id.txtTitle);
            txtTime = rootView.findViewById(R.id.txtTime);
            txtFullText = rootView.findViewById(R.id.txtFullText);
            btnOptions = rootView.findViewById(R.id.btnOptions);
        }
    }

    public NotificationsListViewAdapter(Context context, List<MyNotification> notificationsList, OnNotificationClickListener listener) {
        this.context = context;
        this.notificationsList = notificationsList;
        this.listener = listener;
    }

    public void setNotifications(List<MyNotification> newNotificationsList) {
        // The diff is computed before the held list is replaced, so it compares the old contents
        // with the new. The incoming list's items are copied in; the incoming list object itself
        // is not kept.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new NotificationDiffUtil(notificationsList, newNotificationsList));
        notificationsList.clear();
        notificationsList.addAll(newNotificationsList);
        result.dispatchUpdatesTo(this);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notifications_list_item, parent, false);

        return new MyViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        MyNotification notification = notificationsList.get(position);

        // Listeners
        holder.container.setOnClickListener(v -> listener.onNotificationClicked(position, notification));
        holder.btnOptions.setOnClickListener(v -> listener.onOptionsClicked(position, notification));
        holder.imgUser.setOnClickListener(v -> listener.onProfileClicked(notification));

        // Update item
        holder.txtTitle.setText(notification.getTitle());
        holder.txtFullText.setText(notification.getFullText());
        holder.txtTime.setText(DateUtils.getTimeAgo2(notification.getCreatedAt()));

        String image = "";

        // A user picture wins over a community picture. Nothing is loaded when neither gives a
        // non-empty string.
        User otherUser = notification.getOtherUser();
        if (otherUser != null) {
            image = otherUser.getProfilePicUri();
        } else {
            Community community = notification.getCommunity();
            if (community != null) {
                image = community.getProfilePicUri();
            }
        }

        if (image.length() > 0) {
            Glide
                    .with(context)
                    .load(image)
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.imgUser);
        }

        // The options button appears only for unread items, matching the sheet's single "Mark as
        // Read" option.
        if (notification.isRead()) {
            holder.btnOptions.setVisibility(View.GONE);
            holder.container.setBackgroundResource(R.drawable.notifications_list_item_container);
        } else {
            holder.btnOptions.setVisibility(View.VISIBLE);
            holder.container.setBackgroundResource(R.drawable.notifications_list_item_container_unread);
        }
    }

    @Override
    public int getItemCount() {
        return notificationsList.size();
    }
}
