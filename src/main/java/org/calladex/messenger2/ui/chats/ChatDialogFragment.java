/*
 * Runs one chat screen: it shows a dialog's messages, sends text and uploaded media, and reacts to
 * live socket events for that dialog. The dialog comes from the fragment arguments, either as a
 * full object or as an id that is fetched. ChatDialogViewModel holds the dialog, the message list,
 * the loading flag and the other user's status, and the observers set up in onCreateView turn each
 * change into toolbar text, adapter contents and the loading or empty panels. Requests go through
 * the shared SocketConnection, and its handlers post UI and view-model work to the main thread
 * with runOnUiThread. An attachment moves from the attach popup through the storage permission
 * check, a picker, onActivityResult and a background upload, and is finally sent by onSubmit with
 * the uploaded media object id.
 */
package org.calladex.messenger2.ui.chats;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.helpers.NotificationHelper;
import org.calladex.messenger2.helpers.PathHelper;
import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.NotificationSqlModal;
import org.calladex.messenger2.models.UserStatus;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.net.WebRequest;
import org.calladex.messenger2.repository.NotificationRepository;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object receives every callback here: the adapter's selection, view-click and load-more
 * events, the input's submit, attach and typing events, and the socket's message, message-option
 * and user-status listeners. Because the same instance is registered everywhere, any state a
 * callback changes, such as currentPage, INTENT_TYPE or mediaObjectId, is seen by all the others.
 */
