/*
 * Offers actions for a single post in a bottom sheet. The post is reached through one of three
 * wrappers: a HomeFeed, a SearchItem or a TagItem. The menu holds "Copy text" plus "Delete" when
 * the post's author is the current user, or "Report spam" otherwise. A tapped option goes to
 * OnPostClickListener2 for tag and home-feed posts, or to SearchItemClickListener for search
 * posts. The sheet closes after every tap.
 */
package org.calladex.messenger2.newUI;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.HomeFeed;
import org.calladex.messenger2.models.SearchItem;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.newUI.modals.TagItem;
import org.calladex.messenger2.ui.OnPostClickListener2;
import org.calladex.messenger2.ui.SearchItemClickListener;

public class PostOptionBottomSheet extends BottomSheetDialogFragment {
    private ListView optionsList;
    private ArrayAdapter<String> adapter;
    private final OnPostClickListener2 listener;
    private final SearchItemClickListener searchItemClickListener;
    private HomeFeed homeFeed;
    private User user;
    private SearchItem searchItem;
    private TagItem tagItem;

    /**
     * Passes null for everything, so a sheet built this way dismisses itself in onActivityCreated.
     */
    public PostOptionBottomSheet() {
        this(null, null, null, null, null, null);
    }

    /**
     * At least one of searchItem, homeFeed or tagItem must be non-null, because onActivityCreated
     * reads the owner from tagItem when the other two are null.
     */
    public PostOptionBottomSheet(SearchItem searchItem, HomeFeed homeFeed, TagItem tagItem, User user, OnPostClickListener2 listener, SearchItemClickListener searchItemClickListener) {
        this.listener = listener;
        this.searchItemClickListener = searchItemClickListener;
        this.homeFeed = homeFeed;
        this.user = user;
        this.tagItem = tagItem;
        this.searchItem = searchItem;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_post_options, container, false);
        optionsList = view.findViewById(R.id.optionsList);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (user == null) {
            // Re-created by the system without a post or listener; nothing to offer.
            dismiss();
            return;
        }

        String ownerId;
        // The owner is looked up in the order homeFeed, searchItem, tagItem, while the click
        // handler below checks tagItem first.
        if(homeFeed != null) ownerId = homeFeed.getPost().getUserId();
        else if(searchItem != null) ownerId = searchItem.getPost().getUserId();
        else ownerId = tagItem.getPost().getUserId();
        List<String> options = new Vector<String>();
        options.add("Copy text");
        // Example: an ownerId equal to user.getId() gives ["Copy text", "Delete"]; any other id
        // gives ["Copy text", "Report spam"].
        if(ownerId.equals(user.getId())) options.add("Delete");
        else options.add("Report spam");

        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, options);
        optionsList.setAdapter(adapter);

        optionsList.setOnItemClickListener((parent, view, position, id) -> {
            // The option text is lowercased to match the lowercase case labels, so renaming an
            // option above means changing its label here too.
            String itemText = ((String) parent.getItemAtPosition(position)).toLowerCase();
            switch (itemText) {
                case "copy text":
                    if(tagItem != null) listener.onCopyTextClicked(tagItem.getPost());
                    else if(homeFeed != null) listener.onCopyTextClicked(homeFeed.getPost());
                    else if(searchItem != null) searchItemClickListener.onCopyTextClicked(searchItem.getPost());
                    break;
                case "report spam":
                    if(tagItem != null) listener.onReportClicked(tagItem.getPost());
                    else if(homeFeed != null) listener.onReportClicked(homeFeed.getPost());
                    else if(searchItem != null) searchItemClickListener.onReportClicked(searchItem.getPost());
                    break;
                case "delete":
                    if(tagItem != null) listener.onDeleteClicked(tagItem, tagItem.getPost());
                    else if(homeFeed != null) listener.onDeleteClicked(homeFeed, homeFeed.getPost());
                    else if(searchItem != null) searchItemClickListener.onDeleteClicked(searchItem, searchItem.getPost());
                    break;
                default:
                    Log.e("calladex/fhchat", "Click on this option is not handled");
                    break;
            }
            // Runs after every branch, including the unhandled default.
            dismiss();
        });
    }
}
