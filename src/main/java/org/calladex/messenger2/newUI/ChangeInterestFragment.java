/*
 * Screen where the user edits followed tags: a chip group of followed tags above a searchable
 * group of tags not yet followed, both fed from a fragment-scoped ChangeInterestViewModel. Server
 * requests go through the SocketConnection singleton with SocketResponseHandler subclasses whose
 * onSuccess writes parsed tags into the ViewModel, and the LiveData observers rebuild the chips.
 * Tapping an unfollowed chip only moves it locally, while removing a followed chip also sends an
 * unfollow request at once. Save sends the whole followed id list and, on success, navigates to
 * the home screen.
 */
package org.calladex.messenger2.newUI;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;

public class ChangeInterestFragment extends Fragment {

    private ChangeInterestViewModel changeInterestViewModel;
    private ChipGroup mFollowedChipGrp;
    private ChipGroup mUnfollowedChipGrp;
    private MaterialButton mSaveBtn;
    private EditText mUserSearch;
    /**
     * Last submitted search text, read by every unfollowed-tag fetch; reset to "" when the box is
     * blank.
     */
    private String query = "";
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView issues the first
     * requests.
     */
    private SocketConnection socketConnection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Scoped to this fragment, so both tag lists live as long as the fragment rather than the
        // activity.
        changeInterestViewModel =
                new ViewModelProvider(this).get(ChangeInterestViewModel.class);
        View root = inflater.inflate(R.layout.fragment_change_interest, container, false);
        init(root);
        if (getActivity() != null) {
            // Back press pops MainActivity's nav controller; the callback is tied to the view
            // lifecycle so it goes away with the view.
            getActivity().getOnBackPressedDispatcher().
                    addCallback(getViewLifecycleOwner(),
                new OnBackPressedCallback(true /* enabled by default */) {
                    @Override
                    public void handleOnBackPressed() { ((MainActivity) getActivity()).navController.popBackStack();
                    }
                }
            );
        }
        mSaveBtn.setOnClickListener(v -> followTag());

