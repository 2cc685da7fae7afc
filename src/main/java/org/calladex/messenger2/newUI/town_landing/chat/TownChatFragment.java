/*
 * Shows a town's chat room: messages arrive in pages from the shared socket connection and are
 * rendered in a chatkit list, and the user can send text, links and uploaded media. Data flows one
 * way: the activity-scoped community observer picks the main chat dialog and calls getMessages.
 * Each socket response then updates both the adapter and the fragment-scoped TownChatViewModel,
 * whose observers switch the loading and empty-state views. Attachments go from the popup through
 * the permission check, the picker and onActivityResult to an upload on the timer thread, which
 * ends in onSubmit. Shared fields such as chatDialog, chatDialogId, currentPage, isLoading,
 * INTENT_TYPE and mediaObjectId carry state between these callbacks.
 */
package org.calladex.messenger2.newUI.town_landing.chat;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.helpers.PathHelper;
import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.MediaObject;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.net.WebRequest;
import org.calladex.messenger2.newUI.town_landing.TownLandingViewModel;
import org.calladex.messenger2.ui.chats.ChatOptionsBottomSheetDialog;
import org.calladex.messenger2.ui.chats.OnMessageEventListener;
import org.calladex.messenger2.ui.chats.OnMessageOptionsListener;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's selection, click and load-more listener, as the input's listeners, and as
 * the socket and option-sheet callback, so most user and network events end up in one of this
 * class's methods.
 */
