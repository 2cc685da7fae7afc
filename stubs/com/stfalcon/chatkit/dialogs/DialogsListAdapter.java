// Stand-in for ChatKit's DialogsListAdapter (library not served by any registry): shows conversations in the app's row layout through
// its DialogViewHolder subclass, which binds the views named dialogAvatar, dialogName, dialogLastMessage, dialogDate, dialogUnreadBubble.
package com.stfalcon.chatkit.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class DialogsListAdapter<DIALOG extends IDialog> extends RecyclerView.Adapter<DialogsListAdapter.DialogViewHolder> {

    public interface OnDialogClickListener<DIALOG extends IDialog> {
        void onDialogClick(DIALOG dialog);
    }

    private final int itemLayoutId;
    private final Class<? extends DialogViewHolder> holderClass;
    private final ImageLoader imageLoader;
    private final List<DIALOG> items = new ArrayList<>();
    private OnDialogClickListener<DIALOG> onDialogClickListener;
    private DateFormatter.Formatter datesFormatter;

    /** holderClass needs a constructor taking the inflated itemLayoutId view. */
    public DialogsListAdapter(int itemLayoutId, Class<? extends DialogViewHolder> holderClass, ImageLoader imageLoader) {
        this.itemLayoutId = itemLayoutId;
        this.holderClass = holderClass;
        this.imageLoader = imageLoader;
    }

    public void setItems(List<DIALOG> dialogs) {
        items.clear();
        if (dialogs != null) items.addAll(dialogs);
        notifyDataSetChanged();
    }

    /** Replaces the dialog with the same id and redraws its row. */
    public void updateItemById(DIALOG dialog) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() != null && items.get(i).getId().equals(dialog.getId())) {
                items.set(i, dialog);
                notifyItemChanged(i);
                return;
            }
        }
    }

    public void setOnDialogClickListener(OnDialogClickListener<DIALOG> onDialogClickListener) {
        this.onDialogClickListener = onDialogClickListener;
    }

    public void setDatesFormatter(DateFormatter.Formatter datesFormatter) {
        this.datesFormatter = datesFormatter;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public DialogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        try {
            Constructor<? extends DialogViewHolder> constructor = holderClass.getDeclaredConstructor(View.class);
            constructor.setAccessible(true);
            return constructor.newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + holderClass.getName() + "(View)", e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull DialogViewHolder holder, int position) {
        holder.imageLoader = imageLoader;
        holder.datesFormatter = datesFormatter;
        holder.onDialogClickListener = onDialogClickListener;
        holder.onBind(items.get(position));
    }

    /** Binds a dialog's photo, name, last message, its date and the unread count; subclasses add their own views. */
    public static class DialogViewHolder<DIALOG extends IDialog> extends RecyclerView.ViewHolder {
        ImageLoader imageLoader;
        DateFormatter.Formatter datesFormatter;
        OnDialogClickListener<DIALOG> onDialogClickListener;
        private final ImageView avatar;
        private final TextView name;
        private final TextView lastMessage;
        private final TextView date;
        private final TextView unreadBubble;

        /**
         * Only these five views are bound in this stub. ChatKit's DialogViewHolder also fills
         * others, such as the last message author's avatar (dialogLastMessageUserAvatar), which
         * here keep whatever the row layout gives them.
         */
        public DialogViewHolder(View itemView) {
            super(itemView);
            avatar = find("dialogAvatar");
            name = find("dialogName");
            lastMessage = find("dialogLastMessage");
            date = find("dialogDate");
            unreadBubble = find("dialogUnreadBubble");
        }

        private <V extends View> V find(String idName) {
            Context context = itemView.getContext();
            int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
            return id != 0 ? itemView.findViewById(id) : null;
        }

        public void onBind(DIALOG dialog) {
            if (avatar != null) {
                avatar.setImageDrawable(null);
                if (imageLoader != null && dialog.getDialogPhoto() != null && !dialog.getDialogPhoto().isEmpty()) {
                    imageLoader.loadImage(avatar, dialog.getDialogPhoto(), null);
                }
            }
            if (name != null) name.setText(dialog.getDialogName());
            IMessage last = dialog.getLastMessage();
            if (lastMessage != null) lastMessage.setText(last == null ? "" : preview(last));
            if (date != null) {
                date.setText(last == null || last.getCreatedAt() == null ? "" : datesFormatter != null
                        ? datesFormatter.format(last.getCreatedAt())
                        : DateFormatter.format(last.getCreatedAt(), DateFormatter.Template.STRING_DAY_MONTH_YEAR));
            }
            if (unreadBubble != null) {
                unreadBubble.setText(String.valueOf(dialog.getUnreadCount()));
                unreadBubble.setVisibility(dialog.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
            }
            itemView.setOnClickListener(v -> {
                if (onDialogClickListener != null) onDialogClickListener.onDialogClick(dialog);
            });
        }

        private static String preview(IMessage message) {
            if (message.getText() != null && !message.getText().isEmpty()) return message.getText();
            String mediaType = message.getMediaType();
            return mediaType != null && !mediaType.isEmpty() ? "[" + mediaType + "]" : "";
        }
    }
}
