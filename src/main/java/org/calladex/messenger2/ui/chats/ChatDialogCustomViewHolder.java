/*
 * Binds one chat-list row through the base holder, then sets the row's online indicator image:
 * hidden for community pages, and for other dialogs shown only while the dialog reports itself
 * online.
 */
package org.calladex.messenger2.ui.chats;

import android.view.View;
import android.widget.ImageView;

import com.stfalcon.chatkit.dialogs.DialogsListAdapter;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.ChatDialog;

public class ChatDialogCustomViewHolder extends DialogsListAdapter.DialogViewHolder<ChatDialog> {

    private ImageView onlineView;
    public ChatDialogCustomViewHolder(View itemView) {
        super(itemView);

        // The row layout must contain the R.id.online view; otherwise findViewById returns null
        // and onBind fails at the first setVisibility call.
        onlineView = itemView.findViewById(R.id.online);
    }

    @Override
    public void onBind(ChatDialog dialog) {
        super.onBind(dialog);

        if (dialog.isCommunityPage()) {
            onlineView.setVisibility(View.GONE);
        } else {
            // The indicator is hidden first, so a recycled row that showed it for an earlier
            // dialog does not keep it.
            onlineView.setVisibility(View.GONE);
            if (dialog.isOnline()) {
                onlineView.setVisibility(View.VISIBLE);
            } else {
                onlineView.setVisibility(View.GONE);
            }
        }
    }
}
