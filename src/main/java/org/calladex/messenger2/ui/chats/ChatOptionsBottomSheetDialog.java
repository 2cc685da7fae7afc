/*
 * Shows a bottom sheet of actions for one chat message and passes the chosen action to an
 * OnMessageOptionsListener. onActivityCreated builds the menu: "Copy text" always, then "Delete"
 * for the user's own messages or "Report spam" for anyone else's. A click is matched by its
 * lower-cased label and forwarded to the listener, and the sheet then dismisses itself. Cancelling
 * the sheet calls onDialogCancel instead.
 */
package org.calladex.messenger2.ui.chats;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Vector;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.User;

public class ChatOptionsBottomSheetDialog extends BottomSheetDialogFragment {

    private ListView optionsList;
    private ChatMessage chatMessage;
    private User user;
    private Context context;
    private ArrayAdapter<String> adapter;
    private final OnMessageOptionsListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The saved context feeds the ArrayAdapter; onAttach runs before onActivityCreated, so it
        // is set by then.
        this.context = context;
    }

    /**
     * The framework uses this constructor when it re-creates the fragment, which leaves the
     * message, user and listener null; onActivityCreated then dismisses the sheet.
     */
    public ChatOptionsBottomSheetDialog() {
        this(null, null, null);
    }

    public ChatOptionsBottomSheetDialog(ChatMessage chatMessage, User user,  OnMessageOptionsListener listener) {
        this.chatMessage = chatMessage;
        this.user = user;
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_post_options, container, false);

        optionsList = view.findViewById(R.id.optionsList);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (chatMessage == null || listener == null) {
            // Re-created by the system without a message or listener; nothing to offer.
            dismiss();
            return;
        }

        Vector<String> menuOptions = new Vector<>();
        menuOptions.add("Copy text");

        // Ownership is decided by comparing the sender id with the user's id. user is not checked
        // above, so it must be non-null whenever a message and listener are given.
        if (chatMessage.getFromUserId().equals(user.getId())) {
            menuOptions.add("Delete");
        } else {
            menuOptions.add("Report spam");
        }

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, menuOptions);

        optionsList.setAdapter(adapter);

        optionsList.setOnItemClickListener((adapterView, view, i, l) -> {
            // Labels are lower-cased before matching, so each case must equal its added label in
            // lower case. A renamed label without a matching case falls to the default branch,
            // which only logs.
            String item = ((String) adapterView.getItemAtPosition(i)).toLowerCase();

            switch (item) {
                case "copy text":
                    listener.onMessageCopy(chatMessage);
                    break;
                case "report spam":
                    listener.onMessageReport(chatMessage);
                    break;
                case "delete":
                    listener.onMessageDelete(chatMessage);
                    break;
                default:
                    Log.e("calladex/fhchat", "Click on this option is not handled");
                    break;
            }
            // The sheet is dismissed after every click, including unhandled ones.
            this.dismiss();
        });
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);

        // Runs when the user cancels the sheet, for example with back or an outside tap, not when
        // a menu click dismisses it.
        listener.onDialogCancel();
    }
}
