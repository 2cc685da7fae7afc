/*
 * Shows a community's about page: description, member count, location, website, owner card, tag
 * chips and a paged list of members, plus an invite button that opens the system share sheet. The
 * community comes from an activity-scoped TownLandingViewModel. Members are fetched over the
 * socket connection ten per page and stored in an AboutViewModel scoped to the parent fragment,
 * and the list adapter observes that model. The swipe refresh, the scroll listener and the fetch
 * callbacks share three paging fields. A fetch for page 1 replaces the stored members, and any
 * later page appends to them.
 */
package org.calladex.messenger2.ui.explore.community.about;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.newUI.town_landing.TownLandingViewModel;
import org.calladex.messenger2.ui.explore.newExplore.OnMemberClickListener;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.NestedScrollLoadMoreListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMemberClickListener so that taps on rows of the member list come back to
 * onProfileClicked.
 */
public class AboutFragment extends Fragment implements OnMemberClickListener {

    private static final String TAG = "messenger/chat";

    private Community community;
    private TextView mLocationName;
    private TextView mWebsiteLink;
    private ConstraintLayout mLoadingContainer;
    private ConstraintLayout mNoDataContainer;
    private ConstraintLayout mAboutContainer;
    private ConstraintLayout mAdminContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView mAdminName;
    private ImageFilterView mAdminImage;
    private TextView mTagText;
    private TextView mAdminBio;
    private View view;
    private ChipGroup mTagChipGrp;

    private SocketConnection socketConnection;

    /**
     * One-based page number sent with each member request. Load-more raises it, a failed later
     * page lowers it again, and a refresh or a new community resets it to 1.
     */
    private int currentPage = 1;
    /**
     * True while a member request is in flight. It is set before the request and cleared in both
     * callbacks, so the scroll listener cannot start a second load for the same page.
     */
    private boolean isScrollLoading = false;
    /**
     * Set once a page comes back with no users, which stops further load-more until paging is
     * reset.
     */
    private boolean isLastPage = false;

    private AboutViewModel aboutViewModel;

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the inflated layout; onCreateView sets it again, and updateUI
        // needs it to find its views.
        view = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The socket connection is obtained here, before onCreateView, invite and getMembers use
        // it.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Because the member model is scoped to the parent fragment, the loaded list survives
        // recreation of this fragment's view. The community model is activity-scoped.
        aboutViewModel = new ViewModelProvider(requireParentFragment()).get(AboutViewModel.class);
        TownLandingViewModel model = new ViewModelProvider(requireActivity()).get(TownLandingViewModel.class);

        view = inflater.inflate(R.layout.fragment_community_about, container, false);


        // Must run before the listeners below, which use fields that init fills, such as
        // mWebsiteLink and swipeRefreshLayout.
        init();


