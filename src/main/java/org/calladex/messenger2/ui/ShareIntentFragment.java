/*
 * Shows the user's chat dialogs as targets for content shared into the app; the text or file path
 * arrives through the fragment arguments. Dialogs load page by page over the socket connection
 * into ShareIntentViewModel, whose LiveData feeds ShareIntentAdapter, and scrolling near the end
 * schedules the next page. Picking a dialog asks for confirmation, uploads the file first if there
 * is one, then sends a message and deep-links to that chat. The header button instead deep-links
 * to the create-post screen with the same content and then calls finishAffinity.
 */
package org.calladex.messenger2.ui;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavDeepLinkBuilder;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.net.WebRequest;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareIntentFragment extends Fragment implements OnDialogSelectedListener, OnShareIntentClickListener {

    private ShareIntentViewModel shareIntentViewModel;

    // widgets
    private Toolbar mToolbar;
    private ImageView mImage;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private ConstraintLayout mLoadingContainer;
    private ShareIntentAdapter dialogsListAdapter;

    private MainActivity activity;
    private Context context;
    private MyApplication application;

    // communication services
    private SocketConnection socketConnection;

    // helpers
    private String searchQuery = "";
    /**
     * The page to request next. It is volatile because it is incremented on the Timer's thread and
     * read from the UI thread and the response callbacks.
     */
    private volatile int currentPage = 1;
    private int limit = Constants.PAGING_LIMIT;
    /**
     * Allows at most one pending page load: each qualifying scroll cancels the previous timer and
     * starts a new 300 ms one, so a burst of scroll events yields a single request.
     */
    private Timer loadPageTimer = null;
    /**
     * Becomes true only once getUserDialogs actually runs, so during the 300 ms delay further
     * scrolls keep rescheduling the timer rather than being blocked.
     */
    private volatile boolean isLoading = false;
    private boolean showHeader = true; // header with create post button

    private ChatDialog chatDialog = null; // chat dialog to send text to
    /**
     * Set from the upload result in UploadAsyncTask; sendMessage is handed the media directly
     * rather than reading this field.
     */
    private MediaObject mediaObject = null; // media object to send if any

    @Override
    public void onAttach(@NonNull Context c) {
        super.onAttach(c);
        context = c;
        activity = ((MainActivity)getActivity());
        // Leaves application and socketConnection unset when no MainActivity is available.
        if (activity == null) return;
        application = (MyApplication) activity.getApplication(); // get app context
        socketConnection = SocketConnection.getInstance();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hides the host's navigation view for the share screen, using the activity captured in
        // onAttach.
        activity.navView.setVisibility(View.GONE);

        if (getActivity() != null) {
            ((MainActivity)getActivity()).lockDrawer(); // lock drawer
            ((MainActivity)getActivity()).hideBottomBar(); // hide bottom bar
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops a scheduled page load from running after the view and its RecyclerView
        // are gone.
        if (loadPageTimer != null) {
            loadPageTimer.cancel();
            loadPageTimer = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The ViewModel is scoped to this fragment, so the dialogs list survives configuration
        // changes but not leaving the fragment.
        ViewModelProvider  viewModelProvider = new ViewModelProvider(this);
        shareIntentViewModel = viewModelProvider.get(ShareIntentViewModel.class);

        View view = inflater.inflate(R.layout.fragment_share_intent, container, false);
        // init must run first because it assigns mRecyclerView, which the setup below uses.
        init(view);
        MainActivity.KeyBoard.hideForced(activity);

        // read header shown flag
        Bundle args = getArguments();
        if (args != null) {
            // Callers pass a boolean; false hides the header, a missing value keeps it.
            showHeader = args.getBoolean("showHeader", true);
        }

        AnalyticsUtils.log("share_intent_opened");

        // The fragment serves as both the dialog-row listener and the header listener.
        dialogsListAdapter = new ShareIntentAdapter(context, application, this, this, showHeader);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setNestedScrollingEnabled(false);

        // attach adapter to recycler view
        mRecyclerView.setAdapter(dialogsListAdapter);

        // observe dialogs list livedata
        shareIntentViewModel.getDialogs().observe(getViewLifecycleOwner(), (List<ChatDialog> dialogsList) -> {
            // Each emission replaces the adapter's list. addDialogs re-emits the same list object
            // after appending, so the adapter redraws it in full.
            dialogsListAdapter.setDialogs(dialogsList);
        });

        // scroll listener
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    int visibleItemCount = mRecyclerView.getChildCount();
                    int totalItemCount = dialogsListAdapter.getItemCount();
                    int pastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    // Example: 20 dialogs give 21 rows; with the first visible row at 10 and 6
                    // rows on screen, 16 >= 15 triggers the next page.
                    if ((visibleItemCount + pastVisibleItem) >= totalItemCount - 6) {

                        // reached end of list
                        if (!isLoading) {
                            Log.d("msgapp/chat", "onScrolled: called last item" + currentPage);
                            if (loadPageTimer != null) {
                                loadPageTimer.cancel();
                                loadPageTimer = null;
                            }
                            loadPageTimer = new Timer();
                            // The TimerTask runs on the Timer's own thread, not the UI thread,
                            // which is why getUserDialogs posts its loading update with
                            // runOnUiThread.
                            loadPageTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // search with new page
                                    currentPage += 1;
                                    getUserDialogs();
                                }
                            }, 300);
                        }

                    }
                }
            }
        });

        // Loads the current page, which starts at 1; later pages come from the scroll listener.
        getUserDialogs();

        return view;
    }

    private void init(View v) {
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar_chats);
        TextView toolbarTitle = (TextView) v.findViewById(R.id.toolbar_title);
        TextView cancelCTA = (TextView) v.findViewById(R.id.share_toolbar_cancel_cta);

        toolbarTitle.setText("Send to");

        activity.setSupportActionBar(mToolbar);

        cancelCTA.setOnClickListener((view) -> {
            // Cancel leaves the share flow for the home destination through the navigation graph
            // action.
            Navigation.findNavController(view).navigate(R.id.action_navigation_intent_to_navigation_home);
        });

        mProgressBar = (ProgressBar) v.findViewById(R.id.chat_dialogs_progressbar);
        mLoadingContainer = (ConstraintLayout) v.findViewById(R.id.chat_dialogs_loading_container);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.intent_recycler_view);
    }

    private void getUserDialogs() {
        // Raised before the request so the scroll listener stops scheduling more pages until a
        // response clears it.
        isLoading = true;
        // LiveData.setValue must run on the main thread, and this method can be called from the
        // Timer thread.
        activity.runOnUiThread(() -> shareIntentViewModel.setLoading(true));

        socketConnection.getUserDialogs(searchQuery, currentPage, limit, new SocketResponseHandler(activity) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("msgapp/chat", "Handle search communities request failed");
                AppUtils.showToast(ShareIntentFragment.this.context, getException().getMessage(), false);
                shareIntentViewModel.setLoading(false);
                isLoading = false;
                // Rolling the page back makes the next end-of-list scroll retry the same page
                // instead of skipping it; page 1 is never decremented.
                if (currentPage > 1) currentPage--;
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response  = getResponse();
                try {
                    List<ChatDialog> dialogs = JSONUtils.parseChatDialogs(response.getJSONArray("dialogs"));
                    Log.e("msgapp/chat", "Got dialogs, length is: " + dialogs.size());
                    // Page 1 replaces the list, as on the first load; pages 2 and up are appended
                    // after the existing entries.
                    if (currentPage == 1) {
                        shareIntentViewModel.setDialogs(dialogs);
                    } else {
                        shareIntentViewModel.addDialogs(dialogs);
                    }
                } catch (JSONException e) {
                    // A malformed response goes through onFailed, which also rolls back the page;
                    // loading is then cleared again below.
                    setException(e);
                    onFailed();
                }
                shareIntentViewModel.setLoading(false);
                isLoading = false;
            }
        });
    }

    @Override
    public void onDialogSelected(ChatDialog chatDialog) {
        Log.e("msgapp/chat", "onDialogSelected: " + chatDialog.getDialogName());
        this.chatDialog = chatDialog; // assign a field variable for ease of access
        Bundle bundle = getArguments();
        // Both values are read here; in the Send handler below, a non-empty file path wins over
        // text, and the text is then not sent.
        String msgTxt = bundle.getString("text");
        String filePath = bundle.getString("filePath");

        Log.d("msgapp/chat", "onDialogSelected: filePath " + filePath + " msgtxt " + msgTxt);

        // ask for confirmation, upload the file if set, then send
        new AlertDialog.Builder(getActivity())
                .setTitle("Send Message")
                .setMessage("Do you want to send this message to " + chatDialog.getDialogName())

                .setPositiveButton("Send", (dialog, whichButton) -> {
                    if (filePath != null && filePath.length() > 0) {
                        // The upload runs in the background; onPostExecute sends the message, or
                        // reports the failure when the result is null.
                        new UploadAsyncTask().execute(filePath);

                    } else if (msgTxt != null && msgTxt.length() > 0) {
                        // send message with dialog
                        sendMessage(msgTxt, null);
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public void sendMessage(String msgTxt, MediaObject mediaObject) {
        // Proceeds when either value is non-null; the upload path meets this by passing an empty
        // string with the media.
        if (msgTxt != null || mediaObject != null) {
            // The type is "text" even when a media id is attached.
            String msgType = "text";

            String msgMediaId = null;
            if (mediaObject != null) {
                msgMediaId = mediaObject.getId();
            }

            // Uses the chatDialog field set in onDialogSelected, so a call here must follow a
            // dialog selection.
            socketConnection.sendTextMessage(chatDialog.getId(), msgTxt, msgType, msgMediaId, new SocketResponseHandler(activity) {
                @Override
                public void onFailed() {
                    super.onFailed();
                    Log.e("msgapp/chat", "Handle send text message request failed");
                    Bundle bundle = new Bundle();
                    bundle.putString("dialogId", chatDialog.getId());
                    bundle.putString("error", getException().getMessage());
                    AnalyticsUtils.log("send_message_from_share_failed", bundle);
                    AppUtils.showToast(ShareIntentFragment.this.context, getException().getMessage(), false);
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    getResponse();

                    AnalyticsUtils.log("send_message_from_share_success");
                    // successfully sent message

                    // navigate to chat dialog page
                    Bundle bundle = new Bundle();
                    // The chat dialog destination receives the dialog id under the key
                    // openWithDialogId.
                    bundle.putString("openWithDialogId", chatDialog.getId());

                    try {
                        // Opens the chat dialog destination through a PendingIntent built from the
                        // navigation graph, rather than navigating with this fragment's
                        // NavController.
                        new NavDeepLinkBuilder(ShareIntentFragment.this.context)
                                .setGraph(R.navigation.mobile_navigation)
                                .setDestination(R.id.navigation_chat_dialog)
                                .setArguments(bundle)
                                .createPendingIntent()
                                .send();
                    } catch (PendingIntent.CanceledException e) {
                        setException(e);
                        Log.e("msgapp/chat", "Failed to open dialog page due to pending intent canceled", e);
                    }
                }
            });
        } else {
            Log.d("msgapp/chat", "sendMessage: media object is null");
        }
    }

    public class UploadAsyncTask extends AsyncTask<String, Void, MediaObject> {

        @Override
        protected MediaObject doInBackground(String... strings) {
            // Only the first argument is read; execute is called with a single path.
            String filePath = strings[0];
            MediaObject media = null;

            try {
                JSONObject params = new JSONObject();

                // The file is sent under the form field name "file", alongside an empty JSON
                // params object.
                HashMap<String, String> filesMap = new HashMap<>();
                filesMap.put("file", filePath);

                String file_fetch_url = Constants.MEDIA_UPLOAD_URI;
                String postData = WebRequest.postWithFile(file_fetch_url, params, filesMap);

                JSONObject postResponse = new JSONObject(postData);

                // Requires an explicit true success flag; a missing flag counts as failure and
                // returns null.
                if (postResponse.has("success") && JSONUtils.getBooleanFromJSON(postResponse, "success")) {
                    Log.e("msgapp/chat", "onActivityResult: response" + postData);
                    Log.e("msgapp/chat", "doInBackground: " + postResponse);

                    AnalyticsUtils.log("share_intent_upload_success");

                    JSONObject media_object_data = postResponse.getJSONObject("mediaObject");
                    // media is assigned only after parsing succeeds, so a parse exception leaves
                    // it null.
                    media = JSONUtils.parseMediaObject(media_object_data);
                } else {
                    Log.d("msgapp/chat", "doInBackground: " + postResponse);

                    AnalyticsUtils.log("share_intent_upload_failed");

                    return null;
                }

            } catch (JSONException | IOException e) {
                // Errors are logged to analytics and then swallowed; the null result reaches
                // onPostExecute, which shows the failure toast.
                Bundle bundle = new Bundle();
                bundle.putString("error", e.getMessage());
                AnalyticsUtils.log("share_intent_upload_failed", bundle);
                e.printStackTrace();
            }

            return media;
        }

        @Override
        protected void onPostExecute(MediaObject media) {
            super.onPostExecute(media);
            if (media != null) {
                // onPostExecute runs on the UI thread. The media is stored and sent with empty
                // text, so any shared text is not included.
                mediaObject = media;
                sendMessage("", media);
            } else {
                Log.e("msgapp/chat", "onPostExecute: Media upload failed");
                AppUtils.showToast(context, "Media upload failed", false);
            }
        }
    }

    /**
     * Resolves a Uri to a path string, returning null for a null Uri.
     */
    public String getPath(Uri uri) {
        if( uri == null ) {
            return null;
        }
        // try to read the file path from the content resolver first
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        if( cursor != null ){
            cursor.moveToFirst();
            String s=cursor.getString(cursor.getColumnIndex("_data"));
            cursor.close();
            return s;
        }
        // this is our fallback here
        return uri.getPath();
    }

    @Override
    public void onHeaderClicked(int position) {
        Bundle bundle = getArguments();
        String msgTxt = bundle.getString("text");
        String filePath = bundle.getString("filePath");
        String type = bundle.getString("type");

        Bundle newBundle = null;

        // A file path takes precedence over text, and the type value is forwarded either way. When
        // neither is present, the bundle stays null.
        if (filePath != null && filePath.length() > 0) {
            newBundle = new Bundle();
            newBundle.putString("filePath", filePath);
            newBundle.putString("type", type);
        } else if (msgTxt != null && msgTxt.length() > 0) {
            newBundle = new Bundle();
            newBundle.putString("text", msgTxt);
            newBundle.putString("type", type);
        }

        sendNavigationIntent(newBundle);
    }

    private void sendNavigationIntent(Bundle bundle) {
        // open the create post page
        try {
            // Builds a deep link to the create-post destination with the given arguments, which
            // may be null.
            new NavDeepLinkBuilder(context)
                    .setGraph(R.navigation.mobile_navigation)
                    .setDestination(R.id.navigation_create_post_new)
                    .setArguments(bundle)
                    .createPendingIntent()
                    .send();
            // Once the deep link has been sent, finishAffinity closes this activity and the
            // activities below it in the task that share its affinity.
            activity.finishAffinity();
        } catch (PendingIntent.CanceledException e) {
            Log.e("msgapp/chat", "Failed to create post ", e);
        }
    }
}
