// Stand-in for ChatKit's MessagesListAdapter (library not served by any registry): shows messages (newest at position 0) with avatars, names,
// media, times and day headers; handles clicks, selection and loading older pages.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnLoadMoreListener {
        /** page: the page after those added so far; totalItemsCount: messages shown. */
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageViewClickListener<MESSAGE extends IMessage> {
        void onMessageViewClick(View view, MESSAGE message);
    }

    /** Turns a message into text, e.g. for copying. */
    public interface Formatter<MESSAGE> {
        String format(MESSAGE message);
    }

    private static final int TYPE_DATE = 0, TYPE_MESSAGE = 1, TYPE_SERVICE = 2;
    private static final int LOAD_MORE_THRESHOLD = 5;

    private final String senderId;
    private final ImageLoader imageLoader;
    /** Newest first. */
    private final List<MESSAGE> messages = new ArrayList<>();
    /** What the list shows: messages, each day closed by a Date header above its oldest message. */
    private final List<Object> rows = new ArrayList<>();
    private final List<MESSAGE> selected = new ArrayList<>();
    private final SparseArray<OnMessageViewClickListener<MESSAGE>> viewClickListeners = new SparseArray<>();
    private SelectionListener selectionListener;
    private OnLoadMoreListener loadMoreListener;
    private OnMessageViewClickListener<MESSAGE> messageViewClickListener;
    private DateFormatter.Formatter dateHeadersFormatter;
    private boolean showUsername;
    private RecyclerView recyclerView;
    private int pagesAdded;
    private int loadMoreRequestedAt = -1;

    private final RecyclerView.OnScrollListener loadMoreScroll = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            if (loadMoreListener == null || dy == 0 || !(rv.getLayoutManager() instanceof LinearLayoutManager)) return;
            int last = ((LinearLayoutManager) rv.getLayoutManager()).findLastVisibleItemPosition();
            // Asks once per list size, so a page that brings nothing new is not asked for again and again.
            if (!messages.isEmpty() && last >= getItemCount() - 1 - LOAD_MORE_THRESHOLD
                    && loadMoreRequestedAt != messages.size()) {
                loadMoreRequestedAt = messages.size();
                loadMoreListener.onLoadMore(pagesAdded + 1, messages.size());
            }
        }
    };

    /** senderId: the signed-in user's id; their messages are shown as outgoing. */
    public MessagesListAdapter(String senderId, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.imageLoader = imageLoader;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        messages.add(0, message);
        rebuildRows();
        if (scroll && recyclerView != null) recyclerView.scrollToPosition(0);
    }

    /**
     * Appends older messages. reverse: true when the list runs newest first, as this adapter
     * does, so it is appended as is; false when it runs oldest first, so it is turned around.
     */
    public void addToEnd(List<MESSAGE> list, boolean reverse) {
        // This is the opposite of ChatKit, where reverse true means the page is reversed before it
        // is appended. In this stub reverse false reverses it, and the caller's list is copied
        // rather than turned around in place.
        List<MESSAGE> older = new ArrayList<>(list);
        if (!reverse) Collections.reverse(older);
        messages.addAll(older);
        // An empty page still counts here and rebuilds the rows, whereas ChatKit returns at once
        // when it is given an empty list.
        pagesAdded++;
        rebuildRows();
    }

    public void delete(MESSAGE message) {
        removeById(messages, message.getId());
        removeById(selected, message.getId());
        rebuildRows();
    }

    public void enableSelectionMode(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public ArrayList<MESSAGE> getSelectedMessages() {
        return new ArrayList<>(selected);
    }

    public void unselectAllItems() {
        selected.clear();
        notifyDataSetChanged();
        if (selectionListener != null) selectionListener.onSelectionChanged(0);
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setOnMessageViewClickListener(OnMessageViewClickListener<MESSAGE> listener) {
        this.messageViewClickListener = listener;
    }

    /** Calls listener when the view with this id inside a message row is clicked (the avatar is "messageUserAvatar"). */
    public void registerViewClickListener(int viewId, OnMessageViewClickListener<MESSAGE> listener) {
        viewClickListeners.put(viewId, listener);
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter formatter) {
        this.dateHeadersFormatter = formatter;
        notifyDataSetChanged();
    }

    /** Shows the author's name above incoming messages. */
    public void setShowUsername(boolean showUsername) {
        this.showUsername = showUsername;
        notifyDataSetChanged();
    }

    private static <M extends IMessage> void removeById(List<M> list, String id) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getId() != null && list.get(i).getId().equals(id)) list.remove(i);
        }
    }

    private void rebuildRows() {
        rows.clear();
        for (int i = 0; i < messages.size(); i++) {
            Date day = messages.get(i).getCreatedAt();
            rows.add(messages.get(i));
            if (day != null && (i == messages.size() - 1 || dayOf(day) != dayOf(messages.get(i + 1).getCreatedAt()))) {
                rows.add(day);
            }
        }
        notifyDataSetChanged();
    }

    private static long dayOf(Date date) {
        if (date == null) return 0;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
    }

    private boolean isSelected(MESSAGE message) {
        for (MESSAGE m : selected) {
            if (m.getId() != null && m.getId().equals(message.getId())) return true;
        }
        return false;
    }

    private void toggleSelection(MESSAGE message) {
        if (isSelected(message)) removeById(selected, message.getId());
        else selected.add(message);
        notifyDataSetChanged();
        selectionListener.onSelectionChanged(selected.size());
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object row = rows.get(position);
        if (row instanceof Date) return TYPE_DATE;
        if (row instanceof MessageContentType.ServiceMessage
                && ((MessageContentType.ServiceMessage) row).getServiceMessageText() != null) return TYPE_SERVICE;
        return TYPE_MESSAGE;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(loadMoreScroll);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(loadMoreScroll);
        this.recyclerView = null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        if (viewType != TYPE_MESSAGE) {
            TextView text = new TextView(context);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            text.setTextColor(Color.GRAY);
            text.setPadding(0, dp(context, 8), 0, dp(context, 8));
            text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(text) {
            };
        }
        // Rows are built in code in this stub, so ChatKit's item layouts do not apply here.
        // Neither do the bubble colours, drawables and text styles that ChatKit takes from
        // MessagesList attributes.
        return new MessageHolder(context);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof Date) {
            Date date = (Date) row;
            ((TextView) holder.itemView).setText(dateHeadersFormatter != null ? dateHeadersFormatter.format(date)
                    : DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR));
            return;
        }
        @SuppressWarnings("unchecked") MESSAGE message = (MESSAGE) row;
        if (getItemViewType(position) == TYPE_MESSAGE) {
            ((MessageHolder) holder).bind(message); // TYPE_MESSAGE rows get a MessageHolder
        } else {
            ((TextView) holder.itemView).setText(((MessageContentType.ServiceMessage) message).getServiceMessageText());
            holder.itemView.setOnClickListener(v -> {
                if (messageViewClickListener != null) messageViewClickListener.onMessageViewClick(v, message);
            });
        }
        // Only the avatar carries an id in these rows, so listeners registered for any other view
        // id never fire in this stub. ChatKit's item layouts also give ids to views such as
        // messageText and messageTime.
        for (int i = 0; i < viewClickListeners.size(); i++) {
            View view = holder.itemView.findViewById(viewClickListeners.keyAt(i));
            OnMessageViewClickListener<MESSAGE> listener = viewClickListeners.valueAt(i);
            if (view != null) view.setOnClickListener(v -> listener.onMessageViewClick(v, message));
        }
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private class MessageHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final ImageView avatar;
        final LinearLayout bubble;
        final GradientDrawable bubbleBackground = new GradientDrawable();
        final TextView name;
        final ImageView image;
        final TextView media;
        final TextView text;
        final TextView time;

        MessageHolder(Context context) {
            super(new LinearLayout(context));
            row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(dp(context, 8), dp(context, 4), dp(context, 8), dp(context, 4));

            avatar = new ImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The app names the avatar "messageUserAvatar" when it registers a click listener for it.
            int avatarId = context.getResources().getIdentifier("messageUserAvatar", "id", context.getPackageName());
            if (avatarId != 0) avatar.setId(avatarId);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(context, 36), dp(context, 36));
            avatarParams.setMarginEnd(dp(context, 8));
            avatarParams.gravity = Gravity.BOTTOM;
            row.addView(avatar, avatarParams);

            bubble = new LinearLayout(context);
            bubble.setOrientation(LinearLayout.VERTICAL);
            bubble.setPadding(dp(context, 10), dp(context, 6), dp(context, 10), dp(context, 6));
            bubbleBackground.setCornerRadius(dp(context, 12));
            bubble.setBackground(bubbleBackground);
            row.addView(bubble, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            int maxWidth = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;
            name = addText(context, 13, maxWidth);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            bubble.addView(image, new LinearLayout.LayoutParams(dp(context, 220), dp(context, 160)));
            media = addText(context, 14, maxWidth);
            media.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            text = addText(context, 15, maxWidth);
            text.setTextColor(Color.BLACK);
            time = addText(context, 11, maxWidth);
            time.setTextColor(Color.GRAY);
            time.setGravity(Gravity.END);
        }

        private TextView addText(Context context, int sp, int maxWidth) {
            TextView view = new TextView(context);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            view.setMaxWidth(maxWidth);
            bubble.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return view;
        }

        void bind(MESSAGE message) {
            IUser user = message.getUser();
            boolean outgoing = senderId != null && user != null && senderId.equals(user.getId());
            row.setGravity(outgoing ? Gravity.END : Gravity.START);

            avatar.setVisibility(outgoing ? View.GONE : View.VISIBLE);
            avatar.setImageDrawable(null);
            if (!outgoing && user != null && user.getAvatar() != null && !user.getAvatar().isEmpty() && imageLoader != null) {
                imageLoader.loadImage(avatar, user.getAvatar(), null);
            }
            show(name, showUsername && !outgoing && user != null ? user.getName() : null);

            String imageUrl = message instanceof MessageContentType.Image ? ((MessageContentType.Image) message).getImageUrl() : null;
            if (imageUrl == null && message instanceof MessageContentType.Link) imageUrl = ((MessageContentType.Link) message).getLinkImageUrl();
            image.setImageDrawable(null);
            image.setVisibility(imageUrl != null && !imageUrl.isEmpty() ? View.VISIBLE : View.GONE);
            if (image.getVisibility() == View.VISIBLE && imageLoader != null) imageLoader.loadImage(image, imageUrl, null);

            show(media, mediaLabel(message));
            show(text, message.getText());
            show(time, DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));

            boolean isSelected = isSelected(message);
            bubbleBackground.setColor(isSelected ? 0xFFB0C4DE : outgoing ? 0xFFDCF8C6 : 0xFFF0F0F0);
            bubble.setOnClickListener(v -> {
                if (selectionListener != null && !selected.isEmpty()) toggleSelection(message);
                else if (messageViewClickListener != null) messageViewClickListener.onMessageViewClick(v, message);
            });
            bubble.setOnLongClickListener(v -> {
                if (selectionListener == null) return false;
                toggleSelection(message);
                return true;
            });
        }

        private String mediaLabel(MESSAGE message) {
            if (message instanceof MessageContentType.Video && ((MessageContentType.Video) message).getVideoUrl() != null) {
                return "\u25B6 Video";
            }
            if (message instanceof MessageContentType.Voice && ((MessageContentType.Voice) message).getVoiceUrl() != null) {
                return "\u266A Voice message";
            }
            if (message instanceof MessageContentType.Document && ((MessageContentType.Document) message).getDocumentUrl() != null) {
                String fileName = ((MessageContentType.Document) message).getDocumentFileName();
                return "\uD83D\uDCC4 " + (fileName != null && !fileName.isEmpty() ? fileName : "Document");
            }
            if (message instanceof MessageContentType.Link && ((MessageContentType.Link) message).getLinkUrl() != null) {
                MessageContentType.Link link = (MessageContentType.Link) message;
                StringBuilder label = new StringBuilder();
                if (link.getLinkTitle() != null) label.append(link.getLinkTitle()).append('\n');
                if (link.getLinkDesc() != null) label.append(link.getLinkDesc()).append('\n');
                return label.append(link.getLinkUrl()).toString();
            }
            return null;
        }

        private void show(TextView view, String value) {
            view.setText(value);
            view.setVisibility(value != null && !value.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