        mWebsiteLink.setOnClickListener(clickedView -> {
            String web = community.getWebsite();
            // A bare host name gets an http scheme so that Uri.parse yields a URL a browser can
            // open. A value already beginning with http or https is left unchanged.
            if (!web.startsWith("http")) {
                web = "http://" + web;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
            startActivity(browserIntent);
        });

        RecyclerView memberLst = view.findViewById(R.id.community_landing_about_member_list);

        // The adapter is built only when attached to an activity, because the current user's id
        // comes from the application object. The adapter uses that id to ignore taps on the user's
        // own row.
        if (getActivity() != null) {
            AboutMemberListAdapter adapter = new AboutMemberListAdapter(new Vector<>(), new HashMap<>(),
                    ((MyApplication) getActivity().getApplication()).getUser_2().getId(), this);

            RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            memberLst.setLayoutManager(linearLayoutManager);
            memberLst.setItemAnimator(new DefaultItemAnimator());
            memberLst.setNestedScrollingEnabled(true);

            memberLst.setAdapter(adapter);

            // LiveData delivers its current value on observe, so a list already held by the
            // parent-scoped model appears at once.
            aboutViewModel.getUsers().observe(getViewLifecycleOwner(), adapter::setUsers);
            aboutViewModel.getUserCommunities().observe(getViewLifecycleOwner(), adapter::setUserCommunityHashMap);


        }

        aboutViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            if (isLoading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoDataContainer.setVisibility(View.GONE);
            } else {
                                mLoadingContainer.setVisibility(View.GONE);
                // Runs only when loading ends, so the empty state appears only after a fetch has
                // finished with no members in total.
                checkMembers(aboutViewModel.getUsers().getValue());
            }
        });

        // Every non-null community emission redraws the header and requests the first page of
        // members again.
        model.getCommunity().observe(getViewLifecycleOwner(), community -> {
            if (community != null) {
                this.community = community;
                updateUI();
                // Paging is reset before the fetch so the response replaces the list rather than
                // appending to it. This also re-enables load-more if the previous community had
                // reached its last page.
                isLastPage = false;
                currentPage = 1;
                getMembers("from getCommunity observer");
            }
        });
        LinearLayout aboutAddMemberContainer = view.findViewById(R.id.about_add_member_container);
        aboutAddMemberContainer.setOnClickListener(clickedView -> {

            Bundle params = new Bundle();
            params.putString("userId",((MyApplication) getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("community_about_invite_clicked", params);

            invite();
        });
        // Pull-to-refresh restarts from page 1; onSuccess then replaces the stored users and
        // membership map.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            isLastPage = false;
            currentPage = 1;
            getMembers("from swipe refresh layout");
        });

        // The community field outlives the view on the same instance, so the header can be redrawn
        // and page 1 requested before the observer delivers.
        if (community != null) {
            updateUI();
            isLastPage = false;
            currentPage = 1;
            getMembers("fromOnCreate when community not null");
        }

        NestedScrollView nestedScrollView = view.findViewById(R.id.community_about_nested_scroll_view);
        // isLoading and isLastPage expose the paging flags to this listener, and loadMoreItems is
        // its request for the next page.
        nestedScrollView.setOnScrollChangeListener(new NestedScrollLoadMoreListener() {
            @Override
            protected void loadMoreItems() {
                // The flag is set before the page advances so that further scroll events see a
                // load already in flight.
                isScrollLoading = true;
                currentPage += 1;
                getMembers("From load more");
            }

            @Override
            public boolean isLastPage() {
                return isLastPage;
            }

            @Override
            public boolean isLoading() {
                return isScrollLoading;
            }

            @Override
            public void OnScrollDown() {

            }

            @Override
            public void onScrollUp() {

            }
        });

        return view;
    }


    /**
     * Only toggles the empty-state container. With zero users it shows, and with one or more it
     * hides; the loading container is handled by the caller.
     */
    private void checkMembers(List<User> users) {
        if (users.size() == 0) {
            mNoDataContainer.setVisibility(View.VISIBLE);
        } else {
            mNoDataContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server to create an invitation for the current community. On success it shares the
     * returned text; on failure it logs and shows a toast.
     */
    private void invite() {
        socketConnection.inviteToCommunity(community.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();

                Log.e(TAG, "onFailed: Failed invite to community");

                AppUtils.showToast(AboutFragment.this.getContext(), "Failed to invite", false);

            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    // The share text is read from the "sharerText" key. If it cannot be read, only
                    // the stack trace is printed and no share sheet opens.
                    String inviteText = JSONUtils.getStringFromJSON(getResponse(), "sharerText");

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, inviteText);
                    shareIntent.setType("text/plain");

                    // A null title lets the system supply its default chooser heading.
                    Intent share = Intent.createChooser(shareIntent, null);
                    startActivity(share);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Redraws the header from the community field. It needs the inflated view with init already
     * run, and does nothing while no community is set.
     */
    private void updateUI() {
        if (community == null) {
            return;
        }

        TextView desc = view.findViewById(R.id.community_landing_about_desc_txt);
        TextView memberCountTxt = view.findViewById(R.id.about_community_members_txt);

        desc.setText(community.getDescription());

        String website = community.getWebsite();

        // The count comes from the community itself, not from the loaded list. A community with
        // 250 members shows "250 members" even when only the first page of 10 is loaded.
        memberCountTxt.setText(String.format("%d members", community.getMembersCount()));

        String location = community.getLocationStr();

        // An empty location or website hides its row. These getters are expected to be non-null
        // here, since length() is called on them.
        if (location.length() > 0) {
            mLocationName.setText(location);
            mLocationName.setVisibility(View.VISIBLE);
        } else {
            mLocationName.setVisibility(View.GONE);
        }

        if (website.length() > 0) {
            mWebsiteLink.setText(website);
            mWebsiteLink.setVisibility(View.VISIBLE);
        } else {
            mWebsiteLink.setVisibility(View.GONE);
        }

        // The owner card appears only when the community has an owner. The bio row inside it hides
        // when the bio is null or empty.
        if (community.getOwner() != null) {
            mAdminContainer.setVisibility(View.VISIBLE);
            mAdminName.setText(community.getOwner().getFullName());
            if (community.getOwner().getBio() != null && community.getOwner().getBio().length() > 0) {
                mAdminBio.setVisibility(View.VISIBLE);
                mAdminBio.setText(community.getOwner().getBio());
            } else {
                mAdminBio.setVisibility(View.GONE);
            }
            Glide.with(getContext()).load(community.getOwner().getProfilePicUri())
                    .apply(RequestOptions.circleCropTransform())
                    .into(mAdminImage);
        } else {
            mAdminContainer.setVisibility(View.GONE);
        }

        List<Tag> tags = community.getTags();
        if (tags.size() > 0) {
            mTagText.setVisibility(View.VISIBLE);
            mTagChipGrp.setVisibility(View.VISIBLE);
            // Old chips are removed first, because updateUI runs on every community update and
            // would otherwise pile up duplicate tags.
            mTagChipGrp.removeAllViews();

            for (Tag tag : tags) {
                // Inflated with no parent, so the chip takes its layout parameters from the
                // ChipGroup when it is added.
                Chip chip = (Chip) getLayoutInflater().inflate(R.layout.home_feed_chips, null, false);
                chip.setText(tag.getTitle());
                mTagChipGrp.addView(chip);

                // Each chip captures its own tag, which is passed serialized under "tag" to the
                // tag screen.
                chip.setOnClickListener(clickedView -> {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("tag", tag);
                    Navigation.findNavController(clickedView).navigate(R.id.action_navigation_town_to_navigation_tag, bundle);
                });
            }
        } else {
            mTagText.setVisibility(View.GONE);
            mTagChipGrp.setVisibility(View.GONE);
        }

    }

    /**
     * Requests the member page at currentPage, 10 users per page. The result goes into the view
     * model, and the callbacks update the paging flags.
     */
    private void getMembers(String where) {

        if (community == null) {
            return;
        }

        if (getActivity() != null) {
            // The view changes are posted to the UI thread. The refresh indicator shows for every
            // page, but the full loading state and the in-flight flag are set here only for page
            // 1; later pages set the flag in loadMoreItems.
            getActivity().runOnUiThread(() -> {
                swipeRefreshLayout.setRefreshing(true);

                if (currentPage == 1) {
                    isScrollLoading = true;
                    aboutViewModel.setLoading(true);
                }
            });

        }


        socketConnection.getCommunityMembers(community.getId(), false, "", currentPage, 10, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                // A failed later page steps back so the next load-more retries it. For example, if
                // page 3 fails, currentPage returns to 2 and the next scroll asks for 3 again.
                // Page 1 stays at 1.
                if (currentPage > 1) {
                    currentPage -= 1;
                }
                isScrollLoading = false;
                aboutViewModel.setLoading(false);
                swipeRefreshLayout.setRefreshing(false);
                Log.e(TAG, "onFailed: Handle get community members failed");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                JSONObject response = getResponse();

                // Cleared before parsing so that a malformed response cannot leave load-more
                // blocked.
                isScrollLoading = false;

                try {

                    JSONArray usersArr = response.getJSONArray("users");

                    List<User> users = JSONUtils.parseUsers(usersArr);

                    JSONArray userCommunitiesArr = response.getJSONArray("userCommunities");
                    List<UserCommunity> userCommunityList = JSONUtils.parseUserCommunities(userCommunitiesArr);

                    // Page 1 replaces the users and the membership map; later pages append users
                    // and merge membership entries by user id.
                    if (currentPage == 1) {
                        aboutViewModel.setUsers(users);
                        aboutViewModel.setUserCommunities(userCommunityList);
                    } else {
                        aboutViewModel.addUsers(users);
                        aboutViewModel.addUsersCommunity(userCommunityList);
                    }

                    swipeRefreshLayout.setRefreshing(false);
                    // Only an empty page marks the end. A short page, such as 4 users out of 10,
                    // does not, so one more request is made, and that one comes back empty.
                    if (users.size() == 0) {
                        isLastPage = true;
                    }

                } catch (JSONException e) {
                    // A parse error takes the failure path, which rolls back the page and clears
                    // the flags.
                    setException(e);
                    onFailed();
                    swipeRefreshLayout.setRefreshing(false);
                }

                // Cleared after the model is updated, so the loading observer's empty check sees
                // the new list.
                aboutViewModel.setLoading(false);
            }
        });
    }

    /**
     * Binds the header and state views from the inflated layout; it must run after inflation and
     * before updateUI.
     */
    private void init() {
        mLocationName = view.findViewById(R.id.community_landing_about_location);
        mWebsiteLink = view.findViewById(R.id.community_landing_about_website);
        mLoadingContainer = view.findViewById(R.id.landing_about_loading_container);
        mNoDataContainer = view.findViewById(R.id.landing_about_no_data_container);
        mAboutContainer = view.findViewById(R.id.community_about_container);
        mAdminContainer = view.findViewById(R.id.community_admin_container);

        swipeRefreshLayout = view.findViewById(R.id.about_swipe_refresh);
        mAdminName = view.findViewById(R.id.admin_profile_name);
        mAdminImage = view.findViewById(R.id.admin_profile_image);
        mAdminBio = view.findViewById(R.id.community_landing_about_admin_desc_txt);
        mTagChipGrp = view.findViewById(R.id.about_tags_grp);
        mTagText = view.findViewById(R.id.about_community_tags_txt);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Navigates with the parent fragment's NavController, because the profile action starts from
     * the parent's destination. Without a parent, a tap does nothing.
     */
    @Override
    public void onProfileClicked(User u) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", u);
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).
                    navigate(R.id.action_navigation_town_landing_to_profileFragment, bundle);
        }
    }
}
