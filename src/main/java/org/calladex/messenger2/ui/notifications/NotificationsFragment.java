/*
 * Shows the user's notifications as a paged list fetched over the socket connection, and sends
 * each tap to its target URL or to the matching app screen. getNotificationsData is the one fetch
 * path: the first load, swipe refresh and scrolling to the end all set currentPage and call it,
 * and its response handler either replaces (page 1) or extends the NotificationsViewModel list.
 * The view model's LiveData drives the adapter, the loading spinner and the empty-state view.
 * Notifications are marked read locally on tap, through the server from the options sheet, and all
 * at once through the server when the screen pauses with unread items counted.
 */
package org.calladex.messenger2.ui.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.MyNotification;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.calladex.messenger2.utils.RVLoadMoreListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements OnNotificationClickListener {

    private static final String TAG = "calladex/fhchat";

    // ViewModels
    private NotificationsViewModel notificationsViewModel;

    // Elements
    private ConstraintLayout mLoadingContainer;
    private ConstraintLayout mNoDataContainer;
    private SwipeRefreshLayout mSwipeRefresh;

    // Variables
    private int currentPage = 1;
    private boolean isScrollLoading = false;
    private boolean isLastPage = false;


    // Socket
    private SocketConnection socketConnection;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Fetched at attach so the connection is ready before onCreateView issues the first
        // request.
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The casts assume the host activity is MainActivity; onResume makes the same two calls on
        // each resume.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).lockDrawer();
            ((MainActivity)getActivity()).showBottomBar();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set the ViewModel
        notificationsViewModel = new ViewModelProvider(this).get(NotificationsViewModel.class);


        View root = inflater.inflate(R.layout.fragment_notifications, container, false);

        AnalyticsUtils.logScreenView("notifications", "Notifications");

        // Setup Toolbar
        setupToolbar(root);

        // RecyclerView and Adapter
        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        mSwipeRefresh = root.findViewById(R.id.notificationsSwipeRefreshLayout);
        mLoadingContainer = root.findViewById(R.id.notification_loading_container);
        mNoDataContainer = root.findViewById(R.id.notification_no_data_container);

        Button btnExploreCta = root.findViewById(R.id.notification_explore_cta);

        // Starts empty and is filled only through the notifications observer below; it gets this
        // fragment as its click listener.
        NotificationsListViewAdapter mAdapter = new NotificationsListViewAdapter(getContext(), new Vector<>(), this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Supplies the paging hooks and flags the load-more listener works with, and shows or
        // hides the bottom bar by scroll direction.
        recyclerView.addOnScrollListener((new RVLoadMoreListener(linearLayoutManager) {
            @Override
            protected void bindMotionLayout() {
                // Intentionally empty
            }

            @Override
            protected void loadMoreItems() {
                // Set before the request so isLoading reports a load in progress until the handler
                // clears it; the page is advanced here and stepped back in onFailed if the request
                // fails.
                isScrollLoading = true;
                currentPage++;

                getNotificationsData();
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
            public void onItemViewed(int position) {
                // Intentionally empty
            }

            @Override
            public void onScrollUp() {
                if (getActivity() != null) {
                    ((MainActivity)getActivity()).hideBottomBar();
                }
            }

            @Override
            public void onScrollDown() {
                if (getActivity() != null) {
                    ((MainActivity)getActivity()).showBottomBar();
                }
            }

            @Override
            protected void releaseMotionLayout() {
                // Intentionally empty
            }
        }));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator()); // Add animation to list
        recyclerView.setAdapter(mAdapter);

        // Refresh restarts at page 1 and clears isLastPage, so the response replaces the whole
        // list and scroll paging works again after an earlier empty page.
        mSwipeRefresh.setOnRefreshListener(() -> {
            isLastPage = false;
            currentPage = 1;

            getNotificationsData();
        });

        btnExploreCta.setOnClickListener(v -> {

        });

        // Observe data change
        notificationsViewModel.getNotifications().observe(getViewLifecycleOwner(), mAdapter::setNotifications);
        // While loading, only the spinner shows; once loading ends, checkNotification chooses
        // between the empty-state view and the list. setLoading(true) is only issued for page 1,
        // so appending a page never hides the list.
        notificationsViewModel.getLoading().observe(getViewLifecycleOwner(), loading -> {
            if (loading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mSwipeRefresh.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                checkNotification(notificationsViewModel.getNotifications().getValue());
            }
        });

        // Initial fetch with the current page, which is 1 when the fragment is first created.
        getNotificationsData();

        return root;
    }

    private void markAllAsRead() {
        // Asks the server to mark every notification read; only on success are the local items
        // marked and the unread count set to 0.
        socketConnection.markAllAsRead(new SocketResponseHandler(this.getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();

                Log.e(TAG, "onFailed: Mark All As Read failed");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                Log.e(TAG, "onSuccess: " + getResponse());
                notificationsViewModel.setAllNotificationsRead();
            }
        });
    }

    /**
     * An empty list shows the empty-state view in place of the swipe-refresh list; any items show
     * the list.
     */
    private void checkNotification(List<MyNotification> notifications) {
        if (notifications.size() == 0) {
            mNoDataContainer.setVisibility(View.VISIBLE);
            mSwipeRefresh.setVisibility(View.GONE);
        } else {
            mNoDataContainer.setVisibility(View.GONE);
            mSwipeRefresh.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar(View root) {
        // Setup Toolbar
        Toolbar mToolbar = root.findViewById(R.id.notification_toolbar);
        TextView mTitleText = root.findViewById(R.id.toolbar_title);
        mTitleText.setText("Notifications");

        if (getActivity() != null) {
            ((MainActivity)getActivity()).setSupportActionBar(mToolbar);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Check and redirect if not logged in
        if (getActivity() != null && !((MyApplication)getActivity().getApplication()).isUserLoggedIn()) {
            // onCreateView has already run, so the first fetch is issued before this check.
            goToLogin();
        }
    }

    public void goToLogin() {
        NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_notifications_to_navigation_login);
    }

    private void getNotificationsData() {
        // View changes are posted to the UI thread, while the request below is sent right away.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                mSwipeRefresh.setRefreshing(true);

                // Only a first-page load shows the full-screen spinner and clears the scroll flag;
                // later pages rely on the swipe indicator alone.
                if (currentPage == 1) {
                    isScrollLoading = false;
                    notificationsViewModel.setLoading(true);
                }
            });
        }

        // Arguments are an empty string, the page number and a page size of 10.
        socketConnection.getUserNotifications(
                "",
                currentPage,
                10,
                new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();

                isScrollLoading = false;
                // Steps the page back so the next scroll retries it: a failed request for page 3
                // leaves currentPage at 2, and the next loadMoreItems asks for 3 again.
                if (currentPage > 1) {
                    currentPage--;
                }
                notificationsViewModel.setLoading(false);

                Log.e(TAG, "Handle get notifications request failed");
                AppUtils.showToast(NotificationsFragment.this.getContext(), getException().getMessage(), false);

                mSwipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                mSwipeRefresh.setRefreshing(false);
                isScrollLoading = false;

                JSONObject data = getResponse();

                try {
                    JSONArray notificationsArray = data.getJSONArray("notifications");
                    List<MyNotification> notifications = JSONUtils.parseNotifications(notificationsArray);

                    // Stays 0 when the response has no unreadCount key.
                    int unreadCount = 0;
                    if (data.has("unreadCount")) {
                        unreadCount = JSONUtils.getIntFromJSON(data, "unreadCount");
                    }

                    // Page 1 replaces the list and later pages append, so a refresh drops every
                    // page loaded before it.
                    if (currentPage == 1) {
                        notificationsViewModel.setNotifications(notifications);
                    } else {
                        notificationsViewModel.addNotifications(notifications);
                    }

                    // An empty page marks the end; isLastPage stays true until a swipe refresh
                    // clears it.
                    if (notifications.size() == 0) {
                        isLastPage = true;
                    }

                    // Set after addNotifications, so the server's count replaces the one
                    // addNotifications derived from the new page.
                    notificationsViewModel.setUnreadCount(unreadCount);
                } catch (JSONException e) {
                    // A malformed response is handled as a failure, which also clears the scroll
                    // flag and steps the page back.
                    setException(e);
                    onFailed();

                    mSwipeRefresh.setRefreshing(false);
                }

                // Runs on both paths, so the loading observer gets a final false and re-checks the
                // empty state.
                notificationsViewModel.setLoading(false);
            }
        });
    }

    /**
     * Marks the notification read in the view model only; no server request is sent here. A target
     * URL wins over every other target; otherwise the first non-null of post, program, chat
     * dialog, community and other user picks the destination, and a notification with none of them
     * is only marked read.
     */
    @Override
    public void onNotificationClicked(int index, MyNotification notification) {
        Log.e(TAG, "Handle notification clicked");
        Log.e(TAG, "Notification ID: " + notification.getId());

        // Mark notification as read
        notificationsViewModel.markNotificationRead(index, notification);

        // Navigate to page
        Post post = notification.getPost();
        Program program = notification.getProgram();
        Community community = notification.getCommunity();
        ChatDialog chatDialog = notification.getChatDialog();
        User otherUser = notification.getOtherUser();

        // startActivity throws ActivityNotFoundException if no app can open the URL; the error is
        // printed and the click ends without navigating.
        if (notification.hasTargetUrl()) {
            Uri uriUrl = Uri.parse(notification.getTargetUrl());
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW).setData(uriUrl);
            try {
                startActivity(launchBrowser);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (post != null) {
            Bundle args = new Bundle();
            // Only the post id is passed; the post, community and reactions arguments are set to
            // null.
            args.putSerializable("community", (Community)null);
            args.putSerializable("post", (Post)null);
            args.putString("postId", post.getId());
            args.putBoolean("autoFocus", false);
            args.putSerializable("userPostReactions", null);

            // Navigation goes through the parent fragment's controller and is skipped when there
            // is no parent.
            if (getParentFragment() != null) {
                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_notifications_to_navigation_post, args);
            }

        } else if (program != null) {
            Bundle args = new Bundle();
            args.putSerializable("program", program);
            args.putSerializable("userProgram", null);

            if (getParentFragment() != null) {
                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_notifications_to_navigation_program_full_new, args);
            }

        } else if (chatDialog != null) {
            Bundle args = new Bundle();
            args.putString("dialogId", chatDialog.getId());
            args.putSerializable("dialog", chatDialog);
            args.putString("openWithDialogId", (String)null);

            if (getParentFragment() != null) {
                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_notifications_to_navigation_chat_dialog, args);
            }

        } else if (community != null) {
            Bundle args = new Bundle();
            args.putSerializable("community", community);
            args.putSerializable("userCommunity", null);

            if (getParentFragment() != null) {
                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_notifications_to_navigation_town_landing, args);
            }

        } else if (otherUser != null) {
            Bundle args = new Bundle();
            args.putSerializable("user", otherUser);
            args.putString("otherUserId", (String)null);

            if (getParentFragment() != null) {
                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_notifications_to_navigation_profile, args);
            }
        }
    }

    /**
     * Passes this fragment as the sheet's listener, so a Mark as Read choice comes back to
     * onMarkAsReadClicked.
     */
    @Override
    public void onOptionsClicked(int index, MyNotification notification) {
        Log.e(TAG, "Handle options button click on notification ID " + notification.getId());

        NotificationOptionsBottomSheetDialogFragment notificationOptionsBottomSheetDialogFragment
                = new NotificationOptionsBottomSheetDialogFragment(notification, this);

        notificationOptionsBottomSheetDialogFragment.show(getChildFragmentManager(), notificationOptionsBottomSheetDialogFragment.getTag());
    }

    /**
     * Unlike a tap on the notification, this waits for the server: the local item is marked read
     * only after the request succeeds, and is found by id rather than by list position.
     */
    @Override
    public void onMarkAsReadClicked(MyNotification notification) {
        // Post request to backend
        socketConnection.markNotificationRead(notification.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();

                Log.e(TAG, "Handle mark notification as failed");
                AppUtils.showToast(NotificationsFragment.this.getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();

                notificationsViewModel.markNotificationRead(notification);
            }
        });
    }

    /**
     * Opens the other user's profile; does nothing when the notification has no other user.
     */
    @Override
    public void onProfileClicked(MyNotification notification) {
        if (notification.getOtherUser() != null) {
            Bundle args = new Bundle();
            args.putSerializable("user", notification.getOtherUser());
            args.putString("otherUserId", (String)null);

            if (getParentFragment() != null) {
                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_navigation_notifications_to_navigation_profile, args);
            }
        }
    }

    /**
     * Leaving the screen while any notification is counted unread sends one mark-all request: a
     * count of 2 triggers it, a count of 0 does not.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Mark all as read
        if (notificationsViewModel.getUnreadCountValue() > 0) {
            markAllAsRead();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Repeats the drawer and bottom bar setup on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MainActivity)getActivity()).lockDrawer();
            ((MainActivity)getActivity()).showBottomBar();
        }
    }
}