        changeInterestViewModel.getFollowedTags().observe(getViewLifecycleOwner(), followedTagList -> {
            if (followedTagList != null) {
                // Chips are rebuilt from scratch on every change, so each addition or removal
                // redraws the whole group.
                mFollowedChipGrp.removeAllViews();
                for (Tag tag : followedTagList) {
                    Log.d("calladex/fhchat", "onCreateView: selection tags id " + tag.getId() + " tag title " + tag.getTitle());
                }
                // Reversing a copy shows the most recently appended tags first without reordering
                // the ViewModel's list, e.g. [A, B, C] is shown as C, B, A.
                List<Tag> shownTags = new ArrayList<>(followedTagList);
                Collections.reverse(shownTags);
                for (Tag tag : shownTags) {
                    Chip chip = (Chip) getLayoutInflater().inflate(R.layout.chip_create_post_layout, null, false);
                    chip.setText(tag.getTitle());
                    // Closing a chip unfollows on the server at once and moves the tag to the
                    // unfollowed list; the observers then redraw both groups.
                    chip.setOnCloseIconClickListener(v -> {
                        mFollowedChipGrp.removeView(v);
                        try {
                            changeInterestViewModel.removeFollowedTag(tag);
                            unfollowTag(tag);
                            changeInterestViewModel.addUnfollowedTag(tag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    mFollowedChipGrp.addView(chip);
                }
            }
        });

        changeInterestViewModel.getUnFollowedTags().observe(getViewLifecycleOwner(), unfollowedTagList -> {
            // A null or empty result leaves the group empty.
            mUnfollowedChipGrp.removeAllViews();
            if (unfollowedTagList != null && unfollowedTagList.size() > 0) {
                 for (Tag tag : unfollowedTagList) {
                    Chip chip = (Chip) getLayoutInflater().inflate(R.layout.chip_user_interest_layout, null, false);
                    chip.setText(tag.getTitle());
                    mUnfollowedChipGrp.addView(chip);
                    // Selecting only moves the tag between the ViewModel lists; nothing reaches
                    // the server until Save.
                    chip.setOnClickListener(v -> {
                        try {
                            changeInterestViewModel.addFollowedTag(tag);
                            changeInterestViewModel.removeUnfollowedTags(tag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                 }
            }
        });


         // Only the IME search action is consumed; returning false lets other editor actions keep
         // their default handling.
         mUserSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (getActivity() != null) {
                    MainActivity.KeyBoard.hideForced(getActivity());
                    if (!TextUtils.isEmpty(mUserSearch.getText().toString()))
                        query = mUserSearch.getText().toString();
                    else
                        query = "";

                    getUnfollowedTags();
                }
                return true;
            }
            return false;
        });

        // Both lists are fetched on every view creation, and each reply replaces the matching
        // ViewModel list.
        getUserTags();
        getUnfollowedTags();

        return root;
    }

    /**
     * Requires at least two followed tags, e.g. with only one tag a toast is shown and nothing is
     * sent.
     */
    private void followTag() {
        List<Tag> followedTagList = changeInterestViewModel.getFollowedTags().getValue();
        if (followedTagList == null || followedTagList.size() < 2) {
            AppUtils.showToast(getContext(),"Please select at least 2 tags", false);
            return;
        }

        // Only ids are sent, in the ViewModel's order, not the reversed display order.
        List<String> followTagListId = new Vector<>();
        for(Tag tag : followedTagList) {
            followTagListId.add(tag.getId());
        }
        // getActivity() is read now, so callbacks run on the UI thread only if the fragment was
        // attached at this moment.
        SocketResponseHandler socketResponseHandler = new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("calladex/fhchat", "onFailed:  follow tags failed");
                AppUtils.showToast(getContext(), "Please check your internet connection", false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // Navigation is skipped when the fragment has lost its activity or has no parent
                // fragment by the time the reply arrives.
                if(getActivity() != null) {
                    if (getParentFragment() != null) {
                        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_change_interest_to_navigation_home_new);
                    }
                }
            }
        };
        socketConnection.followTags(followTagListId, socketResponseHandler);
    }

    /**
     * The result is only logged; the caller has already updated the ViewModel, so a failure leaves
     * the local lists as they are.
     */
    public void unfollowTag(Tag tag) {
        SocketResponseHandler socketResponseHandler = new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.e("calladex/fhchat", "onSuccess: unfollow success");
            }
        };
        socketConnection.unfollowTag(tag.getId(), socketResponseHandler);
    }

    private void getUnfollowedTags() {
        SocketResponseHandler socketResponseHandler = new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    // Replaces the unfollowed list with the parsed "tags" array; a reply without
                    // that array is logged and leaves the list unchanged.
                    Vector<Tag> tagsList =  JSONUtils.parseTags(getResponse().getJSONArray("tags"));
                    changeInterestViewModel.setUnFollowedTags(tagsList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
        // Reads query at call time, so the search listener only has to update it before calling.
        socketConnection.searchTagsv2(true, query, "not_followed", 1, Constants.PAGING_LIMIT, socketResponseHandler);
    }

    private void getUserTags() {
        SocketResponseHandler socketResponseHandler = new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    // Same parsing as getUnfollowedTags, but the result becomes the followed list
                    // shown in the top group.
                    Vector<Tag> tagsList =  JSONUtils.parseTags(getResponse().getJSONArray("tags"));
                    changeInterestViewModel.setFollowedTags(tagsList);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        socketConnection.getUserTags(  "", 1, Constants.PAGING_LIMIT, socketResponseHandler);
    }
    /**
     * Must run before any listener or observer is attached, since they all use these fields.
     */
    private void init(View root) {
        mFollowedChipGrp = root.findViewById(R.id.change_interest_selected_chip_grp);
        mUnfollowedChipGrp = root.findViewById(R.id.change_interest_chip_group);
        mSaveBtn = root.findViewById(R.id.change_interest_next_btn);
        mUserSearch = root.findViewById(R.id.change_interest_search);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host is MainActivity, as the back handler does.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideBottomBar();
        }
    }
}
