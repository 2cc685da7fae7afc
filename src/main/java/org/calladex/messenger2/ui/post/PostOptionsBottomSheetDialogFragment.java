package org.calladex.messenger2.ui.post;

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

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.ui.explore.OnPostClickListener;

/**
 * Bottom sheet of actions for one post. Everyone can copy the text; the post's author can manage
 * its tags or delete it, and anyone else can report it. A pick goes to the listener and the sheet
 * then closes.
 */
public class PostOptionsBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private ListView optionsList;
    private ArrayAdapter<String> adapter;
    private final Post post;
    private final User user;
    private final OnPostClickListener listener;

    public PostOptionsBottomSheetDialogFragment() {
        this(null, null, null);
    }

    public PostOptionsBottomSheetDialogFragment(Post post, User user, OnPostClickListener listener) {
        this.post = post;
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
        if (post == null || listener == null) {
            // Re-created by the system without a post or listener; nothing to offer.
            dismiss();
            return;
        }

        List<String> options = new Vector<>();
        options.add("Copy text");
        // The author (post user id equals the given user's id) gets Manage tags and Delete;
        // everyone else gets Report spam.
        if (user != null && user.getId().equals(post.getUserId())) {
            options.add("Manage tags");
            options.add("Delete");
        } else {
            options.add("Report spam");
        }

        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, options);
        optionsList.setAdapter(adapter);

        optionsList.setOnItemClickListener((parent, view, position, id) -> {
            // Labels are matched lowercased, so each case must equal a label above in lowercase.
            String item = ((String) parent.getItemAtPosition(position)).toLowerCase();
            switch (item) {
                case "copy text":
                    listener.onCopyTextClicked(post);
                    break;
                case "manage tags":
                    listener.onPostTagClicked(post);
                    break;
                case "delete":
                    listener.onDeleteClicked(post);
                    break;
                case "report spam":
                    listener.onReportClicked(post);
                    break;
                default:
                    Log.e("calladex/fhchat", "Click on this option is not handled");
                    break;
            }
            dismiss();
        });
    }
}
