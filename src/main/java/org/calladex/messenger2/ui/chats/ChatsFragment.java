/*
 * Shows the user's chat dialogs as a paged, searchable list backed by ChatsViewModel. It fetches
 * pages of ten over the shared SocketConnection and restarts from page one whenever the search
 * query changes. Socket callbacks write results into the view model, whose LiveData observers fill
 * the ChatKit adapter, switch between loading, empty and list views, and request online status for
 * each direct-message partner. Incoming messages and user-status events reach the fragment through
 * listener interfaces on the connection and are moved onto the UI thread before they touch the
 * view model. Scrolling hides or shows the activity's bottom bar and loads the next page near the
 * end of the list, while the search menu waits one second after typing stops and animates the
 * toolbar with a circular reveal.
 */
package org.calladex.messenger2.ui.chats;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.UserStatus;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsFragment extends Fragment implements DialogsListAdapter.OnDialogClickListener<ChatDialog>, OnMessageEventListener, OnUserStatusEventListener {

    private ChatsViewModel chatsViewModel;
    /**
     * Static, so the last first-visible position is shared by every instance of this fragment;
     * initAdapter reseeds it and each scroll event compares against it to tell direction.
     */
    static private int current;
    private View root;
    private SocketConnection socketConnection;
    private DialogsList dialogsList;
    /**
     * One-based page index sent to the server; reset to 1 on a new search or view creation, raised
     * by loadMoreItems and stepped back when a later page fails.
     */
    private int currentPage = 1;
    /**
     * Filter text sent with every page request; an empty string means no filter.
     */
    private String searchQuery = "";
    private Timer loadPageTimer = null;
    private ProgressBar mProgressBar;
    private ConstraintLayout mLoadingContainer,mNoDataContainer, mNoSearchContainer;
    private Toolbar mToolbar;

    // Adapters
    private DialogsListAdapter dialogsAdapter;
    private ImageLoader imageLoader;
    /**
     * isScrollLoading stops the scroll listener from firing overlapping page requests; isLastPage
     * turns true once a page comes back empty and blocks further loading until a new search.
     */
    private boolean isLoading, isScrollLoading = false, isLastPage = false;

    /**
     * Holds the list last delivered by the dialogs observer, so the status handlers below update
     * the same ChatDialog objects the adapter shows.
     */
    private List<ChatDialog> chatDialogs = new Vector<>();

    /**
     * Shared text passed in through the "text" argument; when it is non-empty, tapping a dialog
     * sends this text instead of only opening the dialog.
     */
    private String msgText = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Set connection variable so we can send requests
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        root = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the listeners registered in onCreateView and onResume so the connection stops
        // calling into a detached fragment.
        socketConnection.resetOnMessageEventListener();
        socketConnection.resetOnUserStatusEventListener();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any typed search when the fragment stops; the searchQuery observer handles a query
        // change by resetting paging to page one and reloading.
        chatsViewModel.setSearchQuery("");
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Chats is a top-level screen, so the bottom navigation and bottom bar are shown and the
        // side drawer is locked.
        showBottomNav();
        if(getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).showBottomBar();
        }
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the dialogs, query and loading state outlive the view and
        // last as long as the fragment.
        chatsViewModel = new ViewModelProvider(this).get(ChatsViewModel.class);
        root = inflater.inflate(R.layout.fragment_chats, container, false);
        setHasOptionsMenu(true);

        AnalyticsUtils.logScreenView("chats","Chat dialogs list");
        // Init view components
        init(root);

        // Hide keyboard forcibly
        if(getActivity() != null) {
            MainActivity.KeyBoard.hideForced(getActivity());
        }

        // Set on message event listener here so we can get messages
        socketConnection.setOnMessageEventListener(this);

        // User-status events also come from the connection; onDetach removes this listener, but
        // onResume re-registers only the message listener.
        socketConnection.setOnUserStatusEventListener(this);

        // Each new dialogs list replaces the adapter's items and then asks for the online status
        // of every direct-message partner; community pages and dialogs without another user id are
        // skipped because they have no single user to query.
        chatsViewModel.getDialogs().observe(getViewLifecycleOwner(), chatDialogs -> {
            dialogsAdapter.setItems(chatDialogs);
            this.chatDialogs = chatDialogs;
            List<String> userIds = new Vector<>();
            if(chatDialogs != null) {
                for(int i=0;i<chatDialogs.size();i++) {
                    if(!chatDialogs.get(i).isCommunityPage() && chatDialogs.get(i).getOtherUserId() != null) {
                        userIds.add(chatDialogs.get(i).getOtherUserId());
                    }
                }
            }
            // Called even with an empty id list, for example when the list is reset to a fresh
            // empty Vector before the first load.
            getUserStatus(userIds);
        });

        // A new query restarts paging: page 1 replaces the list instead of appending to it, and
        // isLastPage is cleared so scrolling can load again.
        chatsViewModel.getSearchQuery().observe(getViewLifecycleOwner(), s -> {
            searchQuery = s;
            currentPage = 1;
            isLastPage = false;
            getUserDialogs();
        });
        chatsViewModel.getLoading().observe(getViewLifecycleOwner(),loading -> {
            // The first page shows the full loading container and later pages show only the small
            // progress bar, so loading page 3 while scrolling keeps the list visible.
            if(loading) {
                if(currentPage == 1) {
                    mLoadingContainer.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
                mNoDataContainer.setVisibility(View.GONE);
                mNoSearchContainer.setVisibility(View.GONE);
            }
            else {
                mProgressBar.setVisibility(View.GONE);
                mLoadingContainer.setVisibility(View.GONE);
                // When loading ends, checkDialogs chooses between the list and the two empty-state
                // views based on the view model's current dialogs.
                checkDialogs(chatsViewModel.getDialogs().getValue());
            }
        });

        // Load image library to show images
        imageLoader = (v, imageUrl, payload) -> {
            // Glide loads the avatar and crops it into a circle; the adapter calls this for each
            // dialog image.
            Glide.with(getContext()).load(imageUrl).apply(RequestOptions.circleCropTransform()).into(v);
        };

        // Initialize Dialogs list adapter
        initAdapter();

        dialogsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The child count is the number of rows currently attached, used here as the
                // visible-row count.
                int visibleItemCount = dialogsList.getChildCount();
                int totalItemCount = dialogsAdapter.getItemCount();
                int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                // current starts at RecyclerView.NO_POSITION (-1) before the first layout; the
                // current >= 0 check keeps the first scroll from counting as a move.
                if (firstVisibleItemPosition > current && current >= 0) {

                    // A higher first-visible position means the list moved toward later items, so
                    // the bottom bar is hidden; a lower position shows it again.
                    onScrollUp();
                } else if (firstVisibleItemPosition < current) {

                    onScrollDown();
                }
                // Stored after the comparison so the next callback compares against this frame.
                current = firstVisibleItemPosition;

                // Upward or zero movement never triggers a page load; only scrolling toward the
                // end does.
                if(dy <= 0) return;

                // Check for scroll down
                int lastInScreen = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstVisibleItemPosition() + visibleItemCount;

                // Load more when within 3 items of the end
                if (lastInScreen >= totalItemCount - 3 && !isScrollLoading() && !isLastPage()) {
                    // Example: first visible position 5 with 4 rows attached gives 9; with 12
                    // items loaded, 9 >= 12 - 3, so the next page is requested unless one is
                    // pending or the last page was already reached.
                    loadMoreItems();
                }
            }
        });


        Button goToExplore = root.findViewById(R.id.btnGoToExplore);
        goToExplore.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // Logs the explore tap with the current user's id, then navigates with showSuggested
            // set to true.
            bundle.putString("userId", ((MyApplication)getActivity().getApplication()).getUser_2().getId());
            AnalyticsUtils.log("chats_btn_explore_click", bundle);
            Bundle bundle1 = new Bundle();
            bundle1.putSerializable("showSuggested", true);
            Navigation.findNavController(v).navigate(R.id.action_navigation_chats_to_navigation_explore_new, bundle1);

        });
        // The first page is requested directly here after the list is reset to empty, so the
        // screen loads even before any search query is set.
        isLastPage = false;
        currentPage = 1;
        chatsViewModel.setDialogs(new Vector<>());
        getUserDialogs();

        chatsViewModel.getUserStatus().observe(getViewLifecycleOwner(), stringStringMap -> {
            // Only the last entry survives the loop, because userId and status end up holding the
            // final key and value; a map with several entries updates only that user.
            String userId="", status="";
            for (Map.Entry<String,String> e : stringStringMap.entrySet()) {
                userId = e.getKey();
                status = e.getValue();
            }
            for (ChatDialog dial : chatDialogs) {
                if(!dial.isCommunityPage()) {
                    if (userId.equals(dial.getOtherUserId())) {
                        // Any status other than "online" marks the dialog offline.
                        if (status.equals("online")) {
                            dial.setOnline(true);
                        } else {
                            dial.setOnline(false);
                        }
                        if(getActivity() != null) {
                            // Refreshes the row by dialog id, so only that item redraws.
                            getActivity().runOnUiThread(() -> dialogsAdapter.updateItemById(dial));
                        }
                    }
                }
            }
        });
        return root;
    }

    private void onScrollDown() {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).showBottomBar();
        }
    }

    private void onScrollUp() {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).hideBottomBar();
        }
    }

    /**
     * Sends all partner ids in one request; the response's userStatus array of userId and status
     * pairs updates the matching dialogs in chatDialogs and refreshes their rows on the UI thread.
     */
    private void getUserStatus(List<String> userIds) {
        for(int i = 0;i< userIds.size();i++) {
            Log.d("calladex/fhchat","getUserStatus: ids "+ userIds.get(i));
        }
        socketConnection.getUserOnlineStatus(userIds, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                // A failed status request leaves every dialog's online flag as it was.
                Log.d("calladex/fhchat", "onFailed: failed userIds ");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                try {
                    JSONObject jsonObject = getResponse();
                    JSONArray userStatus = jsonObject.getJSONArray("userStatus");
                    for(int i=0;i<userStatus.length();i++) {
                        JSONObject userObj = userStatus.getJSONObject(i);
                        String userId = userObj.getString("userId");
                        String status = userObj.getString("status");
                        Log.d("calladex/fhchat","onSuccess: >>>>>>>> userId "+userId+"   status >>>>> "+status);

                        // Every dialog with this partner is updated, not only the first one found.
                        for (ChatDialog dial : ChatsFragment.this.chatDialogs) {
                            if(!dial.isCommunityPage()) {
                                if (dial.getOtherUserId().equals(userId)) {
                                    if(status.equals("online")) {
                                        dial.setOnline(true);
                                    } else {
                                        dial.setOnline(false);
                                    }
                                    if(ChatsFragment.this.getActivity() != null) {
                                        ChatsFragment.this.getActivity().runOnUiThread(() -> dialogsAdapter.updateItemById(dial));
                                    }
                                }
                            }

                        }
                    }

                } catch (JSONException e) {
                    // A malformed response stops at the bad entry; entries already applied keep
                    // their new status.
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isScrollLoading() {
        return isScrollLoading;
    }

    private boolean isLastPage() {
        return isLastPage;
    }

    /**
     * Sets the guard before raising the page, so further scroll events cannot request the same
     * next page a second time.
     */
    private void loadMoreItems() {
        isScrollLoading = true;
        currentPage++;
        getUserDialogs();
    }

    /**
     * An empty result hides the list and shows one of two empty states: the no-search view if the
     * user has completed the "communityJoined" onboarding stage, otherwise the no-data view.
     */
    private void checkDialogs(List<ChatDialog> dialogs) {
        if(dialogs.size() == 0) {
            if(((MyApplication)getActivity().getApplication()).getUser_2().isOnboardingStageComplete("communityJoined")) {
                mNoDataContainer.setVisibility(View.GONE);
                mNoSearchContainer.setVisibility(View.VISIBLE);
            } else {
                mNoSearchContainer.setVisibility(View.GONE);
                mNoDataContainer.setVisibility(View.VISIBLE);
            }
            dialogsList.setVisibility(View.GONE);
        } else {
            mNoSearchContainer.setVisibility(View.GONE);
            mNoDataContainer.setVisibility(View.GONE);
            dialogsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (getActivity() != null) {
            // A user who is not logged in is sent to the login screen before this screen is used.
            if(!((MyApplication) getActivity().getApplication()).isUserLoggedIn()) goToLogin();
        }
    }

    public void goToLogin() {
        // Navigation goes through the parent fragment's nav controller; with no parent, nothing
        // happens.
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(this.getParentFragment()).navigate(R.id.action_navigation_chats_to_navigation_login);
        }
    }

    private void init(View root) {
        // Read args and check if it includes intent text then get the text
        if(getArguments() != null) {
            msgText = getArguments().getString("text");
        }
        mToolbar = root.findViewById(R.id.toolbar_chats);
        mToolbar.setTitle("Chats");
        dialogsList = root.findViewById(R.id.dialogsList);
        mProgressBar = root.findViewById(R.id.chat_dialogs_progressbar);
        mLoadingContainer = root.findViewById(R.id.chat_dialogs_loading_container);
        mNoDataContainer = root.findViewById(R.id.chat_dialogs_no_data_container);
        mNoSearchContainer = root.findViewById(R.id.chat_dialogs_no_search_container);
        if(getActivity() != null) {
            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
        }
    }

    private void initAdapter() {
        // Rows use the custom dialog layout and view holder; the item list starts empty until the
        // first page arrives.
        dialogsAdapter = new DialogsListAdapter<>(R.layout.custom_chat_dialog, ChatDialogCustomViewHolder.class, imageLoader);
        dialogsAdapter.setItems(new Vector<>());
        dialogsAdapter.setOnDialogClickListener(this);
        dialogsList.setAdapter(dialogsAdapter);
        // Each row's date is formatted by format below instead of by the adapter's default
        // formatter.
        dialogsAdapter.setDatesFormatter(this::format);
        current = ((LinearLayoutManager) dialogsList.getLayoutManager()).findFirstVisibleItemPosition();
    }
    /**
     * Uses the shortest template that is still unambiguous: time only for today, the weekday
     * within the current week, day and month within the current year, and day, month and year
     * otherwise.
     */
    public String format(Date date){
        if(DateFormatter.isToday(date)) {
            return DateFormatter.format(date, DateFormatter.Template.TIME);
        }
        else if(DateFormatter.isDateInCurrentWeek(date)) {
            return DateFormatter.format(date, DateFormatter.Template.STRING_WEEK);
        }
        else if(DateFormatter.isCurrentYear(date)) {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH);
        } else {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
    }

    @Override
    public void onDialogClick(ChatDialog dialog) {

        Bundle bundle = new Bundle();
        if(getActivity() != null) {
            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        // The analytics bundle carries the community page id for community pages or the partner id
        // for direct messages.
        if(dialog.isCommunityPage()) {
            bundle.putString("communityPageId", dialog.getCommunityPageId());
        } else if(dialog.isUserDirectMessage()) {
            bundle.putString("otherUserId", dialog.getOtherUserId());
        }
        AnalyticsUtils.log("chats_dialog_click", bundle);

        // Open dialog page
        Bundle bundle1 = new Bundle();
        bundle1.putSerializable("dialog", dialog);

        // When shared text is pending, tapping sends it and the send callback opens the dialog;
        // otherwise the dialog object itself is passed to the dialog screen.
        if(msgText != null && msgText.length() > 0) {
            sendMessageToChat(dialog, msgText);
        } else if (getParentFragment() != null) {
            NavHostFragment.findNavController(this.getParentFragment()).navigate(R.id.action_navigation_chats_to_navigation_chat_dialog, bundle1);
        }
    }

    private void sendMessageToChat(ChatDialog dialog, String msgText) {
        // Sends the message as type "text" with no extra payload; navigation happens only after
        // the server confirms.
        socketConnection.sendTextMessage(dialog.getId(), msgText, "text", null, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat","Handle send text message request failed");

                Bundle bundle = new Bundle();
                bundle.putString("dialogId", dialog.getId());
                // The handler's failure reason is logged to analytics and shown as a toast.
                bundle.putString("error", getException().getMessage());
                AnalyticsUtils.log("send_message_from_share_failed", bundle);
                AppUtils.showToast(ChatsFragment.this.getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject json_res = getResponse();
                AnalyticsUtils.log("send_message_from_share_success");
                try {
                    // Open dialog after sending text message
                    Bundle bundle = new Bundle();
                    // The destination receives the dialog id under openWithDialogId instead of the
                    // serialized dialog that onDialogClick passes.
                    bundle.putString("openWithDialogId", dialog.getId());
                    if (ChatsFragment.this.getParentFragment() != null) {
                        NavHostFragment.findNavController(ChatsFragment.this.getParentFragment()).navigate(R.id.action_navigation_chats_to_navigation_chat_dialog, bundle);
                    }
                } catch (Exception e) {
                    // Navigation errors are recorded on the handler and logged instead of being
                    // thrown back into the socket callback.
                    this.setException(e);
                    Log.e("calladex/fhchat","Failed to open dialog page due to pending intent canceled",e);
                }

            }
        });
    }



    /**
     * Posts the loading flag to the UI thread, then requests page currentPage of ten dialogs for
     * searchQuery; page 1 replaces the view model's list and later pages are appended.
     */
    private void getUserDialogs() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // For page 1 the guard is raised here; for later pages loadMoreItems has already
                // raised it.
                if (currentPage == 1) isScrollLoading = true;
                chatsViewModel.setLoading(true);
            });
        }
        socketConnection.getUserDialogs(searchQuery, currentPage, 10, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat","Handle search communities request failed");
                isScrollLoading = false;
                // Stepping back leaves the page number on the last page that loaded, so the next
                // scroll retries the failed page; page 1 is never decremented.
                if (currentPage > 1) currentPage--;
                AppUtils.showToast(ChatsFragment.this.getContext(), getException().getMessage(), false);
                chatsViewModel.setLoading(false);
            }
            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject json_res = getResponse();
                // Cleared before parsing so a later scroll can request a page even if parsing
                // fails.
                isScrollLoading = false;
                // Handle success by reloading page and populating the dialogs list
                try {
                    List<ChatDialog> dialogs = JSONUtils.parseChatDialogs(json_res.getJSONArray("dialogs"));
                    Log.e("calladex/fhchat","Got dialogs, length is: "+dialogs.size());
                    if(currentPage == 1)
                    chatsViewModel.setDialogs(dialogs);
                    else {
                        chatsViewModel.addDialogs(dialogs);
                    }
                    // An empty page, including an empty page 1, marks the end so scrolling stops
                    // requesting more.
                    if(dialogs.size() == 0) isLastPage = true;
                } catch (JSONException e) {
                    this.setException(e);
                    // A parse error goes through onFailed, which shows the toast and rolls the
                    // page number back.
                    this.onFailed();
                }
                // Loading ends here in both outcomes, which lets the loading observer run
                // checkDialogs.
                chatsViewModel.setLoading(false);
            }
        });
    }

    @Override
    public void onNewMessage(String conversationId, ChatMessage message) {
        Log.e("calladex/fhchat","Got new message");
        if(getActivity() != null) {
            // addNewMessage runs on the UI thread; a false result means no loaded dialog matches
            // conversationId, and the message is only logged.
            getActivity().runOnUiThread(() -> {
                Log.e("calladex/fhchat","Adding new message to dialogs view model");
                boolean res = chatsViewModel.addNewMessage(conversationId, message);
                if(!res) {
                    Log.e("calladex/fhchat","This dialog was not found inside view model, maybe do get_user_dialogs again");
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("calladex/fhchat","ChatsFragment onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("calladex/fhchat","ChatsFragment onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("calladex/fhchat","ChatsFragment onResume");
        // Registered again on resume so the connection delivers messages to this fragment once it
        // is back in the foreground.
        socketConnection.setOnMessageEventListener(this);
    }


    private void hideBottomNav() {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).navView.setVisibility(View.GONE);
        }
    }
    private void showBottomNav() {
        if(getActivity() != null) {
            ((MainActivity) getActivity()).navView.setVisibility(View.VISIBLE);
        }
    }

    private MenuItem menuItem;
    private Timer timer = null;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by others before inflating the search menu, so the search action is
        // the only item shown.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.chat_dialog_search_menu,menu);
        menuItem = menu.findItem(R.id.chat_dialog_search);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("calladex/fhchat", "onQueryTextSubmit: "+query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Log.d("calladex/fhchat", "onQueryTextChange: "+query);

                // Each keystroke cancels the pending timer and starts a new one, so only text left
                // unchanged for 1000 ms reaches the view model.
                if(timer != null) {
                    timer.cancel();
                    timer = null;
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's own thread, so the update is posted to
                        // the UI thread.
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(() ->{
                                // Empty text is ignored here; collapsing the search view is what
                                // clears the filter, by setting the query to "".
                                if(query.length() <= 0) return;
                                Log.d("calladex/fhchat", "run: TAG_HERE search query request sent "+query);
                                chatsViewModel.setSearchQuery(query);
                            });
                        }
                    }
                },1000);

                // Returning false keeps the SearchView's default handling in place.
                return false;
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                return false;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The expand and collapse listener is attached on each tap of the search item; every menu
        // item is reported as handled because the method always returns true.
        if(item.getItemId() == R.id.chat_dialog_search) {
            Log.d("calladex/fhchat", "onOptionsItemSelected: search item clicked");
            menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    Log.d("calladex/fhchat", "onMenuItemActionExpand: item click called");
                    if(!item.isActionViewExpanded()) {
                        animateSearchToolbar(1, false, true);
                    }
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    Log.d("calladex/fhchat", "onMenuItemActionCollapse: item click called");
                    // Collapsing clears the filter, which reloads from page one, and plays the
                    // hide animation.
                    chatsViewModel.setSearchQuery("");
                    animateSearchToolbar(1, true, false);
                    return true;
                }
            });
        }
        return true;
    }

    /**
     * Animate Toolbar to reveal the new content
     */
    public void animateSearchToolbar(int numberOfMenuIcon, boolean containsOverflow, boolean show) {

        // The dark primary color is applied before the animation; when hiding ends, the theme
        // color replaces it.
        mToolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        // Both the reveal center and the radius come from width: the toolbar width, minus the
        // overflow button width when containsOverflow is set, minus half of the action button
        // width times numberOfMenuIcon. With a 1000 px toolbar, a 40 px overflow button and 48 px
        // buttons for one icon, that gives 1000 - 40 - 24 = 936.
        int width = mToolbar.getWidth() -
                (containsOverflow ? getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material) : 0) -
                ((getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) * numberOfMenuIcon) / 2);

        if (show) {
            // Circular reveal needs API 21, so older devices slide the toolbar down from above
            // instead.
            if (Build.VERSION.SDK_INT < 21) {
                TranslateAnimation slideAnimate = new TranslateAnimation(0, 0, -mToolbar.getHeight(), 0);
                slideAnimate.setDuration(220);

                mToolbar.clearAnimation();
                mToolbar.startAnimation(slideAnimate);
            } else {
                // The circle grows from radius 0 to width around a point at mid-height, measured
                // from the right edge in right-to-left layouts.
                Animator createCircularReveal = ViewAnimationUtils.createCircularReveal(mToolbar, isRtl(getResources()) ? mToolbar.getWidth() - width : width, mToolbar.getHeight() / 2, 0.0f, (float) width);
                createCircularReveal.setDuration(250);
                createCircularReveal.start();
            }

        } else {
            if (Build.VERSION.SDK_INT < 21) {
                // Below API 21 the toolbar fades out and slides up together over 220 ms.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1,0);
                TranslateAnimation slideAnimate = new TranslateAnimation(0, 0, 0 , -mToolbar.getHeight());

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(alphaAnimation);
                animationSet.addAnimation(slideAnimate);
                animationSet.setDuration(220);
                animationSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After hiding, the background returns to the theme's colorPrimaryDark
                        // attribute.
                        mToolbar.setBackgroundColor(getThemeColor(getContext(), R.attr.colorPrimaryDark));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });


                mToolbar.startAnimation(animationSet);
            } else {
                // The reverse reveal shrinks from radius width to 0 before the background is
                // restored.
                Animator createCircularReveal2 = ViewAnimationUtils.createCircularReveal(mToolbar, isRtl(getResources()) ? mToolbar.getWidth() - width : width, mToolbar.getHeight() / 2, (float) width, 0.0f);
                createCircularReveal2.setDuration(250);
                createCircularReveal2.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mToolbar.setBackgroundColor(getThemeColor(getContext(), R.attr.colorPrimaryDark));
                    }
                });
                createCircularReveal2.start();
            }
        }

    }
    private boolean isRtl(Resources resources) {
        return resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Resolves a color attribute from the context's theme and returns 0 when the attribute has no
     * color; recycle returns the TypedArray to the system pool.
     */
    private static int getThemeColor(Context context, int id) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                new int[] {id});
        int result = a.getColor(0, 0);
        a.recycle();
        return result;
    }

    @Override
    public void onUserStatus(@NonNull String userId) {
        // Reads the status from UserStatus; a user with no recorded status is ignored.
        String status = UserStatus.getUserStatus(userId);
        if(status == null) {
            return;
        }

        if(getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Writing through the view model lets the userStatus observer in onCreateView
                // apply the status to matching dialogs.
                chatsViewModel.setUserStatus(userId, status);
            });
        }
    }
}