public class ChatDialogFragment extends Fragment implements MessagesListAdapter.SelectionListener
        , MessagesListAdapter.OnMessageViewClickListener
        , MessagesListAdapter.OnLoadMoreListener
        , MessageInput.InputListener
        , MessageInput.AttachmentsListener
        , MessageInput.TypingListener
        , OnMessageEventListener
        , OnMessageOptionsListener
        , OnUserStatusEventListener {

    /**
     * Upper limit on sounds the pool plays at the same time; only the incoming-message sound is
     * ever loaded into it.
     */
    private static final int MAX_STREAMS = 5;
    /**
     * Stream whose current and maximum volume set the incoming-message volume in init, and which
     * the hardware volume keys control while this screen is shown.
     */
    private static final int streamType = AudioManager.STREAM_MUSIC;

    //bottom options pick type
    public static final int TYPE_PHOTO = 1;
    /**
     * The TYPE_ codes pick the branch in showPopup; onMessageViewClick maps the media types
     * "photo", "video" and "audio" to them.
     */
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;

    //View Model
    private ChatDialogViewModel chatDialogViewModel;
    /**
     * Id used by every dialog request. init takes it from the "dialogId" argument, or from
     * "openWithDialogId" when that one is empty, and onCreateView replaces it with the dialog
     * object's id when an object was passed. With neither argument it stays an empty string, and
     * then no fetch by id is made.
     */
    private String chatDialogId;

    private ConstraintLayout mNoDataContainer;
    private ConstraintLayout mLoadingContainer;
    private SwipeRefreshLayout mMessageSwipeRefresh;
    /**
     * Player for voice and audio messages. showPopup makes a new one on each audio tap; the back
     * handler, the dialog's close button and onDestroy stop and release it.
     */
    private ExoPlayer exoPlayer;
    /**
     * Full-screen photo preview created by showPopup; while it shows, the back press only
     * dismisses it and does not leave the screen. configureAttachPopup declares a local popup with
     * the same name, so the attach menu is never stored in this field.
     */
    private PopupWindow imagePopup;
    private PopupWindow videoPopup;
    /**
     * Dialog shown on screen. init sets it from the "dialog" argument, and after that every value
     * the view model emits replaces it. It can stay null until a fetch by id returns, so most
     * handlers check it before use.
     */
    private ChatDialog chatDialog;
    private SoundPool soundPool;
    /**
     * Sample id returned by SoundPool.load in init, and passed to play in onNewMessage.
     */
    private int soundIncomingMessage;
    private NotificationRepository notificationRepository;
    private AudioManager audioManager;
    private TextView userLastSeen;
    /**
     * Scoped to the activity so the chat list screen shares it; setDialogRead updates it so that
     * list can clear the dialog's unread state.
     */
    private ChatsViewModel chatsViewModel;
    /**
     * Shared socket singleton. onAttach registers this fragment as its message and user-status
     * listener, and onResume registers the message listener again.
     */
    private SocketConnection socketConnection;
    /**
     * Built in initAdapter with the current user's id as sender id. Newest messages sit at
     * position 0: new messages go in with addToStart and older pages with addToEnd.
     */
    protected MessagesListAdapter<ChatMessage> messagesAdapter;
    private Toolbar mToolbar;
    private MessagesList messagesList;
    private ImageView onlineIcon;
    protected ImageLoader imageLoader;
    /**
     * Id of an uploaded attachment that has not been sent yet. The upload task sets it and then
     * calls onSubmit(""), which sends it and sets it back to null.
     */
    private String mediaObjectId = null;
    /**
     * The "Uploading Media..." dialog from UploadAsyncTask. onPostExecute dismisses it, and so do
     * the picker error paths in onActivityResult.
     */
    private AlertDialog alertDialog;
    /**
     * Latest list emitted by the view model. onMessageViewClick searches it by id to find the
     * clicked message's media object or referenced user.
     */
    private List<ChatMessage> chatMessages = new ArrayList<>();
    private Menu menu;
    /**
     * Ratio of current to maximum stream volume, from 0 to 1, used for both channels of the
     * incoming sound. For example, 6 of 15 gives 0.4.
     */
    private float volume;
    /**
     * One-based page index for getDialogMessages. Page 1 shows the full loading panel and replaces
     * the view-model list; higher pages append to it. onLoadMore raises it and onStart resets it
     * to 1.
     */
    private int currentPage = 1;
    /**
     * Debounce timer for onLoadMore. Each call cancels the task still waiting, so a burst of
     * scroll callbacks leads to one page request 300 ms after the last one.
     */
    private Timer loadPageTimer = null;
    private Date lastLoadedDate;
    /**
     * Set to true by the SoundPool load listener once the sound is ready. onNewMessage plays the
     * sound only when this is true, and init and onDestroy set it back to false.
     */
    private boolean loaded;
    // mime type of the attachment to pick
    private String INTENT_TYPE = "";
    /**
     * Made on first use in onActivityResult and reused for later uploads; its thread runs the
     * blocking upload.
     */
    private Timer timer;
    /**
     * Local path of the picked file, resolved in onActivityResult and read later by the scheduled
     * upload task.
     */
    private String filePath;
    /**
     * Inflated layout that every findViewById here searches; onDetach clears it.
     */
    private View root;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registers with the socket as soon as the fragment is attached, so incoming messages and
        // status events reach this fragment even before its view exists.
        socketConnection = SocketConnection.getInstance();
        socketConnection.setOnMessageEventListener(this);
        socketConnection.setOnUserStatusEventListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the view and popup references so a detached fragment holds none of them.
        root = null;
        imagePopup = null;
        videoPopup = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // While a chat is open, the drawer is locked and the bottom bar is hidden; onResume hides
        // the bottom bar again.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).hideBottomBar();
            hideBottomNav();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The dialog view model is scoped to this fragment, so its dialog, messages and status
        // last as long as the fragment. chatsViewModel is scoped to the activity instead.
        chatDialogViewModel = new ViewModelProvider(this).get(ChatDialogViewModel.class);
        chatsViewModel = new ViewModelProvider(requireActivity()).get(ChatsViewModel.class);

        root = inflater.inflate(R.layout.fragment_chat_dialog, container, false);

        // init has to run first. It finds the views, reads the arguments into chatDialog and
        // chatDialogId, and builds the notification repository and the sound pool, and all of the
        // code below uses these.
        init();
        setHasOptionsMenu(true);

        if (getActivity() != null) {
            // The callback is tied to the view's lifecycle owner, so it is removed when the view
            // is destroyed and does not pile up when the screen is opened again.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                    new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() {
                            Log.e("messenger/chat", "Back button was pressed");
                            // close an open media popup first, otherwise leave the screen
                            if (imagePopup != null && imagePopup.isShowing()) {
                                // The player is stopped and released before the popup closes;
                                // showPopup makes a new player for the next audio message.
                                if (exoPlayer != null) {
                                    exoPlayer.stop();
                                    exoPlayer.release();
                                }
                                imagePopup.dismiss();
                            } else if (videoPopup != null && videoPopup.isShowing()) {
                                if (exoPlayer != null) {
                                    exoPlayer.stop();
                                    exoPlayer.release();
                                }
                                videoPopup.dismiss();
                            } else {
                                // With no popup open, back pops the navigation stack, which is the
                                // same thing the toolbar back arrow does.
                                if ((MainActivity) getActivity() != null) {
                                    ((MainActivity) getActivity()).navController.popBackStack();
                                }
                            }
                        }
                    });
        }

        // Forces the soft keyboard closed when the screen opens.
        MainActivity.KeyBoard.hideForced(getActivity());

        ImageButton backArrowButton = root.findViewById(R.id.toolbar_back_btn);
        backArrowButton.setOnClickListener(view -> {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).navController.popBackStack();
            }
        });

        if (chatDialog != null) {
            // When a full dialog object was passed, its id replaces whatever id string came in the
            // arguments.
            chatDialogId = chatDialog.getId();
        }

        //Analytics
        Bundle chatDialogScreenBundle = new Bundle();
        chatDialogScreenBundle
                .putString(
                        "userId",
                        ((MyApplication) getActivity().getApplication()).getUser_2().getId());

        chatDialogScreenBundle.putString("dialogId", chatDialogId);
        // The screen name carries the dialog id, for example "dialog/abc" for the id "abc".
        AnalyticsUtils.logScreenView("dialog/" + chatDialogId, "Chat dialog");

        // init the image loader and the messages list adapter
        imageLoader = (imageView, url, payload) -> Glide.with(getContext()).load(url).into(imageView);

        // Runs after imageLoader is assigned, because the adapter receives the loader when it is
        // built.
        initAdapter();
        // For each dialog it receives, this refreshes the toolbar, requests page currentPage of
        // messages, shows sender names only for community dialogs, refreshes the online status and
        // rebuilds the options menu so the resources link item can appear. A null dialog still
        // refreshes the menu, and getUserStatus then does nothing.
        chatDialogViewModel.getChatDialog().observe(getViewLifecycleOwner(), dialog -> {
            this.chatDialog = dialog;

            if (chatDialog != null) {
                setToolbarData();
                getDialogMessages();
                if (messagesAdapter != null) {
                    messagesAdapter.setShowUsername(dialog.isCommunityPage());
                }
            }

            getUserStatus();
            getActivity().invalidateOptionsMenu();
        });

        chatDialogViewModel.getMessages().observe(getViewLifecycleOwner(), chatMessages -> {
            // Keeps the field in step with the view model, so message clicks look up the current
            // list, and shows either the list or the empty panel.
            this.chatMessages = chatMessages;
            checkMessages(chatMessages);
        });


        // Pull-to-refresh only stops the spinner and reloads nothing; older messages come through
        // onLoadMore.
        mMessageSwipeRefresh.setOnRefreshListener(() -> mMessageSwipeRefresh.setRefreshing(false));

        // observe the loading state
        chatDialogViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            // While loading, the empty panel stays hidden. Once loading ends, the current message
            // list decides whether the list or the empty panel shows.
            if (isLoading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoDataContainer.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                checkMessages(chatDialogViewModel.getMessages().getValue());
            }
        });

        // Hands the dialog from the arguments to the view model; when it is not null, the dialog
        // observer above then loads its messages.
        chatDialogViewModel.setChatDialog(chatDialog);

        MessageInput input = root.findViewById(R.id.chat_dialog_message_input);
        input.setInputListener(this);
        input.setTypingListener(this);
        input.setAttachmentsListener(this);

        // Only an id was passed: the dialog is fetched, and its result goes through setChatDialog
        // and the same observer.
        if (chatDialog == null && chatDialogId != null && chatDialogId.length() > 0) {
            getDialogById();
        }


        ConstraintLayout chatToolbarHeader = root.findViewById(R.id.toolbar_header_chat_dialog);
        // Tapping the header opens the other user's profile in a one-to-one chat, or the community
        // landing page for a community dialog, using the community id.
        chatToolbarHeader.setOnClickListener(v -> {
            if (chatDialog != null) {
                if (!chatDialog.isCommunityPage()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("user", chatDialog.getOtherUser());
                    Navigation.findNavController(v).navigate(
                            R.id.action_navigation_chat_dialog_to_profileFragment, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("communityId", chatDialog.getCommunityPage().getCommunityId());
                    Navigation.findNavController(v).navigate(
                            R.id.action_navigation_chat_dialog_to_navigation_town_landing, bundle);
                }
            }
        });

        //remove pending related notifications
        if (chatDialogId != null) {
            // Cancels the system notifications tagged "chat_message" for this dialog, then deletes
            // their local rows, so opening the chat clears its pending alerts.
            List<Integer> notifications = notificationRepository.getNotificationIdByDialogId(chatDialogId);
            for (int i : notifications) {
                NotificationManagerCompat.from(getContext()).cancel("chat_message", i);
            }

            //delete the notification from the local sql table
            notificationRepository.deleteNotificationByDialogId(chatDialogId);
        } else if (chatDialog != null) {
            // Used when chatDialogId is null but a dialog object exists; the dialog's own id picks
            // the notifications to clear.
            List<Integer> notifications = notificationRepository.getNotificationIdByDialogId(chatDialog.getId());
            for (int i : notifications) {
                NotificationManagerCompat.from(getContext()).cancel("chat_message", i);
            }

            //delete the notification from the local sql table
            notificationRepository.deleteNotificationByDialogId(chatDialog.getId());
        }

        //listen for online status of the other user
        chatDialogViewModel.getUserStatus().observe(getViewLifecycleOwner(), map -> {
            // Every status change stored by onUserStatus leads to a fresh query of the socket; the
            // map value itself is not read.
            getUserStatus();
        });


        return root;
    }

    /**
     * For a one-to-one dialog, asks the socket for the other user's status. It shows "Online" with
     * the dot, or "last seen" plus a time-ago text built from lastActiveDt. For a community page,
     * it shows the member count only when above 1, so 12 gives "12 members" and 1 hides the line.
     * It writes to the views that setToolbarData looks up.
     */
    private void getUserStatus() {
        //get/listen user status
        if (chatDialog != null) {
            socketConnection.getUserOnlineStatus(chatDialog.getOtherUserId(), new SocketResponseHandler(getActivity()) {
                @Override
                public void onFailed() {
                    super.onFailed();
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    if (chatDialog.getCommunityPage() == null) {
                        try {
                            String status = JSONUtils.getStringFromJSON(getResponse(), "status");
                            boolean isOnline = JSONUtils.getBooleanFromJSON(getResponse(), "isOnline");
                            if (!isOnline) {
                                String lastActiveTimeString = JSONUtils.getStringFromJSON(getResponse(), "lastActiveDt");
                                // lastActiveDt is parsed by DateUtils, and getTimeAgoWithoutSecond
                                // turns the result into the relative text after "last seen".
                                Date lastActiveTime = DateUtils.parseDateTime(lastActiveTimeString).toDate();
                                String lastSeen = "last seen " + DateUtils.getTimeAgoWithoutSecond(lastActiveTime);
                                userLastSeen.setText(lastSeen);
                                onlineIcon.setVisibility(View.GONE);
                            } else {
                                onlineIcon.setVisibility(View.VISIBLE);
                                userLastSeen.setText("Online");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        int membersCount = chatDialog.getCommunityPage().getMembersCount();
                        if (membersCount > 1) {
                            userLastSeen.setText(String.valueOf(membersCount) + " members");
                            userLastSeen.setVisibility(View.VISIBLE);
                        } else {
                            userLastSeen.setVisibility(View.GONE);
                        }
                        onlineIcon.setVisibility(View.GONE);
                    }
                }
            });

        }

    }

    /**
     * An empty list swaps the message list for the no-data panel, and a non-empty one swaps them
     * back.
     */
    private void checkMessages(List<ChatMessage> messages) {
        if (messages.size() == 0) {
            mNoDataContainer.setVisibility(View.VISIBLE);
            messagesList.setVisibility(View.GONE);
        } else {
            mNoDataContainer.setVisibility(View.GONE);
            messagesList.setVisibility(View.VISIBLE);
        }

    }


    private void init() {

        // init ui
        mToolbar = root.findViewById(R.id.toolbar_chat_dialog);

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setSupportActionBar(mToolbar);
        }

        ImageButton btnOpt = root.findViewById(R.id.btnOptions);

        messagesList = root.findViewById(R.id.messagesList);

        mMessageSwipeRefresh = root.findViewById(R.id.chat_message_swipe_refresh);
        mLoadingContainer = root.findViewById(R.id.chat_loading_container);
        mNoDataContainer = root.findViewById(R.id.chat_no_data_container);

        //check the bundle
        Bundle bundle = getArguments();
        // "dialogId" wins. "openWithDialogId" is used only when "dialogId" is missing or empty, so
        // a bundle holding only openWithDialogId "x" gives chatDialogId "x".
        if (bundle != null) {
            chatDialogId = bundle.getString("dialogId", "");
            chatDialog = (ChatDialog) bundle.getSerializable("dialog");
            String openWithDialogId = bundle.getString("openWithDialogId", "");
            if (chatDialogId.length() == 0) {
                if (openWithDialogId.length() > 0) {
                    chatDialogId = openWithDialogId;
                }
            }
        }

        if (getActivity() != null) {
            notificationRepository = new NotificationRepository(((MainActivity) getActivity()).getApplication());
        }

        if (getActivity() != null) {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            float actualVolume = (float) audioManager.getStreamVolume(streamType);
            float maxVolume = (float) audioManager.getStreamMaxVolume(streamType);
            // Both values are cast to float before dividing, so the ratio is a fraction. Integer
            // division would give 0 for any volume below the maximum.
            volume = actualVolume / maxVolume;

            // While this activity is in front, the volume keys change the same stream the incoming
            // sound is scaled by.
            getActivity().setVolumeControlStream(streamType);

            // A pool from an earlier view of this fragment is released before a new one is made.
            if (soundPool != null) {
                soundPool.release();
            }
            loaded = false;

            // API 21 and above build the pool from AudioAttributes; older versions use the
            // deprecated constructor with the same stream limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttrib = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                SoundPool.Builder builder = new SoundPool.Builder();
                builder.setAudioAttributes(audioAttrib).setMaxStreams(MAX_STREAMS);
                this.soundPool = builder.build();
            } else {
                soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
            }

            // Load the sound
            soundPool.setOnLoadCompleteListener((soundPool, sampleId, status) -> loaded = true);
            // Loading is asynchronous. The listener above sets loaded when it finishes, without
            // checking the status, and only then does onNewMessage play the sample id stored here.
            soundIncomingMessage = soundPool.load(getContext(), R.raw.message_sound, 1);
        }

    }

    /**
     * Looks up the header views each time it is called, sets the dialog name and a circle-cropped
     * photo, and keeps onlineIcon and userLastSeen for getUserStatus to fill in.
     */
    private void setToolbarData() {

        ImageView imgChat = root.findViewById(R.id.imgChat);
        onlineIcon = root.findViewById(R.id.online_icon);
        TextView chatName = root.findViewById(R.id.txtTitle);
        userLastSeen = root.findViewById(R.id.txtSubtitle);

        //set the chat details
        chatName.setText(chatDialog.getDialogName());
        Glide.with(getContext()).load(chatDialog.getDialogPhoto()).apply(RequestOptions.circleCropTransform()).into(imgChat);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A user who is not logged in is sent to the login screen as soon as the view exists.
        if (getActivity() != null && !((MyApplication) getActivity().getApplication()).isUserLoggedIn()) {
            goToLogin();
        }
    }

    //navigate to the login screen
    public void goToLogin() {

        // Navigation goes through the parent fragment's controller; without a parent fragment,
        // nothing happens.
        if (getParentFragment() != null) {
            NavHostFragment.findNavController(getParentFragment()).navigate(
                    R.id.action_navigation_chat_dialog_to_navigation_login);
        }

    }

    private void initAdapter() {

        if (getActivity() != null) {
            // The current user's id lets the adapter tell outgoing messages from incoming ones.
            String senderId = ((MyApplication) getActivity().getApplication()).getUser_2().getId();
            messagesAdapter = new MessagesListAdapter<>(
                    senderId,
                    imageLoader);

            // for copy
            messagesAdapter.enableSelectionMode(this);
            // Scrolling to the end of the list calls onLoadMore, and taps on message views go to
            // onMessageViewClick.
            messagesAdapter.setLoadMoreListener(this);
            messagesAdapter.setOnMessageViewClickListener(this);
            //on msg sender profile clicked
            messagesAdapter.registerViewClickListener(R.id.messageUserAvatar, (view, message) -> {
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", message.getFromUser());
                Navigation.findNavController(view)
                        .navigate(R.id.action_navigation_chat_dialog_to_profileFragment, bundle);
            });

            // Date headers between messages use format below instead of the library default.
            messagesAdapter.setDateHeadersFormatter(this::format);
            messagesList.setAdapter(messagesAdapter);
        }
    }


    /**
     * Gives "Today" or "Yesterday" for recent dates, day and month for other dates in the current
     * year, and day, month and year for older ones.
     */
    public String format(Date date) {
        if (DateFormatter.isToday(date)) {
            return "Today";
        } else if (DateFormatter.isYesterday(date)) {
            return "Yesterday";
        } else if (DateFormatter.isCurrentYear(date)) {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH);
        } else {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
    }


    /**
     * Requests page currentPage, 10 messages per page. On success, the messages are added to the
     * end of the adapter, the list scrolls to the top on page 1, the dialog is marked read if it
     * was unread, and the list is set (page 1) or appended to the view model. Loading and the
     * spinner are cleared on both success and failure.
     */
    private void getDialogMessages() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Only the first page shows the full-screen loading panel; later pages show just
                // the pull spinner.
                if (currentPage == 1) {
                    chatDialogViewModel.setLoading(true);
                }
                mMessageSwipeRefresh.setRefreshing(true);
            });
        }
        socketConnection.getDialogMessages(chatDialogId,
                10, currentPage, new SocketResponseHandler(getActivity()) {
                    @Override
                    public void onFailed() {
                        super.onFailed();
                        Log.e("messenger/chat", "Handle get dialog messages request failed");
                        AppUtils.showToast(getContext(), getException().getMessage(), false);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                chatDialogViewModel.setLoading(false);
                                mMessageSwipeRefresh.setRefreshing(false);
                            });
                        }
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        JSONObject response = getResponse();
                        try {
                            JSONArray messagesArray = response.getJSONArray("messages");
                            List<ChatMessage> messages = JSONUtils.parseChatMessages(messagesArray);
                            if (messages.size() > 0) {
                                lastLoadedDate = messages.get(messages.size() - 1).getCreatedAt();
                                messagesAdapter.addToEnd(messages, true);
                                if (currentPage == 1) {
                                    // Position 0 holds the newest message, so the first page opens
                                    // at the latest messages.
                                    messagesList.scrollToPosition(0);
                                }

                                // Marks the dialog read only when the page brought messages and
                                // the dialog is flagged unread.
                                if (chatDialog.isUnread() && getActivity() != null) {
                                    getActivity().runOnUiThread(() ->
                                            setDialogRead());
                                }
                            }


                            // Page 1 replaces the view-model list; later pages append, so the
                            // observer always sees the whole loaded history.
                            if (currentPage == 1) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() ->
                                            chatDialogViewModel.setMessages(messages));
                                }
                            } else {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() ->
                                            chatDialogViewModel.addMessages(messages));
                                }
                            }


                        } catch (JSONException e) {
                            // A parse error is recorded and sent through onFailed, which shows its
                            // message and clears the loading state.
                            setException(e);
                            onFailed();
                        }
                        // Runs after the catch as well, so the loading state is cleared even when
                        // parsing failed.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                chatDialogViewModel.setLoading(false);
                                mMessageSwipeRefresh.setRefreshing(false);
                            });
                        }
                    }
                });
    }

    /**
     * Fetches the dialog by id, parses the "dialog" object and passes it to the view model, whose
     * observer then fills the toolbar and loads messages. Failures only show a toast.
     */
    private void getDialogById() {
        socketConnection.getDialogById(chatDialogId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("messenger/chat", "Handle get dialog by id request failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {

                super.onSuccess();
                JSONObject response = getResponse();

                try {
                    JSONObject dialogJSONObject = JSONUtils.getJSONObject(response, "dialog");
                    ChatDialog chatDialog = JSONUtils.parseChatDialog(dialogJSONObject);
                    chatDialogViewModel.setChatDialog(chatDialog);
                } catch (JSONException e) {
                    setException(e);
                    onFailed();
                }
            }
        });
    }

    /**
     * Tells the server the dialog is read. On success it updates the activity-scoped list model on
     * the main thread, so the chat list shows the change.
     */
    private void setDialogRead() {
        socketConnection.setDialogRead(chatDialog.getId(), new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("messenger/chat", "Handle set dialog read request failed");
                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() ->
                            chatsViewModel.setDialogRead(chatDialog.getId()));
                }
            }
        });
    }


    @Override
    public boolean onSubmit(CharSequence input) {
        Log.e("messenger/chat", "Submit button clicked");
        if (chatDialog == null) {
            Log.e("messenger/chat", "Chat dialog is not loaded yet");
            AppUtils.showToast(getContext(), "Please wait for some time and try again!", false);
            return false;
        }

        // When the text contains links, the first one is sent to the server for Open Graph data.
        // If that succeeds, the message is sent with the preview's media object id attached; on
        // failure or a parse error, it is sent with mediaObjectId instead.
        ArrayList<String> allLinks = AppUtils.getLinks(input.toString());

        if (allLinks.size() > 0) {
            String link = allLinks.get(0);
            Bundle bundle = new Bundle();
            bundle.putString("url", link);
            socketConnection.getLinkOgData(link, new SocketResponseHandler(getActivity()) {
                @Override
                public void onFailed() {
                    super.onFailed();
                    //send the text message which was failed for getting the metadata
                    sendMessage(input, "text", mediaObjectId);
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    JSONObject response = getResponse();
                    try {
                        JSONObject jsonO = response.getJSONObject("mediaObject");
                        MediaObject mediaObject = JSONUtils.parseMediaObject(jsonO);
                        //send the link preview message to chat
                        sendMessage(input, "text", mediaObject.getId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //send the text message without the preview
                        sendMessage(input, "text", mediaObjectId);
                    }
                }
            });
        } else {
            // A message without links goes out with mediaObjectId. That field is null for plain
            // text and holds an id after an upload, which is how onSubmit("") sends an attachment.
            sendMessage(input, "text", mediaObjectId);
        }
        // Cleared after each submit so the next message does not carry the same attachment again.
        mediaObjectId = null;
        return true;
    }

    /**
     * Sends the message with its content type and optional media object id. On success, the
     * message the server returns is added to the view model and to the top of the adapter. On
     * failure, an analytics event with the dialog id and error text is logged and a toast is
     * shown.
     */
    private void sendMessage(CharSequence input, String content_type, String mediaObjectId) {
        socketConnection.sendTextMessage(chatDialog.getId(), input.toString(), content_type, mediaObjectId, new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("messenger/chat", "Handle send text message request failed");
                Bundle bundle = new Bundle();
                if (getActivity() != null) {
                    bundle.putString(
                            "userId",
                            ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                }
                bundle.putString("dialogId", chatDialogId);
                bundle.putString("error", getException().getMessage());
                AnalyticsUtils.log("send_chat_message_failed", bundle);

                AppUtils.showToast(getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();

                //Analytics
                Bundle bundle = new Bundle();
                if (getActivity() != null) {
                    bundle.putString(
                            "userId",
                            ((MyApplication) getActivity().getApplication()).getUser_2().getId());
                }
                bundle.putString("dialogId", chatDialogId);
                AnalyticsUtils.log("send_chat_message_success", bundle);

                try {
                    JSONObject messageObject = response.getJSONObject("message");
                    ChatMessage message1 = JSONUtils.parseChatMessage(messageObject);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            chatDialogViewModel.addMessage(message1);
                            // addToStart puts the sent message at position 0, where the newest
                            // message sits.
                            messagesAdapter.addToStart(message1, true);
                            messagesAdapter.notifyDataSetChanged();

                        });
                    }
                } catch (JSONException e) {
                    setException(e);
                    onFailed();
                }

            }
        });
    }


    @Override
    public void onLoadMore(int page, int totalItemsCount) {

        Log.e("messenger/chat", "onLoadMore: " + page + " " + totalItemsCount);
        Log.d("messenger/chat", "onScrolled: called last item" + currentPage);

        if (loadPageTimer != null) {
            loadPageTimer.cancel();
            loadPageTimer = null;
        }

        loadPageTimer = new Timer();
        loadPageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread; getDialogMessages posts its own UI work to the main
                // thread.
                currentPage = currentPage + 1;
                getDialogMessages();
            }
        }, 300);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Cleared first so each invalidateOptionsMenu rebuild starts from an empty menu and items
        // are not added twice.
        menu.clear();
        inflater.inflate(R.menu.chat_actions_menu, menu);

        if (chatDialog != null) {
            if (chatDialog.isCommunityPage()) {
                // The link item is shown only for a community dialog whose resources URL is not
                // null and not empty.
                if (chatDialog.getCommunityPage().getResourcesUrl() != null && chatDialog.getCommunityPage().getResourcesUrl().length() > 0) {
                    menu.findItem(R.id.action_link).setVisible(true);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment adds items to the options menu, so onCreateOptionsMenu is
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_link) {
            // Copies the community resources URL to the clipboard, then opens it with ACTION_VIEW
            // when it is not empty; otherwise shows "No Resources found".
            AppUtils.saveToClipboard(getContext(), "Link", chatDialog.getCommunityPage().getResourcesUrl());
            if (chatDialog.getCommunityPage().getResourcesUrl() != null
                    && chatDialog.getCommunityPage().getResourcesUrl().length() > 0) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(chatDialog.getCommunityPage().getResourcesUrl()));
                startActivity(i);
            } else {
                AppUtils.showToast(getContext(), "No Resources found", false);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private MessagesListAdapter.Formatter<ChatMessage> getMessageStringFormatter() {
        return new MessagesListAdapter.Formatter<ChatMessage>() {
            @Override
            public String format(ChatMessage message) {
                String createdAt = new SimpleDateFormat("MMM d, EEE 'at' h:mm a", Locale.getDefault())
                        .format(message.getCreatedAt());

                String text = message.getText();
                if (text == null) text = "[attachment]";

                return String.format(Locale.getDefault(), "%s: %s (%s)",
                        message.getUser().getName(), text, createdAt);
            }
        };
    }

    @Override
    public void onAddAttachments() {
        // The attach button in the input opens the attachment type popup.
        configureAttachPopup();
    }

    /**
     * When both storage permissions are granted, opens a picker for the mime type in INTENT_TYPE:
     * an ACTION_PICK chooser for images and videos, and ACTION_GET_CONTENT for audio and
     * documents. Any other type, such as "", opens nothing. Without the permissions, it shows the
     * rationale dialog or requests them, and onRequestPermissionsResult continues from there.
     */
    private void checkStoragePermission() {
        //check and request permission for media
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("messenger/chat", "checkStoragePermission: we have required permissions");
            try {
                //access granted open the picker
                switch (INTENT_TYPE) {
                    case "image/*": {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(photoPickerIntent, "Pick an image"), Constants.FILE_PICKER_REQUEST_CODE);
                        break;
                    }
                    case "video/*": {
                        Intent VIDEO = new Intent(Intent.ACTION_PICK);
                        VIDEO.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(VIDEO, "Pick a video"), Constants.FILE_PICKER_REQUEST_CODE);
                        break;
                    }
                    case "audio/*":
                    case "application/*": {
                        Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        chooserIntent.setType(INTENT_TYPE);
                        startActivityForResult(chooserIntent, Constants.FILE_PICKER_REQUEST_CODE);
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(getContext(), "No App found", false);
            }
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
                || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //shows rationale for giving permission
            showPermissionRationaleDialog();
        } else {
            //request permission
            requestPermissions(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    //show the attachment options popup
    private void configureAttachPopup() {

        //get input edit text to show popup layout over
        MessageInput txtBox = root.findViewById(R.id.chat_dialog_message_input);

        // The keyboard is hidden first so the popup is not drawn under or beside it.
        if (getActivity() != null) {
            //hide the keyboard
            MainActivity.KeyBoard.hideForced(getActivity());
        }
        //inflate layout file of what we have to show inside popup
        LinearLayout linearLayout = getActivity().findViewById(R.id.image_preview);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated using the activity's image_preview container as parent, and its
        // buttons are found in the view that comes back.
        View popupView = layoutInflater.inflate(R.layout.chat_attachment_popup_layout, linearLayout);

        // Measuring with unspecified limits gives the layout's natural height, and the popup uses
        // that height plus 10 pixels.
        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        LinearLayout imageBtn = popupView.findViewById(R.id.attach_popup_image_btn);
        LinearLayout videoBtn = popupView.findViewById(R.id.attach_popup_video_btn);

        LinearLayout docsBtn = popupView.findViewById(R.id.attach_popup_docs_btn);
        LinearLayout musicBtn = popupView.findViewById(R.id.attach_popup_music_btn);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The popup is as wide as the screen in pixels.
        int width = metrics.widthPixels;
        int height = popupView.getMeasuredHeight() + 10;

        // This local popup hides the imagePopup field, so the back handler and onDestroy never see
        // this attach menu.
        PopupWindow imagePopup = new PopupWindow(getContext());

        imagePopup.setContentView(popupView);
        imagePopup.setWidth(width);
        imagePopup.setHeight(height);
        // Focusable so the popup takes touches and key input while it is open.
        imagePopup.setFocusable(true);
        imagePopup.setBackgroundDrawable(new BitmapDrawable());
        imagePopup.showAsDropDown(txtBox, 20, 0, 80);

        // Each button stores its mime type before the permission check, because the picker switch,
        // the permission result and onActivityResult all read INTENT_TYPE.
        imageBtn.setOnClickListener(view -> {
            INTENT_TYPE = "image/*";
            checkStoragePermission();
            imagePopup.dismiss();
        });

        videoBtn.setOnClickListener(view -> {
            INTENT_TYPE = "video/*";
            checkStoragePermission();
            imagePopup.dismiss();
        });

        docsBtn.setOnClickListener(view -> {
            INTENT_TYPE = "application/*";
            checkStoragePermission();
            imagePopup.dismiss();
        });

        musicBtn.setOnClickListener(view -> {
            INTENT_TYPE = "audio/*";
            checkStoragePermission();
            imagePopup.dismiss();
        });


    }

    //Show Dialog for giving user permission
    private void showPermissionRationaleDialog() {
        // Explains why the permission is needed. Choosing Yes opens this app's system settings
        // page, where the user can grant it by hand.
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(getContext())
                .setTitle("Permission Required")
                .setMessage("Give permission to access media");

        dialog.setPositiveButton("Yes", (dialogInterface, i) -> {
            Log.d("messenger/chat", "showPermissionRationaleDialog: YES Click");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            if (getActivity() != null) {
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        dialog.setNegativeButton("Cancel", (dialogInterface, i) -> {
            //Dialog dismissed
            dialogInterface.dismiss();
        });
        dialog.show();
    }


    //for getting result of permission requested a short time ago.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. The same picker switch as in
        // checkStoragePermission then runs, and an INTENT_TYPE of "", as set by a document
        // download, opens no picker.
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    //access granted open the picker
                    switch (INTENT_TYPE) {
                        case "image/*": {
                            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                            photoPickerIntent.setType(INTENT_TYPE);
                            startActivityForResult(Intent.createChooser(photoPickerIntent, "Pick an image"), Constants.FILE_PICKER_REQUEST_CODE);
                            break;
                        }
                        case "video/*": {
                            Intent VIDEO = new Intent(Intent.ACTION_PICK);
                            VIDEO.setType(INTENT_TYPE);
                            startActivityForResult(Intent.createChooser(VIDEO, "Pick a video"), Constants.FILE_PICKER_REQUEST_CODE);
                            break;
                        }
                        case "audio/*":
                        case "application/*": {
                            Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            chooserIntent.setType(INTENT_TYPE);
                            startActivityForResult(chooserIntent, Constants.FILE_PICKER_REQUEST_CODE);
                            break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(getContext(), "No App found", false);
                }
            }
        }
    }

    //Get the Gallery Media or Document File Path
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // For a picked file, finds its local path. Images and videos use getPath and its
        // MediaStore data column; audio and documents use PathHelper. A null or missing path falls
        // back to AppUtils.handleNotExistsFile. The upload is then scheduled on the timer thread
        // 300 ms later.
        super.onActivityResult(requestCode, resultCode, data);
        //request code used by us while opening the bottom options
        if (requestCode == Constants.FILE_PICKER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri selectedFile = data.getData();
                    Log.d("messenger/chat", "onActivityResult: file uri is : " + selectedFile);

                    try {
                        switch (INTENT_TYPE) {
                            case "image/*":
                            case "video/*":
                                filePath = getPath(selectedFile);
                                Log.d("messenger/chat", "onActivityResult:filepath " + filePath);
                                break;
                            case "audio/*":
                            case "application/*":
                                filePath = PathHelper.getPath(getContext(), selectedFile);
                                Log.d("messenger/chat", "onActivityResult:filepath " + filePath);
                                break;
                            default:
                                AppUtils.showToast(getContext(), "Error getting file", false);
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }
                                break;
                        }

                        //check for existing file
                        if (filePath == null || !new File(filePath).exists()) {
                            // When no usable path exists, AppUtils.handleNotExistsFile builds a
                            // file from the content uri, and its string form becomes the path to
                            // upload.
                            filePath = AppUtils.handleNotExistsFile(getContext(), selectedFile).toString();
                            Log.d("messenger/chat", "onActivityResult: called file not exists " + filePath);
                        } else {
                            Log.d("messenger/chat", "onActivityResult: file exists");
                        }

                        if (timer == null) {
                            timer = new Timer();
                        }
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    //start upload asyn task
                                    MediaObject mediaObject = new UploadAsyncTask().execute(filePath).get();
                                    mediaObjectId = mediaObject.getId();
                                    // Empty text with mediaObjectId set sends the attachment as a
                                    // message; onSubmit then clears the id.
                                    onSubmit("");
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().log(e.getMessage());
                                    e.printStackTrace();
                                    if (getActivity() != null)
                                        getActivity().runOnUiThread(() ->
                                                AppUtils.showToast(getContext(), "Error uploading file", false));
                                }
                            }
                        }, 300);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().log(e.getMessage());
                        AppUtils.showToast(getContext(), "Error uploading file", false);
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }

                } else {
                    Log.e("messenger/chat", "onActivityResult: error getting file , no data");
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            }
        }
    }

    @Override
    public void onMessageViewClick(View view, IMessage message) {
        Log.d("messenger/chat", "onMessageClick: clicked " + message.getMediaType());

        for (ChatMessage chatMessage : chatMessages) {
            if (chatMessage.getId().equals(message.getId()) && chatMessage.getMediaObject() != null) {
                switch (chatMessage.getMediaObject().getMediaType()) {
                    case "audio":
                        showPopup(chatMessage.getMediaObject().getMediaLink(), chatMessage.getMediaObject(), TYPE_AUDIO);
                        break;
                    case "video":
                        // Videos and photos are opened from AppUtils.getFileUri built from the
                        // media object id, while audio plays straight from the media link.
                        showPopup(AppUtils.getFileUri(chatMessage.getMediaObject().getId()), chatMessage.getMediaObject(), TYPE_VIDEO);
                        break;
                    case "photo":
                        showPopup(AppUtils.getFileUri(chatMessage.getMediaObject().getId()), chatMessage.getMediaObject(), TYPE_PHOTO);
                        break;
                    // Documents are downloaded directly from Android 10, or when write permission
                    // is already granted. Otherwise the permission is asked for and nothing
                    // downloads on this click.
                    case "document": {
                        String link = chatMessage.getDocumentUrl();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            AppUtils.showToast(getContext(), "Downloading started", false);
                            AppUtils.downloadFile(getContext(),
                                    chatMessage.getMediaObject().getOriginalFileName(), link);
                        } else {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showPermissionRationaleDialog();
                            } else {
                                // INTENT_TYPE is emptied so that, once the permission result
                                // arrives, no file picker opens.
                                INTENT_TYPE = "";
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
                            }
                        }
                        break;
                    }
                }
            } else if (chatMessage.getId().equals(message.getId()) && chatMessage.getMessageType().equals("service")) {
                if (chatMessage.getRefUser() == null) {
                    return;
                }
                Log.d("messenger/chat", "onMessageViewClick: this is service message " + chatMessage.getRefUser().getId());
                if (getActivity() != null && !chatMessage.getRefUser().getId().equals(((MyApplication) getActivity().getApplication()).getUser_2().getId())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("otherUserId", chatMessage.getRefUser().getId());
                    Navigation.findNavController(getView())
                            .navigate(R.id.action_navigation_chat_dialog_to_profileFragment, bundle);
                }
            }

        }
    }

    /**
     * Logs a media-click analytics event, then shows the media by type. Audio opens a dialog with
     * player controls that cannot be cancelled, video goes to the player screen with the media
     * object, and a photo opens a full-screen zoomable preview stored in imagePopup so the back
     * press can close it.
     */
    private void showPopup(String filePath, MediaObject mediaObject, int type) {
        //Analytics
        Bundle bundle = new Bundle();
        if (getActivity() != null) {
            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        AnalyticsUtils.log("chat_media_message_clicked", bundle);

        switch (type) {
            case TYPE_AUDIO: {
                AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                        .setView(R.layout.chat_voice_dialog_layout)
                        .setCancelable(false)
                        .show();

                PlayerControlView playerControlView = dialog.findViewById(R.id.chat_voice_player);
                TextView closeBtn = dialog.findViewById(R.id.chat_voice_close_btn);

                //Initialize bandwidthMeter
                try {
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    //Initialize Track selector
                    AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                            new AdaptiveTrackSelection.Factory();
                    DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                    //Initialize Player
                    exoPlayer = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);

                    //initialize uri
                    Uri uri = Uri.parse(filePath);
                    //Initialize data source factory
                    DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(
                            getContext(), Util.getUserAgent(getContext(), "Messenger")
                    );
                    //initialize extractor factory
                    ExtractorMediaSource extractorMediaSource =
                            new ExtractorMediaSource.Factory(defaultDataSourceFactory).createMediaSource(uri);


                    playerControlView.setPlayer(exoPlayer);
                    //prepare the player and start playback
                    exoPlayer.prepare(extractorMediaSource);
                    // Playback starts as soon as the player is ready, with no extra tap.
                    exoPlayer.setPlayWhenReady(true);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The dialog cannot be cancelled, so this button is the way out of it; it stops
                // and releases the player before dismissing.
                closeBtn.setOnClickListener(v -> {
                    exoPlayer.stop();
                    exoPlayer.release();
                    dialog.dismiss();
                });
                break;
            }
            case TYPE_VIDEO: {
                Bundle mediaObjects = new Bundle();
                mediaObjects.putSerializable("mediaObject", mediaObject);
                mediaObjects.putString("fromWhere", "chat");
                if (getParentFragment() != null) {
                    NavHostFragment.findNavController(getParentFragment()).navigate(
                            R.id.action_navigation_chat_dialog_to_navigation_video_player, mediaObjects);
                }
                break;
            }
            case TYPE_PHOTO: {

                //inflate layout file of what we have to show inside popup
                LinearLayout linearLayout = getActivity().findViewById(R.id.image_preview);
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.popup_image_preview_custom_layout, linearLayout);
                PhotoView gifImageView = popupView.findViewById(R.id.item_image_preview_view);

                Glide.with(getContext()).load(filePath).into(gifImageView);

                // The popup fills the window and takes focus, so it covers the whole activity
                // until it is closed.
                imagePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                imagePopup.setBackgroundDrawable(new BitmapDrawable());
                //to show popup over whole activity
                imagePopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                ImageButton closeBtn = popupView.findViewById(R.id.item_image_preview_close_btn);
                closeBtn.setOnClickListener(v -> {
                    imagePopup.dismiss();
                });
                break;
            }
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    //resolve the file path of a content uri
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] projection = null;
        String path = "";

        if (getActivity() != null) {
            // A null projection asks for all columns, so the data column can be found by name.
            Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);

            if (cursor == null) {
                path = uri.getPath();
            } else {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                path = cursor.getString(idx);
                cursor.close();
            }
        }
        return path;
    }


    @Override
    public void onSelectionChanged(int count) {
        // When exactly one message is selected, an options bottom sheet opens for it with the
        // current user and this fragment as listener. Its delete, copy, report and cancel
        // callbacks each clear the selection.
        if (count == 1) {
            ChatMessage selectedMessage = messagesAdapter.getSelectedMessages().get(0);

            ChatOptionsBottomSheetDialog chatOptionsBottomSheetDialog =
                    new ChatOptionsBottomSheetDialog(
                            selectedMessage,
                            ((MyApplication) getActivity().getApplication()).getUser_2(),
                            this);
            chatOptionsBottomSheetDialog.show(getChildFragmentManager(),
                    chatOptionsBottomSheetDialog.getTag());
        }

        if (menu != null) {
            // Only takes effect once menu has been set; the link item shows while any message is
            // selected.
            menu.findItem(R.id.action_link).setVisible(count > 0);
        }

        Log.d("messenger/chat", "onSelectionChanged: " + count);
    }

    @Override
    public void onStartTyping() {
        // Typing events are only logged; nothing is sent to the other side.
        Log.e("messenger/chat", "Typing Started");
    }

    @Override
    public void onStopTyping() {
        Log.e("messenger/chat", "Typing Stopped");
    }


    @Override
    public void onNewMessage(String chatDialogId, ChatMessage chatMessage) {
        if (chatDialog != null && chatDialog.getId().equals(chatDialogId)) {
            //new message has arrived for the current ChatDialog
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (loaded) {
                        float volume = this.volume;
                        // Play the sound
                        soundPool.play(soundIncomingMessage, volume, volume, 1, 0, 1f);
                    }
                    chatDialogViewModel.addMessage(chatMessage);
                    messagesAdapter.addToStart(chatMessage, true);
                    setDialogRead();
                });
            }
        } else {
            //Chat message arrived to some other dialog
            Log.d("messenger/chat", "onNewMessage: new message called when chatDialog is not same");
            //Send system notification for new message
            if (getActivity() != null) {
                NotificationRepository notificationRepository = new NotificationRepository(getActivity().getApplication());

                NotificationSqlModal notification2 = new NotificationSqlModal(0, null, null, null, System.currentTimeMillis());
                // A negative count gives id 0; otherwise the id is the count plus 1, so four
                // stored rows give notification id 5.
                int id = notificationRepository.getNotificationCount() < 0 ? 0
                        : notificationRepository.getNotificationCount() + 1;
                notification2.setNotificationId(id);
                notification2.setChannelType("Chat");
                notification2.setChatDialogId(chatDialogId);
                notificationRepository.insertNotification(notification2);

                NotificationHelper.issueChatNotification(getContext(), chatMessage, notification2);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("messenger/chat", "ChatDialogFragment onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("messenger/chat", "ChatDialogFragment onDestroy");
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
        }

        if (imagePopup != null) {
            imagePopup.dismiss();
        }

        if (videoPopup != null) {
            videoPopup.dismiss();
        }

        if (soundPool != null) {
            loaded = false;
            soundPool.release();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // A new view with an empty list loads the first page again, which replaces the list
        // instead of appending to it.
        if (messagesAdapter == null || messagesAdapter.getItemCount() == 0) {
            currentPage = 1;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        hideBottomNav();
        Log.e("messenger/chat", "ChatDialogFragment onResume");
        // Registers this fragment as the socket's message listener again, so incoming messages
        // come here after the screen resumes.
        socketConnection.setOnMessageEventListener(this);

    }

    @Override
    public void onMessageDelete(ChatMessage chatMessage) {
        // Clears the selection, then asks for confirmation. On server success the message is
        // removed from the adapter and the view model; on failure a toast is shown.
        Log.e("messenger/chat", "onMessageDelete: invoked" + chatMessage.getId());
        messagesAdapter.unselectAllItems();
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Delete Message")
                .setMessage("Clicking OK will delete this message forever.\n\nDo you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {

                    socketConnection.deleteMessageById(chatMessage.getId(), new SocketResponseHandler(getActivity()) {
                        @Override
                        public void onFailed() {
                            super.onFailed();
                            Log.e("messenger/chat", "onFailed: Message Deletion Failed");
                            AppUtils.showToast(getContext(), "Message Not Deleted", false);
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            Log.e("messenger/chat", "onSuccess: " + getResponse());
                            messagesAdapter.delete(chatMessage);
                            chatDialogViewModel.deleteMessage(chatMessage);
                        }
                    });

                }).setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onMessageCopy(ChatMessage chatMessage) {
        Log.e("messenger/chat", "onMessageCopy: invoked");
        messagesAdapter.unselectAllItems();
        // Copies the message text as plain text labelled "post text", then shows "Copied".
        ClipboardManager clipboard = ContextCompat.getSystemService(getContext(), ClipboardManager.class);
        ClipData clip = ClipData.newPlainText("post text", chatMessage.getMessageText());
        clipboard.setPrimaryClip(clip);
        AppUtils.showToast(getContext(), "Copied", false);
    }

    @Override
    public void onMessageReport(ChatMessage chatMessage) {
        Log.e("messenger/chat", "onMessageReport: invoked");
        messagesAdapter.unselectAllItems();
        new android.app.AlertDialog.Builder(getContext())
                .setTitle("Report Message")
                .setMessage("This message will be reported to the administrators for review.\n\n" +
                        "The message will still be visible to you and other members until it is reviewed.\n\n" +
                        "Do you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {

                    socketConnection.reportMessageById(chatMessage.getId(), new SocketResponseHandler(getActivity()) {
                        @Override
                        public void onFailed() {
                            super.onFailed();
                            Log.e("messenger/chat", "onFailed: Message Report Failed");
                            AppUtils.showToast(getContext(), "Message Not Reported", false);
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            Log.e("messenger/chat", "onSuccess: " + getResponse());
                            AppUtils.showToast(getContext(), "Message Reported", false);

                        }
                    });

                }).setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onDialogCancel() {
        // Closing the options sheet without an action clears the selection, so the adapter leaves
        // selection mode.
        messagesAdapter.unselectAllItems();
    }


    private void hideBottomNav() {
        // Hides the bottom bar through MainActivity; called when the view is created and again in
        // onResume.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).hideBottomBar();
        }
    }

    private void showBottomNav() {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showBottomBar();
        }
    }

    @Override
    public void onUserStatus(String userId) {
        Log.d("messenger/chat", "onUserStatus: called for userId " + userId);
        // Only status events for the other user in the open dialog are handled. The status is
        // stored in the view model on the main thread, and its observer calls getUserStatus to
        // refresh the header.
        if (chatDialog != null && userId.equals(chatDialog.getOtherUserId())) {
            String status = UserStatus.getUserStatus(userId);
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    //set the chat status
                    chatDialogViewModel.setUserStatus(userId, status);
                });

            }

        }
    }


    //Image , Video , Audio upload
    public class UploadAsyncTask extends AsyncTask<String, Void, MediaObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // execute is called from the Timer thread, so the loading dialog is built on the main
            // thread through runOnUiThread.
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    if (alertDialog != null) {
                        alertDialog = null;
                    }
                    alertDialog = new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog)
                            .setView(R.layout.loading_dialog_layout)
                            .setCancelable(false)
                            .show();

                    TextView loadingText = alertDialog.findViewById(R.id.loading_text);
                    loadingText.setText("Uploading Media...");
                });
        }

        @Override
        protected MediaObject doInBackground(String... strings) {
            String filePath = strings[0];
            MediaObject mediaObject = null;
            try {

                JSONObject jsonObject = new JSONObject();
                HashMap<String, String> postForm = new HashMap<>();
                postForm.put("file", filePath);

                String url = Constants.MEDIA_UPLOAD_URI;
                String respBody = WebRequest.postWithFile(url, jsonObject, postForm);

                //parse response
                JSONObject j = new JSONObject(respBody);
                if (!j.has("success") || !JSONUtils.getBooleanFromJSON(j, "success")) {
                    throw new JSONException(JSONUtils.getStringFromJSON(j, "error"));
                }

                JSONObject jsonO = j.getJSONObject("mediaObject");
                mediaObject = JSONUtils.parseMediaObject(jsonO);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return mediaObject;
        }

        @Override
        protected void onPostExecute(MediaObject mediaObject) {
            // Dismisses the loading dialog whether or not the upload worked; success or failure is
            // handled by the caller of get().
            super.onPostExecute(mediaObject);
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                });
        }
    }


}
