/*
 * Feeds a RecyclerView that lists the chat dialogs a share can be sent to, with one header row at
 * position 0 ahead of them. Adapter position 0 maps to the header and position n maps to dialogs
 * entry n - 1, so getItemCount, getItemViewType and onBindViewHolder must all agree on that
 * offset. Header taps go to the OnShareIntentClickListener and dialog-row taps go to the
 * OnDialogSelectedListener. setDialogs swaps in a whole list and redraws.
 */
package org.calladex.messenger2.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.ChatDialog;

public class ShareIntentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Starts as an empty Vector, so the count is 1 (header only) before setDialogs is called;
     * afterwards it holds the caller's list reference itself.
     */
    private List<ChatDialog> dialogs;
    private OnDialogSelectedListener listener;
    private OnShareIntentClickListener shareListener;
    /**
     * Read only when binding the header. When false, the create-post button and divider are
     * hidden, but the row still occupies position 0.
     */
    private boolean showHeader = true;
    private Context context;
    private MyApplication application;

    public ShareIntentAdapter(Context context, MyApplication application, OnDialogSelectedListener listener, OnShareIntentClickListener shareListener, boolean showHeader) {
        this.context = context;
        this.showHeader = showHeader;
        dialogs = new Vector<ChatDialog>();
        this.application = application;
        this.listener = listener;
        this.shareListener = shareListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view types come from getItemViewType, so only 0 and 1 are expected here.
        switch (viewType) {
            case TYPE_HEADER: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_intent_header_item, parent, false);
                return new HeaderViewHolder(v);
            }
            case TYPE_ITEM: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_intent_dialog_list_item, parent, false);
                return new DialogViewHolder(v);
            }
            default : {
                throw new IllegalArgumentException("Invalid view type supplied.");
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            HeaderViewHolder h = (HeaderViewHolder)holder;
            if (showHeader) {
                h.mHeaderContainer.setVisibility(View.VISIBLE);
                // Passes the header's adapter position, which is always 0 given isPositionHeader.
                h.mCreatePostBtn.setOnClickListener((view) -> {
                    Log.e("msgapp/chat", "onBindViewHolder: header clicked");
                    // header clicked
                    shareListener.onHeaderClicked(position);
                });
            } else {
                // The header container's visibility is left as it is; only the button and divider
                // are hidden.
                h.mCreatePostBtn.setVisibility(View.GONE);
                h.divider.setVisibility(View.GONE);
            }
        } else if (getItemViewType(position) == TYPE_ITEM) {
            // decrease by 1 for the header
            // index out of bounds if not
            DialogViewHolder p = (DialogViewHolder)holder;
            // Example: with three dialogs, positions 1 to 3 read entries 0 to 2; without the minus
            // one, position 3 would read past the end.
            ChatDialog dialog = dialogs.get(position - 1);
            p.mUserTitle.setText(dialog.getDialogName());
            String pic = dialog.getDialogPhoto();
            if (pic != null) {
                Glide.with(context).load(pic).apply(RequestOptions.circleCropTransform()).into(p.mProfileImg);
            } else {
                // A recycled holder may still show, or still be loading, a previous dialog's
                // photo, so the pending load is cleared and the image emptied.
                Glide.with(context).clear(p.mProfileImg);
                p.mProfileImg.setImageDrawable(null);
            }
            // The lambda captures this row's dialog object, so it only changes on a rebind, which
            // setDialogs triggers.
            p.mUserContainer.setOnClickListener((view) -> listener.onDialogSelected(dialog));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position)) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Example: 5 dialogs give 6 rows, and an empty list still yields the single header row.
     */
    @Override
    public int getItemCount() {
        // +1 for the first header item
        return dialogs.size() + 1;
    }

    // widgets
    public static class DialogViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mProfileImg;
        private final TextView mUserTitle;
        private final ConstraintLayout mUserContainer;

        public DialogViewHolder(View v) {
            super(v);
            mProfileImg = (ImageView) v.findViewById(R.id.dialog_image);
            mUserTitle = (TextView) v.findViewById(R.id.dialog_name);
            mUserContainer = (ConstraintLayout) v.findViewById(R.id.dialog_container);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private Button mCreatePostBtn;
        private View divider;
        private ConstraintLayout mHeaderContainer;

        public HeaderViewHolder(View v) {
            super(v);
            divider = v.findViewById(R.id.divider);
            mHeaderContainer = (ConstraintLayout) v.findViewById(R.id.share_intent_header_container);
            mCreatePostBtn = (Button) v.findViewById(R.id.share_header_create_post_btn);
        }
    }

    /**
     * Replaces the list reference rather than merging entries, then redraws every row, since no
     * finer-grained change notification is computed.
     */
    public void setDialogs(List<ChatDialog> newDialogsList) {
        dialogs = newDialogsList;
        notifyDataSetChanged();
    }

    // boolean to check if a view is a header
    private boolean isPositionHeader(int position) {
        return position == 0;
    }
}