public class TownChatFragment extends Fragment implements MessagesListAdapter.SelectionListener,
        MessagesListAdapter.OnMessageViewClickListener, MessagesListAdapter.OnLoadMoreListener,
        MessageInput.AttachmentsListener, MessageInput.InputListener, MessageInput.TypingListener,
        OnMessageEventListener, OnMessageOptionsListener {
    /**
     * Scoped to this fragment; holds the message list, the loading flag and the current chat
     * dialog that the observers in onCreateView react to.
     */
    private TownChatViewModel townChatViewModel;
    protected ImageLoader imageLoader;
    /**
     * Both containers are toggled only by the loading observer and by checkMessages.
     */
    private ConstraintLayout mNoDataContainer, mLoadingContainer;
    private TextView mNoDataText;
    /**
     * Built in initAdapter with the current user's id as the sender id, which is how chatkit tells
     * outgoing messages from incoming ones.
     */
    protected MessagesListAdapter<ChatMessage> messagesAdapter;
    private MessageInput messageInput;
    private MessagesList messagesList;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Process-wide instance taken in onAttach; all fetch, send, delete, report and read requests
     * go through it.
     */
    private SocketConnection socketConnection;

    /**
     * These three codes are passed to showPopup to choose between the photo popup, the video
     * player screen and the audio dialog.
     */
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDIO = 3;
    private PopupWindow videoPopup;
    /**
     * Checked by the back handler so a visible image preview is dismissed before the screen pops;
     * onDetach drops the reference.
     */
    private PopupWindow imagePopup;
    /**
     * Resolved path of the last picked file; it is written in onActivityResult and read later by
     * the upload timer task.
     */
    private String filePath;
    /**
     * Created only for the audio dialog; it is stopped and released either by that dialog's close
     * button or by the back handler.
     */
    private ExoPlayer exoPlayer;
    /**
     * Created lazily and reused for each delayed upload; onDestroy cancels it so no scheduled
     * upload fires after the fragment is gone.
     */
    private Timer timer;
    /**
     * MIME filter chosen in the attach popup and read by checkStoragePermission,
     * onRequestPermissionsResult and onActivityResult; the empty default matches none of their
     * switch cases.
     */
    private String INTENT_TYPE = "";
    private View root;
    /**
     * Normally the community's main dialog id; getMessages and getDialogById need it, and
     * analytics bundles include it.
     */
    private String chatDialogId;
    /**
     * Must be non-null before anything can be sent; onSubmit refuses and shows a toast while it is
     * still null.
     */
    private ChatDialog chatDialog = null;
    /**
     * Null means the user has no membership in this town; this hides the input, changes the
     * empty-state text and blocks getMessages.
     */
    private UserCommunity userCommunity;
    /**
     * Holds an uploaded media object's id only for the duration of the onSubmit call made after an
     * upload; otherwise it stays null, so plain text goes out without media.
     */
    private String mediaObjectId = null;
    private AlertDialog alertDialog;
    /**
     * Latest list delivered by the view model; onMessageViewClick searches it by id to find the
     * clicked message's media.
     */
    private List<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * One-based page counter: page 1 replaces the list, higher pages are appended, and a failed
     * load steps it back one.
     */
    private int currentPage = 1;
    /**
     * Debounce timer for onLoadMore; each new call cancels the pending one.
     */
    private Timer loadPageTimer = null;
    /**
     * Set to true only by the load-more task and cleared when a response or failure arrives; while
     * it is true, the community observer does not start another fetch.
     */
    private boolean isLoading = false;
    /**
     * Download waiting for the storage grant from request code 103; onRequestPermissionsResult
     * uses these two fields to start it.
     */
    private String pendingDownloadName = null;
    private String pendingDownloadUrl = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Registering here, before any view exists, lets socket pushes reach onNewMessage;
        // onNewMessage ignores messages for other dialogs.
        socketConnection = SocketConnection.getInstance();
        socketConnection.setOnMessageEventListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the popup references so a detached fragment holds no windows.
        imagePopup = null;
        videoPopup = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Timer.cancel discards scheduled tasks, so neither a pending upload nor a pending page
        // load runs against a destroyed fragment.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (loadPageTimer != null) {
            loadPageTimer.cancel();
            loadPageTimer = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Activity-scoped, so the community membership it holds is shared with the screens around
        // this one and survives this view.
        TownLandingViewModel townLandingViewModel =
                new ViewModelProvider(getActivity()).get(TownLandingViewModel.class);
        townChatViewModel = new ViewModelProvider(this).get(TownChatViewModel.class);
        root = inflater.inflate(R.layout.fragment_town_chat, container, false);
        // Runs before the observers are attached, because it finds the views they touch and resets
        // the view model's messages and dialog.
        init(root);
        if (getActivity() != null) {
            // Bound to the view lifecycle owner, so the callback is removed when this view is
            // destroyed and is not stacked on recreation.
            getActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    Log.e("calladex/fhchat", "Back button was pressed");
                    // Any open image or video popup is closed first, but the back stack is popped
                    // in every case, so one back press both closes the preview and leaves the
                    // screen.
                    if (imagePopup != null && imagePopup.isShowing()) {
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
                    }
                    // The cast assumes the host is MainActivity, whose navController is then
                    // popped directly.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).navController.popBackStack();
                    }
                }
            });
        }
        MainActivity.KeyBoard.hideForced(getActivity());
        // The field can survive view recreation while init has just cleared the view model's copy;
        // the id taken here and the setChatDialog call below restore both.
        if (chatDialog != null) {
            chatDialogId = chatDialog.getId();
        }
        // Must exist before initAdapter, because the adapter is constructed with this loader;
        // Glide loads each avatar or image URL into its view.
        imageLoader = (imageView, url, payload) -> Glide.with(getContext()).load(url).into(imageView);
        initAdapter();
        // While loading, the overlay replaces the empty-state view; once loading ends, the empty
        // state is re-judged from the current message list.
        townChatViewModel.getLoading().observe(getViewLifecycleOwner(), isLoading -> {
            if (isLoading) {
                mLoadingContainer.setVisibility(View.VISIBLE);
                mNoDataContainer.setVisibility(View.GONE);
            } else {
                mLoadingContainer.setVisibility(View.GONE);
                checkMessages(townChatViewModel.getMessages().getValue());
            }
        });
        // Keeps the field in step with the view model and passes the dialog's community-page flag
        // to the adapter's username display.
        townChatViewModel.getChatDialog().observe(getViewLifecycleOwner(), chatDialog -> {
            if (chatDialog != null) {
                Log.d("calladex/fhchat", "onCreateView: " + chatDialog.getId());
                this.chatDialog = chatDialog;
                if (messagesAdapter != null) {
                    messagesAdapter.setShowUsername(chatDialog.isCommunityPage());
                }
            }
        });
        townChatViewModel.getMessages().observe(getViewLifecycleOwner(), chatMessages -> {
            this.chatMessages = chatMessages;
            checkMessages(chatMessages);
        });
        // Pull-to-refresh only stops the spinner; it never triggers a reload, since paging happens
        // through onLoadMore.
        swipeRefreshLayout.setOnRefreshListener(() -> swipeRefreshLayout.setRefreshing(false));
        // Membership drives this screen: a non-null community shows the input, adopts its main
        // chat dialog and its id, and starts the first page load unless a load-more is already in
        // flight.
        townLandingViewModel.getUserCommunity().observe(getViewLifecycleOwner(), userCommunity -> {
            if (userCommunity != null) {
                this.messageInput.setEnabled(true);
                this.messageInput.setVisibility(View.VISIBLE);
                Log.e("calladex/fhchat", "init: message input enabled");
                Log.d("calladex/fhchat", "onCreateView:  " + userCommunity.getId() + " mainChatDialog " + userCommunity.getMainChatDialog());
                this.userCommunity = userCommunity;
                this.chatDialogId = userCommunity.getMainChatDialogId();
                if (userCommunity.getMainChatDialog() != null) {
                    townChatViewModel.setChatDialog(userCommunity.getMainChatDialog());
                }
                this.chatDialog = userCommunity.getMainChatDialog();
                if (!isLoading)
                    getMessages();
            } else {
                this.messageInput.setEnabled(false);
                this.messageInput.setVisibility(View.GONE);
                Log.e("calladex/fhchat", "init: message input disabled");
            }
        });
        // Pushes the surviving field, which may be null, into the view model, overriding the null
        // set by init.
        townChatViewModel.setChatDialog(chatDialog);
        // The dialog is fetched by id only when an id is known but the dialog object is missing.
        if (chatDialog == null && chatDialogId != null && chatDialogId.length() > 0) {
            //fetch data from chatDialogId
            getDialogById();
        }
        return root;
    }

    /**
     * Empty-state rule: with zero messages the list is hidden and the text depends on membership,
     * for example a member sees "Start a conversation..." and a non-member sees "Join Town...";
     * any non-empty list hides the empty state. The list must not be null.
     */
    private void checkMessages(@NonNull List<ChatMessage> chatMessages) {
        if (this.userCommunity != null) {
            if (chatMessages.size() == 0) {
                mNoDataText.setText("Start a conversation with other members");
                mNoDataContainer.setVisibility(View.VISIBLE);
                messagesList.setVisibility(View.GONE);
            } else {
                mNoDataContainer.setVisibility(View.GONE);
                messagesList.setVisibility(View.VISIBLE);
            }
        } else {
            if (chatMessages.size() == 0) {
                mNoDataText.setText("Join Town to view discussion");
                mNoDataContainer.setVisibility(View.VISIBLE);
                messagesList.setVisibility(View.GONE);
            } else {
                mNoDataContainer.setVisibility(View.GONE);
                messagesList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs an attached activity to read the current user; without one the adapter stays null and
     * messagesList gets no adapter.
     */
    private void initAdapter() {
        if (getActivity() != null) {
            String senderId = ((MyApplication) getActivity().getApplication()).getUser_2().getId();
            messagesAdapter = new MessagesListAdapter<>(senderId, imageLoader);
            // Selection mode routes long-press selection counts to onSelectionChanged, which opens
            // the options sheet.
            messagesAdapter.enableSelectionMode(this);
            messagesAdapter.setLoadMoreListener(this);
            messagesAdapter.setOnMessageViewClickListener(this);
            // Tapping an avatar opens that sender's profile, passing the whole user object as a
            // serializable argument.
            messagesAdapter.registerViewClickListener(R.id.messageUserAvatar, (view, chatMessage) -> {
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", chatMessage.getFromUser());
                Navigation.findNavController(view).navigate(R.id.action_navigation_town_landing_to_profileFragment, bundle);
            });
            messagesAdapter.setDateHeadersFormatter(this::format);
            messagesList.setAdapter(messagesAdapter);
        }
    }

    /**
     * Fetches the dialog over the socket and hands the parsed "dialog" object to the view model,
     * whose observer then sets this.chatDialog.
     */
    private void getDialogById() {
        SocketResponseHandler socketResponseHandler = new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle get dialog by id request failed");
                AppUtils.showToast(TownChatFragment.this.getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject jsonObject = getResponse();
                try {
                    ChatDialog chatDialog = JSONUtils.parseChatDialog(JSONUtils.getJSONObject(jsonObject, "dialog"));
                    townChatViewModel.setChatDialog(chatDialog);
                } catch (JSONException e) {
                    // A parse failure is routed into onFailed, so the user sees the JSON
                    // exception's message as a toast.
                    setException(e);
                    onFailed();
                }
            }
        };
        socketConnection.getDialogById(chatDialogId, socketResponseHandler);
    }

    /**
     * Date header text: today gives "Today", yesterday gives "Yesterday", an earlier date this
     * year gives day and month, and any older date also gets the year.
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
     * Loads the page in currentPage for chatDialogId. It can be called from the UI thread or from
     * the load-more timer thread, which is why every view change is posted with runOnUiThread.
     */
    private void getMessages() {
        // Without membership or a dialog id no request is made, and isLoading is cleared so a
        // later load-more or community update can try again.
        if (this.userCommunity == null || chatDialogId == null) {
            isLoading = false;
            return;
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Only the first page shows the full loading overlay; later pages show just the
                // swipe spinner.
                if (currentPage == 1)
                    townChatViewModel.setLoading(true);
                swipeRefreshLayout.setRefreshing(true);
            });
        }
        SocketResponseHandler socketResponseHandler = new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle get dialog messages request failed");
                // Stepping the page back means the next load-more asks for the same page again;
                // for example, a failure on page 3 leaves 2, and the next onLoadMore raises it
                // back to 3.
                if (currentPage > 1)
                    currentPage--;
                AppUtils.showToast(TownChatFragment.this.getContext(), getException().getMessage(), false);
                if (TownChatFragment.this.getActivity() != null)
                    TownChatFragment.this.getActivity().runOnUiThread(() -> {
                        townChatViewModel.setLoading(false);
                        swipeRefreshLayout.setRefreshing(false);
                    });
                isLoading = false;
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject jsonObject = getResponse();
                isLoading = false;
                try {
                    // The response's "messages" array is parsed into one page; an empty page
                    // changes nothing in the adapter, but it is still stored in the view model
                    // below.
                    List<ChatMessage> currentMessages = JSONUtils.parseChatMessages(jsonObject.getJSONArray("messages"));
                    if (currentMessages.size() > 0) {
                        currentMessages.get(currentMessages.size() - 1).getCreatedAt();
                        // The page is added after the messages already shown, and on the first
                        // page the list is scrolled back to position 0.
                        messagesAdapter.addToEnd(currentMessages, true);
                        if (currentPage == 1) {
                            messagesList.scrollToPosition(0);
                        }
                        // Any non-empty page of an unread dialog marks it read on the server.
                        if (chatDialog != null && chatDialog.isUnread() && TownChatFragment.this.getActivity() != null) {
                            TownChatFragment.this.getActivity().runOnUiThread(() -> setDialogRead());
                        }
                    }
                    // Page 1 replaces the view model's list and later pages are appended to it, so
                    // chatMessages matches what the adapter shows.
                    if (currentPage == 1) {
                        if (TownChatFragment.this.getActivity() != null)
                            TownChatFragment.this.getActivity().runOnUiThread(() -> townChatViewModel.setMessages(currentMessages));
                    } else {
                        if (TownChatFragment.this.getActivity() != null)
                            TownChatFragment.this.getActivity().runOnUiThread(() -> townChatViewModel.addMessages(currentMessages));
                    }

                } catch (JSONException e) {
                    setException(e);
                    onFailed();
                }
                if (TownChatFragment.this.getActivity() != null)
                    TownChatFragment.this.getActivity().runOnUiThread(() -> {
                        townChatViewModel.setLoading(false);
                        swipeRefreshLayout.setRefreshing(false);
                    });
            }
        };
        // Sends the dialog id, the fixed value 10 and the current page number to the socket
        // request.
        socketConnection.getDialogMessages(chatDialogId, 10, currentPage, socketResponseHandler);
    }

    /**
     * Reads chatDialog.getId() directly; every caller here first checks that chatDialog is
     * non-null. A success has no visible effect.
     */
    private void setDialogRead() {
        SocketResponseHandler socketResponseHandler = new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle set dialog read request failed");
                AppUtils.showToast(TownChatFragment.this.getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                if (TownChatFragment.this.getActivity() != null) {
                    TownChatFragment.this.getActivity().runOnUiThread(() -> {
                    });
                }
            }
        };
        socketConnection.setDialogRead(chatDialog.getId(), socketResponseHandler);
    }

    private void init(View v) {
        messageInput = v.findViewById(R.id.town_chat_dialog_message_input);
        // Input starts hidden and disabled, and only the community observer turns it on once
        // membership is known.
        messageInput.setEnabled(false);
        messageInput.setVisibility(View.GONE);
        Log.e("calladex/fhchat", "init: message input disabled");
        messageInput.setInputListener(this);
        messageInput.setTypingListener(this);
        messageInput.setAttachmentsListener(this);
        messagesList = v.findViewById(R.id.town_messagesList);
        swipeRefreshLayout = v.findViewById(R.id.town_chat_message_swipe_refresh);
        mLoadingContainer = v.findViewById(R.id.town_chat_loading_container);
        mNoDataContainer = v.findViewById(R.id.town_chat_no_data_container);
        mNoDataText = v.findViewById(R.id.town_chat_no_data_txt);
        swipeRefreshLayout.setOnRefreshListener(() -> swipeRefreshLayout.setRefreshing(false));
        currentPage = 1;
        // Each new view starts from page 1 with an empty list and no dialog, so nothing from a
        // previous view leaks into the list.
        townChatViewModel.setMessages(new Vector<>());
        townChatViewModel.setChatDialog(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onNewMessage(String chatDialogId, ChatMessage chatMessage) {
        // Socket pushes for other dialogs are ignored; a matching message is added to the view
        // model and to the top of the adapter on the UI thread, and the dialog is then marked
        // read.
        if (chatDialog != null && chatDialog.getId().equals(chatDialogId) && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                townChatViewModel.addMessage(chatMessage);
                messagesAdapter.addToStart(chatMessage, true);
                setDialogRead();
            });

        }
    }

    @Override
    public void onMessageDelete(ChatMessage message) {
        // Clearing the selection first closes selection mode, so the count drops back and the
        // options sheet is not reopened.
        messagesAdapter.unselectAllItems();
        new android.app.AlertDialog.Builder(getActivity())
                .setTitle("Delete Message")
                .setMessage("Clicking OK will delete this message forever.\n\nDo you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    // The message is removed from the adapter and the view model only after the
                    // server confirms the deletion; a failure leaves it shown and shows a toast.
                    socketConnection.deleteMessageById(message.getId(), new SocketResponseHandler(getActivity()) {
                        @Override
                        public void onFailed() {
                            super.onFailed();
                            Log.e("calladex/fhchat", "onFailed: Message Deletion Failed");
                            AppUtils.showToast(TownChatFragment.this.getContext(), "Message Not Deleted", false);
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            Log.e("calladex/fhchat", "onSuccess: " + getResponse());
                            messagesAdapter.delete(message);
                            townChatViewModel.deleteMessage(message);
                        }
                    });
                }).setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onMessageCopy(ChatMessage message) {
        messagesAdapter.unselectAllItems();
        // Copies the message text to the system clipboard under the label "post text".
        ContextCompat.getSystemService(getContext(), ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("post text", message.getMessageText()));
        AppUtils.showToast(getContext(), "Copied", false);
    }

    @Override
    public void onMessageReport(ChatMessage message) {
        messagesAdapter.unselectAllItems();
        new android.app.AlertDialog.Builder(getContext())
                .setTitle("Report Message")
                .setMessage("This message will be reported to the administrators for review.\n\nThe message will still be visible to you and other members until it is reviewed.\n\nDo you really want to proceed?")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    // Reporting does not remove or change the message locally; only a toast
                    // reports the outcome.
                    socketConnection.reportMessageById(message.getId(), new SocketResponseHandler(getActivity()) {
                        @Override
                        public void onFailed() {
                            super.onFailed();
                            Log.e("calladex/fhchat", "onFailed: Message Report Failed");
                            AppUtils.showToast(TownChatFragment.this.getContext(), "Message Not Reported", false);
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                            Log.e("calladex/fhchat", "onSuccess: " + getResponse());
                            AppUtils.showToast(TownChatFragment.this.getContext(), "Message Reported", false);
                        }
                    });
                }).setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onDialogCancel() {
        messagesAdapter.unselectAllItems();
    }

    /**
     * Returning true tells chatkit's MessageInput to accept and clear the input, which happens
     * before any network reply; returning false when no dialog is loaded keeps the typed text.
     */
    @Override
    public boolean onSubmit(CharSequence input) {
        if (chatDialog == null) {
            Log.e("calladex/fhchat", "Chat dialog is not loaded yet");
            AppUtils.showToast(getContext(), "Please wait for some time and try again!", false);
            return false;
        }
        ArrayList<String> selectedLinks = new ArrayList<>();
        String inputString = input.toString();
        // Only the first link found in the text is used; with no links, the message goes straight
        // to sendMessage.
        selectedLinks = AppUtils.getLinks(inputString);
        if (selectedLinks.size() > 0) {
            String selectedLink = selectedLinks.get(0);
            Bundle bundle = new Bundle();
            bundle.putString("url", selectedLink);
            // Link preview data is fetched first. On success the message is sent with the
            // preview's media object id, and on any failure it is still sent with the current
            // mediaObjectId, so a bad link never blocks the text.
            SocketResponseHandler socketResponseHandler = new SocketResponseHandler(getActivity()) {
                @Override
                public void onFailed() {
                    super.onFailed();
                    sendMessage(input, "text", mediaObjectId);
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    try {
                        JSONObject jsonObject = getResponse();
                        MediaObject mediaObject = JSONUtils.parseMediaObject(jsonObject.getJSONObject("mediaObject"));
                        String mediaObjectId = mediaObject.getId();
                        sendMessage(input, "text", mediaObjectId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setException(e);
                        onFailed();
                    }
                }
            };
            socketConnection.getLinkOgData(selectedLink, socketResponseHandler);
        } else {
            sendMessage(input, "text", mediaObjectId);
        }
        return true;
    }

    /**
     * Sends through the socket and logs success or failure to analytics with the user and dialog
     * ids. Every call in onSubmit passes "text" as the message type.
     */
    private void sendMessage(CharSequence input, String messageType, String mediaObjectId) {
        SocketResponseHandler socketResponseHandler = new SocketResponseHandler(getActivity()) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("calladex/fhchat", "Handle send text message request failed");
                Bundle bundle = new Bundle();
                // The user id is added only while an activity is attached, since it is read from
                // the application object.
                if (TownChatFragment.this.getActivity() != null)
                    bundle.putString("userId", ((MyApplication) TownChatFragment.this.getActivity().getApplication()).getUser_2().getId());
                bundle.putString("dialogId", chatDialogId);
                bundle.putString("error", getException().getMessage());
                AnalyticsUtils.log("send_chat_message_failed", bundle);
                AppUtils.showToast(TownChatFragment.this.getContext(), getException().getMessage(), false);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject jsonObject = getResponse();
                Bundle bundle = new Bundle();
                if (TownChatFragment.this.getActivity() != null)
                    bundle.putString("userId", ((MyApplication) TownChatFragment.this.getActivity().getApplication()).getUser_2().getId());
                bundle.putString("dialogId", chatDialogId);
                AnalyticsUtils.log("send_chat_message_success", bundle);
                try {
                    // The server's echo of the "message" object, not the local input, is what gets
                    // shown, so ids and timestamps come from the server.
                    ChatMessage chatMessage = JSONUtils.parseChatMessage(jsonObject.getJSONObject("message"));
                    if (TownChatFragment.this.getActivity() != null) {
                        TownChatFragment.this.getActivity().runOnUiThread(() -> {
                            townChatViewModel.addMessage(chatMessage);
                            // The new message goes into both the view model and the top of the
                            // adapter on the UI thread, keeping the two lists aligned.
                            messagesAdapter.addToStart(chatMessage, true);
                            messagesAdapter.notifyDataSetChanged();
                        });
                    }
                } catch (JSONException e) {
                    setException(e);
                    onFailed();
                }
            }
        };
        // Uses chatDialog.getId() rather than chatDialogId; onSubmit has already checked that
        // chatDialog is non-null.
        socketConnection.sendTextMessage(chatDialog.getId(), input.toString(), messageType, mediaObjectId, socketResponseHandler);
    }

    @Override
    public void onStartTyping() {
    }

    @Override
    public void onStopTyping() {
    }

    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        Log.d("calladex/fhchat", "onScrolled: called last item" + currentPage);
        // Debounce: each call cancels the previous schedule, so several calls within 300 ms, for
        // example three while scrolling, raise the page only once.
        if (this.loadPageTimer != null) {
            this.loadPageTimer.cancel();
            this.loadPageTimer = null;
        }
        this.loadPageTimer = new Timer();
        this.loadPageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread: it advances the page, marks a load in flight and
                // fetches, and the response clears isLoading again.
                currentPage++;
                isLoading = true;
                getMessages();
            }
        }, 300);
    }

    @Override
    public void onSelectionChanged(int count) {
        // The options sheet opens only when exactly one message is selected; each option handler
        // unselects all, which brings the count back to 0.
        if (count == 1) {
            ChatMessage message = messagesAdapter.getSelectedMessages().get(0);
            ChatOptionsBottomSheetDialog chatOptionsBottomSheetDialog =
                    new ChatOptionsBottomSheetDialog(message, ((MyApplication) getActivity().getApplication()).getUser_2(), this);
            chatOptionsBottomSheetDialog.show(getChildFragmentManager(), chatOptionsBottomSheetDialog.getTag());
        }
    }

    @Override
    public void onMessageViewClick(View view, IMessage message) {
        // Finds the clicked message in chatMessages by id. A media message opens according to its
        // media type, and a service message opens the profile of the user it refers to.
        for (ChatMessage chatMessage : chatMessages) {
            if (chatMessage.getId().equals(message.getId()) && chatMessage.getMediaObject() != null) {
                switch (chatMessage.getMediaObject().getMediaType()) {
                    case "document":
                        String fileUrl = chatMessage.getDocumentUrl();
                        // Below Android 10, downloads need write permission. The request uses its
                        // own code, so a later grant starts the pending download in
                        // onRequestPermissionsResult.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            AppUtils.showToast(getContext(), "Downloading started", false);
                            AppUtils.downloadFile(getContext(), chatMessage.getMediaObject().getOriginalFileName(), fileUrl);
                        } else if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showPermissionRationaleDialog();
                        } else {
                            pendingDownloadName = chatMessage.getMediaObject().getOriginalFileName();
                            pendingDownloadUrl = fileUrl;
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
                        }
                        break;
                    // Photos and videos use a URI built from the media object id, while audio
                    // plays from the object's media link; any other media type is ignored.
                    case "photo":
                        showPopup(AppUtils.getFileUri(chatMessage.getMediaObject().getId()), chatMessage.getMediaObject(), TYPE_PHOTO);
                        break;
                    case "video":
                        showPopup(AppUtils.getFileUri(chatMessage.getMediaObject().getId()), chatMessage.getMediaObject(), TYPE_VIDEO);
                        break;
                    case "audio":
                        showPopup(chatMessage.getMediaObject().getMediaLink(), chatMessage.getMediaObject(), TYPE_AUDIO);
                        break;
                }
            } else if (chatMessage.getId().equals(message.getId()) && chatMessage.getMessageType().equals("service")) {
                // A service message without a referenced user is not clickable and ends the
                // search.
                if (chatMessage.getRefUser() == null) {
                    return;
                }
                Log.d("calladex/fhchat", "onMessageViewClick: this is service message " + chatMessage.getRefUser().getId());
                // The profile opens only for another user, never for the current user's own id.
                if (getActivity() != null && !chatMessage.getRefUser().getId().equals(((MyApplication) getActivity().getApplication()).getUser_2().getId())) {
                    Bundle bundle = new Bundle();
                    bundle.putString("otherUserId", chatMessage.getRefUser().getId());
                    Navigation.findNavController(getView()).navigate(R.id.action_navigation_chat_dialog_to_profileFragment, bundle);
                }
            }
        }
    }

    /**
     * Shown when the system reports that a rationale is due; "Yes" opens this app's details screen
     * in system settings so the user can grant the permission there.
     */
    private void showPermissionRationaleDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext()).setTitle("Permission Required").setMessage("Give permission to access media");
        builder.setPositiveButton("Yes", (dialog, which) -> {
            Log.d("calladex/fhchat", "showPermissionRationaleDialog: YES Click");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            if (getActivity() != null) {
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.show();
    }

    /**
     * Logs the media click to analytics, then chooses the preview by type: a full-screen image
     * popup, navigation to the video player screen, or an audio dialog with a player.
     */
    private void showPopup(String fileUri, MediaObject mediaObject, int type) {
        Bundle bundle = new Bundle();
        if (getActivity() != null) {
            bundle.putString("userId", ((MyApplication) getActivity().getApplication()).getUser_2().getId());
        }
        AnalyticsUtils.log("chat_media_message_clicked", bundle);
        switch (type) {
            case TYPE_PHOTO:
                // The preview layout is inflated with the activity's image_preview view as its
                // root, and the popup is focusable and full-size so it covers the screen until
                // closed.
                LinearLayout llImageView = getActivity().findViewById(R.id.image_preview);
                LayoutInflater inflatei = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                @SuppressLint("InflateParams")
                View viewi = inflatei.inflate(R.layout.popup_image_preview_custom_layout, llImageView);
                PhotoView photoView = viewi.findViewById(R.id.item_image_preview_view);
                Glide.with(getContext()).load(fileUri).into(photoView);
                imagePopup = new PopupWindow(viewi, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
                imagePopup.setBackgroundDrawable(new BitmapDrawable());
                imagePopup.showAtLocation(viewi, Gravity.CENTER, 0, 0);
                ImageButton closeButton = viewi.findViewById(R.id.item_image_preview_close_btn);
                closeButton.setOnClickListener(v -> {
                    imagePopup.dismiss();
                });
                break;
            case TYPE_VIDEO:
                // The video player screen gets the media object and "chat" as its origin, through
                // the parent fragment's nav controller; with no parent fragment nothing happens.
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("mediaObject", mediaObject);
                mBundle.putString("fromWhere", "chat");
                NavController navController = null;
                if (getParentFragment() != null) {
                    navController = NavHostFragment.findNavController(getParentFragment());
                }
                if (navController != null) {
                    navController.navigate(R.id.action_navigation_chat_dialog_to_navigation_video_player, mBundle);
                }
                break;
            case TYPE_AUDIO:
                // A non-cancelable dialog, so the only way out is the close button, which also
                // stops and releases the player.
                MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(getActivity(),
                        R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog);
                materialAlertDialogBuilder.setView(R.layout.chat_voice_dialog_layout);
                materialAlertDialogBuilder.setCancelable(false);
                AlertDialog voiceAlertDialog = materialAlertDialogBuilder.show();
                PlayerControlView playerView = voiceAlertDialog.findViewById(R.id.chat_voice_player);
                TextView closeVoiceBtn = voiceAlertDialog.findViewById(R.id.chat_voice_close_btn);
                try {
                    BandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
                    ExoTrackSelection.Factory videoTrackSelectionFactory =
                            new AdaptiveTrackSelection.Factory();
                    TrackSelector trackSelector =
                            new DefaultTrackSelector(videoTrackSelectionFactory);
                    // The player is built with an adaptive track selector and a default data
                    // source, prepared with the URI parsed from the media link, and starts as soon
                    // as it is ready.
                    exoPlayer = ExoPlayerFactory.newSimpleInstance(this.getContext(), trackSelector);
                    Uri videoURI = Uri.parse(fileUri);
                    DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this.getContext(), Util.getUserAgent(this.getContext(), "Calladex"));
                    ExtractorMediaSource.Factory extraFactory = new ExtractorMediaSource.Factory(dataSourceFactory);
                    MediaSource mediaSource = extraFactory.createMediaSource(videoURI);
                    playerView.setPlayer(exoPlayer);
                    exoPlayer.prepare(mediaSource);
                    exoPlayer.setPlayWhenReady(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeVoiceBtn.setOnClickListener(v -> {
                    exoPlayer.stop();
                    exoPlayer.release();
                    voiceAlertDialog.dismiss();
                });
        }
    }

    @Override
    public void onAddAttachments() {
        configureAttachPopup();
    }

    /**
     * Builds the attachment menu as a popup under the message input; each of its four buttons
     * stores a MIME filter and then runs the permission check that leads to the picker.
     */
    private void configureAttachPopup() {
        MessageInput messageInput = root.findViewById(R.id.town_chat_dialog_message_input);
        if (getActivity() != null) {
            MainActivity.KeyBoard.hideForced(getActivity());
        }
        LinearLayout attachment_popup_linear_layout = getActivity().findViewById(R.id.image_preview);
        LayoutInflater attachment_popup_layout_inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View container_view = attachment_popup_layout_inflater.inflate(R.layout.chat_attachment_popup_layout, attachment_popup_linear_layout);
        // Measuring with UNSPECIFIED specs gives the layout's natural height before it is shown,
        // and that height plus 10 px sizes the popup.
        container_view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        LinearLayout attach_popup_image_btn = container_view.findViewById(R.id.attach_popup_image_btn);
        LinearLayout attach_popup_video_btn = container_view.findViewById(R.id.attach_popup_video_btn);
        LinearLayout attach_popup_docs_btn = container_view.findViewById(R.id.attach_popup_docs_btn);
        LinearLayout attach_popup_music_btn = container_view.findViewById(R.id.attach_popup_music_btn);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = container_view.getMeasuredHeight() + 10;
        // The popup spans the full screen width taken from the display metrics.
        int width = displayMetrics.widthPixels;
        PopupWindow attachmentPopupWindow = new PopupWindow(getContext());
        attachmentPopupWindow.setContentView(container_view);
        attachmentPopupWindow.setWidth(width);
        attachmentPopupWindow.setHeight(height);
        attachmentPopupWindow.setFocusable(true);
        attachmentPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        attachmentPopupWindow.showAsDropDown(messageInput, 20, 0, 80);
        attach_popup_image_btn.setOnClickListener(v -> {
            INTENT_TYPE = "image/*";
            checkStoragePermission();
            attachmentPopupWindow.dismiss();
        });
        attach_popup_video_btn.setOnClickListener(v -> {
            INTENT_TYPE = "video/*";
            checkStoragePermission();
            attachmentPopupWindow.dismiss();
        });
        attach_popup_docs_btn.setOnClickListener(v -> {
            INTENT_TYPE = "application/*";
            checkStoragePermission();
            attachmentPopupWindow.dismiss();
        });
        attach_popup_music_btn.setOnClickListener(v -> {
            INTENT_TYPE = "audio/*";
            checkStoragePermission();
            attachmentPopupWindow.dismiss();
        });
    }

    /**
     * With both read and write storage permissions, the picker opens at once; otherwise a
     * rationale dialog or a permission request comes first, and the request's result comes back in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("calladex/fhchat", "checkStoragePermission: we have required permissions");
            Intent mediaFindIntent = null;
            try {
                // Images and videos use ACTION_PICK inside a chooser, while documents and audio
                // use ACTION_GET_CONTENT; both report back under FILE_PICKER_REQUEST_CODE.
                switch (INTENT_TYPE) {
                    case "image/*":
                    case "video/*":
                        mediaFindIntent = new Intent(Intent.ACTION_PICK);
                        mediaFindIntent.setType(INTENT_TYPE);
                        startActivityForResult(Intent.createChooser(mediaFindIntent, INTENT_TYPE.equals("image/*") ? "Pick an image" : "Pick a video"), Constants.FILE_PICKER_REQUEST_CODE);
                        break;
                    case "application/*":
                    case "audio/*":
                        mediaFindIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        mediaFindIntent.setType(INTENT_TYPE);
                        startActivityForResult(mediaFindIntent, Constants.FILE_PICKER_REQUEST_CODE);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(getContext(), "No App found", false);
            }
        } else if (this.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE) ||
                this.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationaleDialog();
        } else {
            // Both permissions are requested together, which is why the result handler looks at
            // index 0 for the read permission.
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.STORAGE_PERMISSION_REQUEST_CODE) {
            // Only the first result is checked. That is READ_EXTERNAL_STORAGE from the attachment
            // request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent mediaFindIntent = null;
                try {
                    // Repeats the picker choice from checkStoragePermission; a change to one must
                    // be mirrored in the other.
                    switch (INTENT_TYPE) {
                        case "image/*":
                        case "video/*":
                            mediaFindIntent = new Intent(Intent.ACTION_PICK);
                            mediaFindIntent.setType(INTENT_TYPE);
                            startActivityForResult(Intent.createChooser(mediaFindIntent, INTENT_TYPE.equals("image/*") ? "Pick an image" : "Pick a video"), Constants.FILE_PICKER_REQUEST_CODE);
                            break;
                        case "application/*":
                        case "audio/*":
                            mediaFindIntent = new Intent(Intent.ACTION_GET_CONTENT);
                            mediaFindIntent.setType(INTENT_TYPE);
                            startActivityForResult(mediaFindIntent, Constants.FILE_PICKER_REQUEST_CODE);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppUtils.showToast(getContext(), "No App found", false);
                }
            }
        } else if (requestCode == 103) {
            // Starts the download saved in onMessageViewClick only when the write permission was
            // granted and a URL is still pending.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingDownloadUrl != null) {
                AppUtils.showToast(getContext(), "Downloading started", false);
                AppUtils.downloadFile(getContext(), pendingDownloadName, pendingDownloadUrl);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code is handled, and only on RESULT_OK; a cancelled pick does
        // nothing.
        if (requestCode == Constants.FILE_PICKER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    Log.d("calladex/fhchat", "onActivityResult: file uri is : " + uri);
                    try {
                        // Documents and audio resolve their path through PathHelper, and images
                        // and videos through getPath below.
                        switch (INTENT_TYPE) {
                            case "application/*":
                            case "audio/*":
                                filePath = PathHelper.getPath(getContext(), uri);
                                Log.d("calladex/fhchat", "onActivityResult:filepath " + filePath);
                                break;
                            case "image/*":
                            case "video/*":
                                filePath = getPath(uri);
                                Log.d("calladex/fhchat", "onActivityResult:filepath " + filePath);
                                break;
                            default:
                                AppUtils.showToast(getContext(), "Error getting file", false);
                                if (alertDialog != null) {
                                    alertDialog.dismiss();
                                }
                                break;
                        }
                        // When the resolved path is missing or no file exists there,
                        // AppUtils.handleNotExistsFile provides the path that replaces filePath
                        // before upload.
                        if (filePath == null || !new File(filePath).exists()) {
                            filePath = AppUtils.handleNotExistsFile(getContext(), uri).toString();
                            Log.d("calladex/fhchat", "onActivityResult: called file not exists " + filePath);
                        } else {
                            Log.d("calladex/fhchat", "onActivityResult: file exists");
                        }
                        if (timer == null) {
                            timer = new Timer();
                        }
                        // The upload starts after a 300 ms delay on the timer thread. Calling
                        // get() blocks that thread, not the UI, until the upload finishes.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    MediaObject mediaObject = new UploadAsyncTask().execute(filePath).get();
                                    // A null result from doInBackground makes getId throw, which
                                    // lands in the catch below and shows "Error uploading file".
                                    mediaObjectId = mediaObject.getId();
                                    // The uploaded object's id is placed in the field just for
                                    // this onSubmit call, so the empty-text message carries the
                                    // media and later text messages do not.
                                    onSubmit("");
                                    mediaObjectId = null;
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().log(e.getMessage());
                                    e.printStackTrace();
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> AppUtils.showToast(getContext(), "Error uploading file", false));
                                    }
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
                    Log.e("calladex/fhchat", "onActivityResult: error getting file , no data");
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     * Resolves a picked content URI to a file path: with no cursor it uses the URI's own path,
     * otherwise it uses the data column of the first row. It returns "" when no activity is
     * attached, the column is absent or there are no rows, and that empty path then fails the
     * existence check in onActivityResult and takes the fallback.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String response = "";
        if (getActivity() != null) {
            Cursor cursor = getActivity().getContentResolver().query(uri,
                    null, null, null, null);
            if (cursor == null) {
                response = (uri.getPath());
            } else {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (cursor.moveToFirst() && idx >= 0) {
                    response = (cursor.getString(idx));
                }
                cursor.close();
            }
        }
        return response;
    }

    /**
     * Uploads one file per run: a loading dialog opens first, the background step posts the file,
     * and onPostExecute closes the dialog whether or not the upload worked.
     */
    public class UploadAsyncTask extends AsyncTask<String, Void, MediaObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null) {
                // The dialog is built inside runOnUiThread because it touches views, and the
                // newest dialog replaces the field so onPostExecute dismisses that one.
                getActivity().runOnUiThread(() -> {
                    if (alertDialog != null) {
                        alertDialog = null;
                    }
                    MaterialAlertDialogBuilder materialAlertDialogBuilder =
                            new MaterialAlertDialogBuilder(getContext(), R.style.MyThemeOverlay_MaterialComponents_MaterialAlertDialog);
                    materialAlertDialogBuilder.setView(R.layout.loading_dialog_layout);
                    materialAlertDialogBuilder.setCancelable(false);
                    alertDialog = materialAlertDialogBuilder.show();
                    TextView tv = alertDialog.findViewById(R.id.loading_text);
                    tv.setText("Uploading Media...");
                });
            }
        }

        @Override
        protected MediaObject doInBackground(String... strings) {
            // Only the first argument is used; it is the path chosen in onActivityResult.
            String filePath = strings[0];
            try {
                JSONObject params = new JSONObject();
                HashMap<String, String> files = new HashMap<>();
                // The file goes out as a multipart post under the "file" key with empty JSON
                // params, to the media upload endpoint.
                files.put("file", filePath);
                String mediaUrl = Constants.MEDIA_UPLOAD_URI;
                String result = WebRequest.postWithFile(mediaUrl, params, files);
                JSONObject jsonObject = new JSONObject(result);
                // A true "success" flag yields the parsed "mediaObject"; otherwise the server's
                // "error" string is thrown as a JSONException and caught, so every failure returns
                // null.
                if (jsonObject.has("success") && JSONUtils.getBooleanFromJSON(jsonObject, "success")) {
                    JSONObject mediaObjectJson = jsonObject.getJSONObject("mediaObject");
                    MediaObject mediaObject = JSONUtils.parseMediaObject(mediaObjectJson);
                    return mediaObject;
                } else {
                    String error = JSONUtils.getStringFromJSON(jsonObject, "error");
                    throw new JSONException(error);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(MediaObject mediaObject) {
            super.onPostExecute(mediaObject);
            // The loading dialog is dismissed on the UI thread whether the result is a media
            // object or null.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (alertDialog != null)
                        alertDialog.dismiss();
                });
            }
        }
    }
}
