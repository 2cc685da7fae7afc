/*
 * Runs the onboarding step where the user picks interest tags, follows them on the server and
 * moves on. Featured tags are fetched over the shared socket connection into
 * UserInterestViewModel, whose two LiveData lists each rebuild a chip group. Tapping a suggestion
 * moves that tag into the selection and appends related tags to the suggestions. Closing a
 * selected chip moves the tag back. Next follows the selected tags, then saves the onboarding
 * stage, and only after both succeed does it open a referral permalink or the home screen.
 */
package org.calladex.messenger2.ui.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavDeepLinkBuilder;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class UserInterestFragment extends Fragment {
    /**
     * Set in onAttach, which runs before onCreateView, so every request method below can rely on
     * it being present.
     */
    private SocketConnection socketConnection;
    private UserInterestViewModel userInterestViewModel;
    /**
     * Holds the suggestion chips; mSelectionChipGrp holds the chips of the tags picked so far.
     */
    private ChipGroup chipGroup;
    private ChipGroup mSelectionChipGrp;
    private MaterialButton mNextBtn;
    private EditText mUserSearch;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host activity is MainActivity; hiding the bottom bar keeps this
        // step full screen.
        if (getActivity() != null)
            ((MainActivity)getActivity()).hideBottomBar();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Scoped to this fragment, so both tag lists live as long as the fragment and not beyond
        // it.
        userInterestViewModel = new ViewModelProvider(this)
                .get(UserInterestViewModel.class);
        View root = inflater.inflate(R.layout.fragment_user_interest,
                container, false
        );
        // Must run before the listeners below, which use the views that init looks up.
        init(root);

        mNextBtn.setOnClickListener(v->{
            List<Tag> tags = userInterestViewModel.getSelectedTags().getValue();
            // A null selection or fewer than two tags shows the toast and sends nothing.
            if (tags != null && tags.size() >=2) {
                for (Tag t : tags) {
                    Log.d("calladex/fhchat", "onCreateView: "+t.getId()+" title "+t.getTitle());
                }
                followTags(tags);
            } else AppUtils.showToast(getContext(),
                    "Please select at least 2 tags",
                    false);
        });

        userInterestViewModel.getTags().observe(getViewLifecycleOwner(), tags -> {
            if (tags != null) {
                // Every update clears the chip group, so an empty result leaves no chips shown.
                chipGroup.removeAllViews();
                for (Tag tag : tags) {
                    // Inflated with no parent so the chip can be added to chipGroup explicitly on
                    // the next lines.
                    Chip chip = (Chip) getLayoutInflater()
                            .inflate(R.layout.chip_user_interest_layout,
                                    null,
                                    false);
                    chip.setText(tag.getTitle());
                    chipGroup.addView(chip);
                    // The order matters: the tag joins the selection, leaves the suggestions, and
                    // then its related tags are requested and appended to the suggestions when the
                    // reply arrives.
                    chip.setOnClickListener(view->{
                        try {
                            userInterestViewModel.addSelectedTags(tag);
                            userInterestViewModel.removeTag(tag);
                            getRelevantTags(tag);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        });

        userInterestViewModel.getSelectedTags().observe(getViewLifecycleOwner(), tags -> {
            if (tags != null) {
                // Each change to the selection rebuilds this group from scratch, so the chips
                // always mirror the current list.
                mSelectionChipGrp.removeAllViews();
                for (Tag t_tags : tags) { Log.d("calladex/fhchat",
                        "onCreateView: selection tags id "+t_tags.getId()+
                                " tag title "+t_tags.getTitle());}

                for (Tag tag1:tags) {
                    Chip chip = (Chip) getLayoutInflater()
                            .inflate(R.layout.chip_create_post_layout,
                                    null,
                                    false);
                    chip.setText(tag1.getTitle());
                    // Removing the view at once gives instant feedback; removeSelectedTags then
                    // fires this observer, which rebuilds the group anyway, and addTag returns the
                    // tag to the suggestions unless a tag with its id is already there.
                    chip.setOnCloseIconClickListener(view -> {
                        mSelectionChipGrp.removeView(view);
                        try {
                            userInterestViewModel.removeSelectedTags(tag1);
                            userInterestViewModel.addTag(tag1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    mSelectionChipGrp.addView(chip);
                }
            }
        });


        // Only the search action is handled and consumed by returning true; other editor actions
        // fall through to the default handling.
        mUserSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (getActivity() != null) {
                    MainActivity.KeyBoard.hideForced(getActivity());
                    // A blank query falls back to the featured list instead of searching for an
                    // empty string.
                    if (!TextUtils.isEmpty(mUserSearch.getText().toString()))
                        searchTags(mUserSearch.getText());
                    else getTags();
                }

                return true;
            }
            return false;
        });

        // Clears the suggestions before the first fetch, so stale chips do not stay visible while
        // the request is in flight.
        userInterestViewModel.setTags(new Vector<>());
        getTags();
        return root;
    }

    /**
     * Sends only the ids of the selected tags; onboarding moves forward only from the success
     * callback.
     */
    private void followTags(List<Tag> selectedTags) {
        List<String> idList = new Vector<>();
        for (Tag t : selectedTags) idList.add(t.getId());

        socketConnection.followTags(idList, new SocketResponseHandler(getActivity()){
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("calladex/fhchat", "onFailed: " +
                        " follow tags failed");
                AppUtils.showToast(UserInterestFragment.this.getContext(),
                        "Please check your internet connection",
                        false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // Skipped when the fragment is no longer attached, since the next step needs the
                // activity.
                if (UserInterestFragment.this.getActivity() != null) setOnBoardUserInterest();

            }
        });
    }

    /**
     * Records the "userInterest" onboarding stage on the server. On success it updates the cached
     * user in MyApplication so the local copy agrees, then navigates.
     */
    private void setOnBoardUserInterest(){
        socketConnection.saveOnBoardingStatus("userInterest", true, new SocketResponseHandler(getActivity()){
            @Override
            public void onFailed() {
                super.onFailed();
                AppUtils.showToast(UserInterestFragment.this.getContext(),
                        "Error saving your interest. Please try again",
                        false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    if (UserInterestFragment.this.getActivity()!=null) {
                        MyApplication myApplication = (MyApplication)UserInterestFragment.this.getActivity().getApplication();
                        User user = myApplication.getUser_2();
                        user.setOnboardingStageComplete("userInterest");
                        myApplication.setUser(user);
                        // Reads the referral short code that MainActivity holds; null or empty
                        // means the normal home route.
                        final String shortCode =((MainActivity)UserInterestFragment.this.getActivity()).shortCode;
                        // A pending referral short code opens its permalink instead of the home screen
                        if (shortCode!=null && shortCode.length()>0){
                            Bundle bundle = new Bundle();
                            bundle.putString("shortCode", shortCode);

                            // Stores "done" under "isDone" in the "referrer_pref" preferences
                            // before the permalink is opened.
                            AppUtils.saveToCustomStringPreferences(
                                    UserInterestFragment.this.getContext(),
                                    "referrer_pref",
                                    "isDone",
                                    "done");

                            // Builds a pending intent for permalinkFragment with the short code as
                            // its argument and sends it; finishAffinity then closes the current
                            // activity task stack, including this screen.
                            new NavDeepLinkBuilder(UserInterestFragment.this.getActivity())
                                    .setGraph(R.navigation.mobile_navigation)
                                    .setDestination(R.id.permalinkFragment)
                                    .setArguments(bundle)
                                    .createPendingIntent()
                                    .send();
                            UserInterestFragment.this.getActivity().finishAffinity();

                        }
                        else {
                            Log.d("calladex/fhchat", "onInstallReferrerSetupFinished: shortCode not available");

                            // The navigation runs on the UI thread, and only when a parent
                            // fragment exists to look up the nav controller from.
                            UserInterestFragment.this.getActivity().runOnUiThread(()->{
                                if (getParentFragment()!=null) {
                                    NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_user_interest_to_navigation_home_new);
                                }
                            });
                        }
                    }
                } catch (JSONException | PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests tags related to a single tag id, with an empty string as the second argument. The
     * result is appended through addTags, which does not skip ids already present.
     */
    private void getRelevantTags(Tag tag) {
        List<String> mTags = new Vector<>();
        mTags.add(tag.getId());
        socketConnection.getRelevantTags(mTags, "", new SocketResponseHandler(getActivity()){
            @Override
            public void onFailed() {
                super.onFailed();

                Log.d("calladex/fhchat", "onFailed: getRelevant tags "+getException().getMessage());
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                try {
                    // A reply without a "tags" array throws JSONException, which is only logged,
                    // so the suggestions stay unchanged.
                    JSONArray jsonArray = getResponse().getJSONArray("tags");
                    List<Tag> list = JSONUtils.parseTags(jsonArray);
                    userInterestViewModel.addTags(list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Replaces the whole suggestion list with the search results instead of merging them, so
     * related tags added earlier are dropped.
     */
    private void searchTags(Editable text) {
        socketConnection.searchTagsv2(false,
                text.toString(), "featured",  1, 10,
                new SocketResponseHandler(getActivity()) {

                    @Override
                    public void onFailed() {
                        // On failure nothing is done beyond the base handler, so the previous
                        // suggestions stay on screen.
                        super.onFailed();
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        try {
                            JSONArray jsonArray = getResponse().getJSONArray("tags");
                            List<Tag> list = JSONUtils.parseTags(jsonArray);
                            userInterestViewModel.setTags(list);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Loads the default suggestions with the same call as searchTags, but with the first flag true
     * and an empty query; the result also replaces the list.
     */
    private void getTags() {
        socketConnection.searchTagsv2(true,
                "","featured",
                1, 10,
                new SocketResponseHandler(getActivity()) {

                    @Override
                    public void onFailed() {
                        super.onFailed();
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        try {
                            JSONArray jsonArray = getResponse().getJSONArray("tags");
                            Vector<Tag> list = JSONUtils.parseTags(jsonArray);
                            userInterestViewModel.setTags(list);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Looks up the four views once. The other members use these fields, so init must run before
     * any of them.
     */
    private void init(View root){
        chipGroup = root.findViewById(R.id.user_interest_chip_group);
        mSelectionChipGrp = root.findViewById(R.id.user_interest_selected_chip_grp);
        mNextBtn = root.findViewById(R.id.user_interest_next_btn);
        mUserSearch = root.findViewById(R.id.user_interest_search);
    }
}
