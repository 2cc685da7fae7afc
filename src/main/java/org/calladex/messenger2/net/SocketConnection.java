/*
 * Keeps one process-wide set of Socket.IO client connections, one per server namespace constant,
 * and turns each app request into a JSON payload emitted on the matching namespace, with the
 * caller's handler in the acknowledgement position. Building the instance runs connect, which
 * creates and opens all ten sockets and registers the inbound listeners. Pushed chat messages are
 * acknowledged and then either passed to a registered message listener or stored and shown as a
 * notification. Pushed user statuses update UserStatus before reaching a status listener. Nearly
 * every request first requires a user session and carries its session hash; the session is set
 * through setUserSession or refreshed by getUserInfo when the auth namespace connects, and
 * setContext supplies the Context and MyApplication that notifications and user refreshes need.
 */
package org.calladex.messenger2.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.List;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.helpers.NotificationHelper;
import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.NotificationSqlModal;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserSession;
import org.calladex.messenger2.models.UserStatus;
import org.calladex.messenger2.repository.NotificationRepository;
import org.calladex.messenger2.ui.chats.OnMessageEventListener;
import org.calladex.messenger2.ui.chats.OnUserStatusEventListener;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton: the constructor is private and the only instance is the eager static field, so every
 * caller shares the same sockets, session, user and listeners.
 */
public final class SocketConnection {
    /**
     * Created when the class is first loaded, so connect runs before any setContext, setUser or
     * setUserSession call can reach this object. Whether the auth connect listener fetches user
     * info then depends on whether a session has been set by the time that namespace reports
     * connected.
     */
    private static final SocketConnection instance = new SocketConnection();
    /**
     * Used only by handleNewMessage to issue a system notification when no message listener is
     * registered; stays null until setContext.
     */
    private Context context;
    /**
     * Needed to build the notification repository and to receive the user and session refreshed by
     * getUserInfo. While it is null, handleNewMessage drops every pushed message without storing
     * or forwarding it.
     */
    private MyApplication application;
    /**
     * Set true only as the last step of connect; getInstance checks it to decide whether sockets
     * must be built. disconnect does not clear it.
     */
    private boolean isInitialized = false;

    /**
     * Last known user, set through setUser or replaced by a successful getUserInfo reply.
     */
    private User user = null;
    /**
     * Gate for almost every request method: while null they log and return without emitting. Its
     * session hash authenticates each payload, and getUserInfo replaces it with the server's copy,
     * so the hash can change after a refresh.
     */
    private UserSession userSession = null;
    /**
     * Main namespace socket. Only this socket has connection lifecycle logging, and isConnected
     * reports only its state.
     */
    private Socket socket = null;
    /**
     * Auth namespace: login by phone, email or token payload, logout, user info refresh, device
     * token and version details.
     */
    private Socket authSocket = null;
    /**
     * Communities namespace: search, membership, details, pages, programs, orders, payments,
     * pricing plans, towns and global suggestions, plus tag search through searchTags.
     */
    private Socket communitiesSocket = null;
    /**
     * Chat namespace: dialogs, dialog messages, sending text, read state, heartbeat, and the
     * inbound receive_new_message push.
     */
    private Socket chatSocket = null;
    /**
     * Media namespace, used only by getLinkOgData.
     */
    private Socket mediaSocket = null;
    /**
     * Messages namespace, used only to delete and report single chat messages.
     */
    private Socket messagesSocket = null;
    /**
     * Notifications namespace: listing, unread count, fetching by id and marking read.
     */
    private Socket notificationsSocket = null;
    /**
     * Posts namespace: posts, replies, reactions, feeds, permalinks, sharing and program lookups.
     */
    private Socket postsSocket = null;
    /**
     * Users namespace: profile, onboarding, online status, user search, referral link, scores and
     * the inbound receive_user_status push.
     */
    private Socket usersSocket = null;
    /**
     * Tags namespace: user tags, tag search v2, following, relevance, top followers and tag
     * creation.
     */
    private Socket tagsSocket = null;

    /**
     * Single slot; while it holds a listener, pushed chat messages go only to it and no
     * notification row or system notification is created. A screen that sets it has to reset it
     * when it stops handling messages, or notifications stay suppressed.
     */
    private OnMessageEventListener onMessageEventListener = null;
    /**
     * Single slot; it receives only the user id of a changed status, the status itself having
     * already been stored in UserStatus.
     */
    private OnUserStatusEventListener onUserStatusEventListener = null;


    /**
     * Only called once, from the static field initializer, so connect runs during class
     * initialization.
     */
    private SocketConnection() {
        connect();
    }


    /**
     * connect sets isInitialized only after it has attached every listener, so if connect throws
     * part-way the next getInstance call runs it again. Once connect has finished, this simply
     * returns the shared object, even after disconnect.
     */
    public static SocketConnection getInstance() {
        if (!instance.isInitialized) instance.connect();
        return instance;
    }

    /**
     * Replaces any earlier pair. The context enables system notifications and the application
     * enables both message handling and user refresh mirroring.
     */
    public void setContext(Context context, MyApplication application) {
        this.context = context;
        this.application = application;
    }

    /**
     * Clears both references whatever arguments are passed. Afterwards pushed chat messages are
     * dropped and getUserInfo updates only the fields kept here.
     */
    public void resetContext(Context context, MyApplication application) {
        this.context = null;
        this.application = null;
    }

    /**
     * Static, so callers can set the user without holding the instance; a later successful
     * getUserInfo overwrites it.
     */
    public static void setUser(User user) {
        instance.user = user;
    }

    /**
     * A non-null session enables every session-gated request on the next call; null disables them,
     * and those methods then return without emitting or invoking the caller's handler.
     */
    public static void setUserSession(UserSession userSession) {
        instance.userSession = userSession;
    }

    /**
     * Replaces any earlier listener, so only the most recently registered receiver gets pushed
     * messages.
     */
    public void setOnMessageEventListener(OnMessageEventListener onMessageEventListener) {
        Log.e("calladex/fhchat", "setOnMessageEventListener: onMessageEventListener set" );
        this.onMessageEventListener = onMessageEventListener;
    }

    /**
     * After the reset, pushed messages fall back to stored and shown notifications, provided
     * context and application are still set.
     */
    public void resetOnMessageEventListener() {
        this.onMessageEventListener = null;
    }

    /**
     * Replaces any earlier status listener; only one receiver is notified per pushed status.
     */
    public void setOnUserStatusEventListener(OnUserStatusEventListener onUserStatusEventListener) {
        Log.e("calladex/fhchat", "setOnUserStatusEventListener: set success" );
        this.onUserStatusEventListener = onUserStatusEventListener;
    }

    /**
     * Statuses keep being written to UserStatus after the reset; only the callback stops.
     */
    public void resetOnUserStatusEventListener() {
        Log.e("calladex/fhchat", "resetOnUserStatusEventListener: reset success" );
        this.onUserStatusEventListener = null;
    }

    /**
     * Reflects the main socket alone; the request methods check their own namespace socket instead
     * of this value.
     */
    public boolean isConnected() {
        return socket.connected();
    }

    /**
     * Builds new socket objects for all ten namespaces, replacing whatever the fields held, starts
     * connecting each, then attaches the inbound listeners and marks the instance initialized. The
     * sockets it replaces are not closed here, so a caller that wants the old connections gone
     * calls disconnect first.
     */
    public void connect() {
        try {
            IO.Options options = new IO.Options();
            // Websocket only: the client skips HTTP long-polling, so every namespace connects
            // directly over a websocket.
            options.transports = new String[]{"websocket"};
            options.rememberUpgrade = true;
            options.upgrade = true;
            // Reconnect backoff in the Socket.IO client doubles the base delay per attempt, shifts
            // it by up to half either way (randomizationFactor 0.5) and caps it at
            // reconnectionDelayMax. First retry: 200 ms becomes 100 to 300 ms; second: 400 ms
            // becomes 200 to 600, capped at 500; later retries stay between 400 and 500 ms.
            options.reconnectionDelay = 200;
            options.reconnectionDelayMax = 500;
            options.randomizationFactor = 0.5;

            // The same options object serves all ten sockets, so every namespace shares the
            // transport choice and the reconnect timing above.
            socket = IO.socket(Constants.SOCKET_URI, options);
            authSocket = IO.socket(Constants.SOCKET_AUTH_URI, options);
            communitiesSocket = IO.socket(Constants.SOCKET_COMMUNITIES_URI, options);
            chatSocket = IO.socket(Constants.SOCKET_CHAT_URI, options);
            mediaSocket = IO.socket(Constants.SOCKET_MEDIA_URI, options);
            messagesSocket = IO.socket(Constants.SOCKET_MESSAGES_URI, options);
            notificationsSocket = IO.socket(Constants.SOCKET_NOTIFICATIONS_URI, options);
            postsSocket = IO.socket(Constants.SOCKET_POSTS_URI, options);
            usersSocket = IO.socket(Constants.SOCKET_USERS_URI, options);
            tagsSocket = IO.socket(Constants.SOCKET_TAGS_URI, options);
        } catch (URISyntaxException e) {
            Log.e("calladex/fhchat", "Failed to establish connection to " + Constants.SOCKET_AUTH_URI, e);
        }

        // connect starts the handshake and returns at once; completion and every listener callback
        // arrive later on the client's own event thread, which is why the listeners below still
        // see the connect events.
        socket.connect();
        authSocket.connect();
        communitiesSocket.connect();
        chatSocket.connect();
        mediaSocket.connect();
        messagesSocket.connect();
        notificationsSocket.connect();
        postsSocket.connect();
        usersSocket.connect();
        tagsSocket.connect();

        Log.e("calladex/fhchat", "Connect called" );

        // Lifecycle listeners on the main socket only write to the log; they change no field.
        socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e("calladex/fhchat", "call : Connected");
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The client passes the connection error as the first argument.
                Log.e("calladex/fhchat", "Connection failed, "+args[0]);
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e("calladex/fhchat", "call: Connection disconnect " + args[0]);
            }
        });
        socket.on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.e("calladex/fhchat", "call: Connection reconnect "+ args[0]);
            }
        });

        // refresh the user info whenever the auth namespace (re)connects
        authSocket.on(Socket.EVENT_CONNECT, os -> {
            // getUserInfo replaces userSession with the server's copy, so the session hash used by
            // later requests can change after each auth reconnect.
            if (userSession != null) getUserInfo();
        });


        // The first argument is the pushed payload, a JSONObject that handleNewMessage reads for
        // dialogId and message.
        chatSocket.on("receive_new_message", os -> {
            Log.e("calladex/fhchat", "Got new message");
            Log.e("calladex/fhchat", os[0].toString());
            handleNewMessage(os[0]);

            // the server expects an acknowledgement as the last argument
            Ack ack = (Ack) os[os.length - 1];
            // The reply object is a single {"success": true}, sent after handleNewMessage returns
            // whether the message was forwarded, stored, dropped or failed to parse.
            JSONObject response = new JSONObject();

            try {
                Log.e("calladex/fhchat", "connect: sent ack success " );
                response.put("success", true);
                ack.call(response);
            } catch (JSONException e1) {
                Log.e("calladex/fhchat", "Failed to send ack", e1);
            }
        });




        // Status pushes are not acknowledged; the first argument goes straight to
        // handleUserStatus.
        usersSocket.on("receive_user_status", os -> {
            Log.e("calladex/fhchat", "Got user online offline status");
            Log.e("calladex/fhchat", os[0].toString());
            handleUserStatus(os[0]);
        });

        // Reached only after every socket was connected and every listener attached, which is what
        // getInstance relies on.
        isInitialized = true;
    }


    /**
     * Closes each socket that exists. The fields keep their references and isInitialized stays
     * true, so getInstance will not rebuild them; a later request method reopens only its own
     * namespace through its connected check, and connect starts everything over.
     */
    public void disconnect(){
        Log.d("calladex/fhchat", "disconnect: socket disconnected");
        if(socket!=null) socket.close();
        if(authSocket!=null) authSocket.close();
        if(communitiesSocket!=null) communitiesSocket.close();
        if(chatSocket!=null) chatSocket.close();
        if(mediaSocket!=null) mediaSocket.close();
        if(messagesSocket!=null) messagesSocket.close();
        if(notificationsSocket!=null) notificationsSocket.close();
        if(postsSocket!=null) postsSocket.close();
        if(usersSocket!=null) usersSocket.close();
        if(tagsSocket!=null) tagsSocket.close();

    }


    /**
     * Handles one pushed chat message: reads the dialog id and nested message, then hands the
     * parsed message to the message listener, or without one stores a notification row and issues
     * a system notification. With application null nothing happens; a JSONException is logged and
     * the message dropped.
     */
    private void handleNewMessage(Object data) {
        if (application != null) {

            // A new repository per message; it needs the application, which is why the whole
            // handler sits inside the null check above.
            NotificationRepository notificationRepository = new NotificationRepository(application);
            // Row starts with id 0 and the arrival time in milliseconds; the id is set just below
            // and the dialog id only on the notification path.
            NotificationSqlModal notificationSqlModal= new NotificationSqlModal(0,null,null,null,
                    System.currentTimeMillis());
            // Next id is the stored count plus one, or 0 when the count is negative. With 4 stored
            // rows the id is 5; with none it is 1; a count of -1 gives 0.
            notificationSqlModal.setNotificationId(notificationRepository.getNotificationCount()<0?0:
                    notificationRepository.getNotificationCount()+1);

            // Marks the row as a chat notification.
            notificationSqlModal.setChannelType("Chat");

            JSONObject json = (JSONObject) data;
            try {
                // The dialog id sits at the top level of the payload, beside the nested message
                // object.
                String ChatDialogId = JSONUtils.getStringFromJSON(json, "dialogId");

                JSONObject jsonMessage = JSONUtils.getJSONObject(json, "message");
                // parseChatMessage may return null, in which case the message is neither forwarded
                // nor stored.
                ChatMessage message = JSONUtils.parseChatMessage(jsonMessage);

                if (message != null) {

                    if (onMessageEventListener != null) {
                        Log.e("calladex/fhchat", "Listener is not null");
                        // The registered listener takes the message instead of the notification
                        // path; the prepared row is discarded without being inserted.
                        onMessageEventListener.onNewMessage(ChatDialogId,message);
                    } else {
                        Log.e("calladex/fhchat", "Listener is null");

                        // Without a context neither a row nor a notification is created, even
                        // though the repository already exists.
                        if (context != null) {
                            // Ties the stored row to its dialog before insertion.
                            notificationSqlModal.setChatDialogId(ChatDialogId);
                            // The same model is inserted and then passed to NotificationHelper, so
                            // the stored row and the shown notification carry the same id and
                            // dialog id.
                            notificationRepository.insertNotification(notificationSqlModal);
                            NotificationHelper.issueChatNotification(context, message,notificationSqlModal);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("calladex/fhchat", "JSON Parsing failed: " + data.toString());
            }
        }
    }

    /**
     * Applies a pushed online or offline status: stores it through UserStatus, then tells the
     * status listener which user changed. Any exception from storing, reading the id or the
     * listener is caught and logged, so one bad payload does not affect later pushes.
     */
    private void handleUserStatus(Object data) {
        JSONObject jsonUserStatus = (JSONObject) data;
        Log.d("calladex/fhchat", "handleUserStatus: " + jsonUserStatus);

        // A null argument is ignored without logging a parse failure.
        if(jsonUserStatus!=null){
            try {
                // Stored before the listener runs, so the listener can read the new state from
                // UserStatus when it is called with just the user id.
                UserStatus.setUserStatus(jsonUserStatus);
                if(onUserStatusEventListener!=null)
                {
                    Log.e("calladex/fhchat", "Listener is not null");
                    // Only the user id is read here; the listener gets nothing else from the
                    // payload.
                    String userId = JSONUtils.getStringFromJSON(jsonUserStatus,"userId");
                    Log.d("calladex/fhchat", "handleUserStatus: userid " +userId);
                    onUserStatusEventListener.onUserStatus(userId);

                } else {
                    Log.e("calladex/fhchat", "Listener is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("calladex/fhchat", "JSON Parsing failed: " + data.toString());
            }
        }



    }


    /**
     * Asks the auth namespace for the current user and session, sending the session hash and a
     * fixed app-version string. On a successful acknowledgement it replaces user and userSession
     * and, when application is set, pushes both to it. The auth connect listener calls it on every
     * (re)connect while a session exists.
     */
    public void getUserInfo() {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        // Built from strings only, so put does not throw in practice; if it did, the catch below
        // logs and the emit still runs with the keys added so far, the same pattern every request
        // method here follows.
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
            // Same literal as in saveDeviceToken; both must change together to report one app
            // version.
            postData.put("appVersion", "FHAndroidApp/5.14.17");
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        // Unlike the other auth calls it does not call connect first; when run from the auth
        // connect listener the namespace is already connected.
        authSocket.emit("get_user_info", postData, new Ack() {
            @Override
            public void call(Object... args) {
                Log.e("calladex/fhchat", "Got ack for user info");
                try {
                    // The first acknowledgement argument is the response object, and its success
                    // flag picks the branch.
                    JSONObject object = (JSONObject) args[0];
                    // A failed response leaves user and session untouched here.
                    if (!JSONUtils.getBooleanFromJSON(object, "success")) {
                        if (object.has("error") && object.getString("error").equals("Invalid session hash")) {
                        }
                    } else {

                        // The two fields are replaced in order: if parsing userSession throws,
                        // user already holds the new value while the session keeps its old one and
                        // the application is not updated.
                        user = JSONUtils.parseUser(object.getJSONObject("user"));
                        userSession = JSONUtils.parseUserSession(object.getJSONObject("userSession"));

                        // The application mirror is updated only while setContext has supplied
                        // one.
                        if(application!=null)
                        {
                            application.setUser(user);
                            application.setUserSession(userSession);

                        }

                    }
                } catch (JSONException e) {
                    Log.e("calladex/fhchat", "Bad JSON", e);
                }
            }
        });
        Log.e("calladex/fhchat", "Emitted get_user_info");
    }


    /**
     * Sends a logout for the current session. Unlike the gated calls there is no null check: it
     * reads userSession directly, so a session must be set first. Local user and session fields
     * are not cleared by this method.
     */
    public void logoutUser(final SocketResponseHandler socketResponseHandler) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        // Reopens the namespace when needed; the Socket.IO client queues an emit made while the
        // socket is still connecting and sends it once the connection is up, so the order of these
        // two steps is what lets a request follow a disconnect. Every request method repeats this
        // step for its own namespace.
        if (!authSocket.connected()) {
            authSocket.connect();
        }
        // The handler sits in the acknowledgement position of emit, as the Ack in getUserInfo
        // does, so the server's reply is delivered to it.
        authSocket.emit("user_logout", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted user_logout");
    }

    /**
     * Starts a phone login; needs no session, so it works before anyone is signed in. The number
     * is sent exactly as given.
     */
    public void requestOTP(String phoneNumberStr, final SocketResponseHandler socketResponseHandler) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("phoneNumber", phoneNumberStr);
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!authSocket.connected()) {
            authSocket.connect();
        }
        authSocket.emit("request_otp", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted request_otp");
    }

    /**
     * Completes a phone login with a phone number id and the entered code; like requestOTP it
     * needs no session.
     */
    public void verifyOTP(String phoneNumberId, String otp, final SocketResponseHandler socketResponseHandler) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("phoneNumberId", phoneNumberId);
            postData.put("otp", otp);
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!authSocket.connected()) {
            authSocket.connect();
        }
        authSocket.emit("verify_otp", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted verify_otp");
    }

    /**
     * Searches communities with paging. When userSession is null the early return means nothing is
     * emitted and the handler is never called, so callers cannot wait on a reply in that case;
     * every session-gated method below behaves the same way. The selectedView value is a fixed
     * literal.
     */
    public void searchCommunities(String query, int page, int limit, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("query", query);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("selectedView", "test");
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("search_communities", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted search_communities");
    }

    /**
     * Lists the communities of the signed-in user, paged and filtered by query, on the communities
     * namespace.
     */
    public void getUserCommunities(String query, int page, int limit, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("query", query);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("get_user_communities", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_user_communities");
    }

    /**
     * Joins one community by id for the signed-in user.
     */
    public void joinCommunity(String communityId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("join_community", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted join_community");
    }

    /**
     * Joins several communities in one request; ids go into a JSON array in list order and each is
     * logged. An empty list sends an empty array.
     */
    public void joinCommunities(List<String> communityIds, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            JSONArray jsonArrayCommunityId = new JSONArray();
            for (String rl : communityIds) {
                Log.d("calladex/fhchat", "community id : " + rl);
                jsonArrayCommunityId.put(rl);
            }

            postData.put("communityIds", jsonArrayCommunityId);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("join_communities", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted join_communities");
    }



    /**
     * Lists the chat dialogs of the signed-in user, paged and filtered by query, on the chat
     * namespace.
     */
    public void getUserDialogs(String query, int page, int limit, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("query", query);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!chatSocket.connected()) {
            chatSocket.connect();
        }
        chatSocket.emit("get_user_dialogs", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_user_dialogs");
    }

    /**
     * Fetches one page of messages for a dialog. The parameter order is limit before page, unlike
     * the other paged methods here, so callers must pass them in that order.
     */
    public void getDialogMessages(String dialogId, int limit, int page, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("limit", limit);
            postData.put("page", page);
            postData.put("dialogId", dialogId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!chatSocket.connected()) {
            chatSocket.connect();
        }
        chatSocket.emit("get_dialog_messages", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_dialog_messages");
    }

    /**
     * Sends a text message to a dialog, optionally tied to an uploaded media object. Android's
     * JSONObject.put removes the key for a null value, so a null mediaObjectId or parseMode leaves
     * that key out of the payload instead of sending null.
     */
    public void sendTextMessage(String dialogId, String messageText, String parseMode,
                                String mediaObjectId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("dialogId", dialogId);
            postData.put("mediaObjectId", mediaObjectId);
            postData.put("messageText", messageText);
            postData.put("parseMode", parseMode);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!chatSocket.connected()) {
            chatSocket.connect();
        }
        chatSocket.emit("send_text_message", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted send_text_message");
    }

    /**
     * Fetches a page of posts for one community on the posts namespace.
     */
    public void getCommunityPosts(String communityId, int page, int limit, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();

        try {
            postData.put("communityId", communityId);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("get_community_posts", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_community_posts");
    }

    /**
     * Creates a post in a community. The tag-based overload further down emits the same
     * create_post event; this one sends communityId where that one sends tagIds, and its arguments
     * start with the title rather than the text.
     */
    public void createPost(String postTitle, String parseMode, String communityId, String postText, String mediaObjectId,
                           final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("postText", postText);
            postData.put("postTitle", postTitle);
            postData.put("parseMode", parseMode);
            postData.put("mediaObjectId", mediaObjectId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("create_post", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted create_post");
    }

    /**
     * Fetches a page of replies to a post; currentPage is sent under the key page.
     */
    public void getPostReplies(final String postId, final int currentPage, final int limit, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("postId", postId);
            postData.put("page", currentPage);
            postData.put("limit", limit);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("get_post_replies", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_post_replies");

    }

    /**
     * Adds a text reply to a post on the posts namespace.
     */
    public void addPostReply(String postId, String messageText, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("postId", postId);
            postData.put("messageText", messageText);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("add_post_reply", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted add_post_reply");

    }
    /**
     * Adds a reaction of the given type to a post; the payload shape matches deletePostReaction,
     * only the event differs.
     */
    public void addPostReaction(String postId, String reactionType, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("postId", postId);
            postData.put("reactionType", reactionType);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("add_post_reaction", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted add_post_reaction");

    }
    /**
     * Removes a reaction of the given type from a post; the same postId and reactionType pair as
     * addPostReaction identifies it.
     */
    public void deletePostReaction(String postId, String reactionType, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("postId", postId);
            postData.put("reactionType", reactionType);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("delete_post_reaction", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted delete_post_reaction");

    }
    /**
     * Saves the profile fields of the signed-in user. Any null argument drops its key from the
     * payload, because put with a null value removes the mapping.
     */
    public void saveUserProfile(String firstName, String lastName,
                                String profilePicId, String bio, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("firstName", firstName);
            postData.put("lastName", lastName);
            postData.put("profilePicId", profilePicId);
            postData.put("bio", bio);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!usersSocket.connected()) {
            usersSocket.connect();
        }

        usersSocket.emit("save_user_profile", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted save_user_profile");
    }

    /**
     * Requests a permalink for a post on the posts namespace.
     */
    public void getPostPermalink(String postId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("postId", postId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }

        postsSocket.emit("get_post_permalink", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_post_permalink");
    }

    /**
     * Requests link preview data for a URL; the only request sent on the media namespace.
     */
    public void getLinkOgData(String link, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("link", link);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!mediaSocket.connected()) {
            mediaSocket.connect();
        }

        mediaSocket.emit("get_link_og_data", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_link_og_data");
    }

    /**
     * Fetches a page of notifications for the signed-in user, filtered by query.
     */
    public void getUserNotifications(String query, int page, int limit, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("query", query);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!notificationsSocket.connected()) {
            notificationsSocket.connect();
        }

        notificationsSocket.emit("get_user_notifications", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_user_notifications");
    }

    /**
     * Requests the unread notification count; the payload holds only the session hash.
     */
    public void getUnreadNotificationsCount(final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!notificationsSocket.connected()) {
            notificationsSocket.connect();
        }

        notificationsSocket.emit("get_unread_count", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_unread_count");
    }

    /**
     * Marks one notification as read by id.
     */
    public void markNotificationRead(String notificationId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("notificationId", notificationId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!notificationsSocket.connected()) {
            notificationsSocket.connect();
        }

        notificationsSocket.emit("mark_notification_read", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted mark_notification_read");
    }

    /**
     * Lists members of a community, paged and filtered by query; isAdmin is sent as a JSON
     * boolean.
     */
    public void getCommunityMembers(String communityId, boolean isAdmin, String query, int page, int limit, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("query", query);
            postData.put("isAdmin", isAdmin);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("get_community_members", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_community_members");
    }

    /**
     * Registers the device's push token with the session, together with manufacturer, model and
     * Android release read from android.os.Build and the same app-version literal as getUserInfo.
     */
    public void saveDeviceToken(String deviceToken, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("deviceToken", deviceToken);
            postData.put("deviceManufacturer", Build.MANUFACTURER);
            postData.put("deviceModel", Build.MODEL);
            postData.put("androidVersion", Build.VERSION.RELEASE);
            postData.put("appVersion", "FHAndroidApp/5.14.17");
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!authSocket.connected()) {
            authSocket.connect();
        }
        authSocket.emit("save_device_token", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted save_device_token");
    }

    /**
     * Fetches community details by id and by URL slug; a null for either drops that key, so a
     * caller can identify the community by one of them.
     */
    public void getCommunityDetails(String communityId, String urlSlug, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("urlSlug", urlSlug);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("get_community_details", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_community_details");
    }

    /**
     * Fetches a single post by id on the posts namespace.
     */
    public void getPostByID(String postId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("postId", postId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }

        postsSocket.emit("get_post_by_id", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_post_by_id");
    }

    /**
     * Deletes a post by id on the posts namespace.
     */
    public void deletePost(String postId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("postId", postId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }

        postsSocket.emit("delete_post", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted delete_post");
    }

    /**
     * Reports a post by id on the posts namespace.
     */
    public void reportPost(String postId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("postId", postId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }

        postsSocket.emit("report_post", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted report_post");
    }

    /**
     * Fetches one notification by id on the notifications namespace.
     */
    public void getNotificationById(String notificationId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("notificationId", notificationId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!notificationsSocket.connected()) {
            notificationsSocket.connect();
        }

        notificationsSocket.emit("get_notification_by_id", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_notification_by_id");
    }

    /**
     * Starts an email login; like requestOTP it needs no session.
     */
    public void requestEmailOTP(String email, final SocketResponseHandler socketResponseHandler) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("email", email);
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!authSocket.connected()) {
            authSocket.connect();
        }
        authSocket.emit("request_email_otp", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted request_email_otp");
    }
    /**
     * Completes an email login with the code; a null referralCode drops that key from the payload.
     * No session is needed.
     */
    public void verifyEmailOTP(String email, String referralCode, String otp, final SocketResponseHandler socketResponseHandler) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("email", email);
            postData.put("referralCode", referralCode);
            postData.put("otp", otp);
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!authSocket.connected()) {
            authSocket.connect();
        }
        authSocket.emit("verify_email_otp", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted verify_email_otp");
    }

    /**
     * Saves the onboarding stage and whether it is complete for the signed-in user on the users
     * namespace.
     */
    public void saveOnBoardingStatus(String stage, boolean isComplete, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("stage", stage);
            postData.put("isComplete", isComplete);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!usersSocket.connected()) {
            usersSocket.connect();
        }
        usersSocket.emit("save_onboarding_status", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted save_onboarding_status");
    }

    /**
     * Sends a payload built by the caller unchanged: no session check and no session hash is
     * added, so the caller supplies every field.
     */
    public void verifyGoogleLogin(JSONObject postData, SocketResponseHandler socketResponseHandler) {
        if (!authSocket.connected()) {
            authSocket.connect();
        }
        authSocket.emit("verify_google_login", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted verify_google_login");
    }

    /**
     * Fetches a page of the programs feed, filtered by filterBy and query, on the posts namespace.
     */
    public void getProgramsFeed(String filterBy, String query, int currentPage, int limit, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
            postData.put("page", currentPage);
            postData.put("filterBy", filterBy);
            postData.put("query", query);
            postData.put("limit", limit);
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("get_programs_feed", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_programs_feed");
    }

    /**
     * Fetches a page of programs belonging to one community on the posts namespace.
     */
    public void getCommunityPrograms(String communityId, int currentPage, int limit, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
            postData.put("communityId", communityId);
            postData.put("page", currentPage);
            postData.put("limit", limit);
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("get_community_programs", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_community_programs");
    }

    /**
     * Shares a post by id on the posts namespace.
     */
    public void sharePost(String postId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("postId", postId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("share_post", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted share_post");
    }

    /**
     * Resolves a permalink short code to its details on the posts namespace.
     */
    public void getPermalinkDetails(String shortCode, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("shortCode", shortCode);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("get_permalink_details", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_permalink_details");
    }

    /**
     * Requests an invitation for a community by id on the communities namespace.
     */
    public void inviteToCommunity(String communityId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("invite_to_community", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted invite_to_community");
    }

    /**
     * Requests version details on the auth namespace; unlike the auth login calls it requires a
     * session.
     */
    public void getVersionDetails(SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!authSocket.connected()) {
            authSocket.connect();
        }
        authSocket.emit("get_version_details", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_version_details");
    }

    /**
     * Sends a heartbeat on the chat namespace; through the connect-if-needed step it also reopens
     * that namespace when it has dropped.
     */
    public void sendHeartbeat(SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!chatSocket.connected()) {
            chatSocket.connect();
        }
        chatSocket.emit("heartbeat", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted /chat heartbeat");
    }

    /**
     * Marks a dialog as read for the signed-in user.
     */
    public void setDialogRead(String dialogId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
            postData.put("dialogId", dialogId);
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!chatSocket.connected()) {
            chatSocket.connect();
        }
        chatSocket.emit("set_dialog_read", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted set_dialog_read");
    }

    /**
     * Fetches a single dialog by id on the chat namespace.
     */
    public void getDialogById(String dialogId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
            postData.put("dialogId", dialogId);
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!chatSocket.connected()) {
            chatSocket.connect();
        }
        chatSocket.emit("get_dialog_by_id", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_dialog_by_id");
    }

    /**
     * Creates an order for a program on the communities namespace; the payment methods below use
     * the identifiers that flow from it.
     */
    public void createProgramOrder(String programId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("programId", programId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("create_program_order", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted create_program_order");
    }

    /**
     * Sends the three rzp values unchanged for payment verification of a program order.
     */
    public void verifyProgramPayment(String rzpOrderId, String rzpPaymentId,
                                     String rzpSignature, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("rzpOrderId", rzpOrderId);
            postData.put("rzpPaymentId", rzpPaymentId);
            postData.put("rzpSignature", rzpSignature);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("verify_program_payment", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted verify_program_payment");
    }

    /**
     * Reports a failed program payment by its rzpOrderId.
     */
    public void programPaymentFailed(String rzpOrderId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("rzpOrderId", rzpOrderId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("program_payment_failed", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted program_payment_failed");
    }

    /**
     * Marks every notification of the signed-in user as read; the payload holds only the session
     * hash.
     */
    public void markAllAsRead(SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!notificationsSocket.connected()) {
            notificationsSocket.connect();
        }
        notificationsSocket.emit("mark_all_as_read", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted mark_all_as_read");
    }

    /**
     * Fetches a program by id on the posts namespace, not the communities namespace where program
     * orders go.
     */
    public void getProgramById(String programId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("programId", programId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("get_program_by_id", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_program_by_id");
    }

    /**
     * Sends a phone number under the key phoneNumberStr, unlike requestOTP which uses phoneNumber,
     * on the communities namespace.
     */
    public void joinUniversityFromTg(String phoneNumberStr, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("phoneNumberStr", phoneNumberStr);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("join_university_groups_from_tg", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted join_university_groups_from_tg");
    }

    /**
     * Deletes one chat message by id; one of the two requests on the messages namespace.
     */
    public void deleteMessageById(String chatMessageId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("chatMessageId", chatMessageId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!messagesSocket.connected()) {
            messagesSocket.connect();
        }
        messagesSocket.emit("delete_message", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted delete_message");
    }

    /**
     * Reports one chat message by id on the messages namespace.
     */
    public void reportMessageById(String chatMessageId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("chatMessageId", chatMessageId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!messagesSocket.connected()) {
            messagesSocket.connect();
        }
        messagesSocket.emit("report_message", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted report_message");
    }

    /**
     * Fetches the dialog with a given user on the chat namespace.
     */
    public void getDialogWithUser(String userId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("userId", userId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!chatSocket.connected()) {
            chatSocket.connect();
        }
        chatSocket.emit("get_dialog_with_user", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_dialog_with_user");
    }

    /**
     * Joins a program by id without payment on the communities namespace.
     */
    public void joinFreeProgram(String programId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("programId", programId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("join_free_program", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted join_free_program");
    }

    /**
     * Fetches pages of every type by passing an empty pageType to the overload below.
     */
    public void getCommunityPages(String communityId, SocketResponseHandler socketResponseHandler) {
        getCommunityPages(communityId, "", socketResponseHandler);
    }

    /**
     * Always asks for the first page with a limit of 999, so one reply holds up to 999 community
     * pages and callers do not page through them.
     */
    public void getCommunityPages(String communityId, String pageType, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("pageType", pageType);
            postData.put("page", 1);
            postData.put("limit", 999);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("get_community_pages", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_community_pages");
    }


    /**
     * Fetches a page of the post feed narrowed by community, community page, tag, filter and
     * query. Null filter arguments drop their keys, so only the given ones reach the server.
     */
    public void getFeed(final String filterBy, String query,  final String communityId, final String communityPageId,
                        final String tagId, final int page, final int limit, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("communityPageId", communityPageId);
            postData.put("tagId", tagId);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("filterBy", filterBy);
            postData.put("query", query);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("get_feed", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_feed");
    }

    /**
     * Assigns a post to community pages; ids go into a JSON array in array order, and an empty
     * array sends an empty list.
     */
    public void setCommunityPages(String postId, String[] communityPageIds, SocketResponseHandler socketResponseHandler) {

        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (String pageId : communityPageIds) {
                jsonArray.put(pageId);
            }
            postData.put("postId", postId);
            postData.put("communityPageIds", jsonArray);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("set_community_pages", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted set_community_pages");

    }

    /**
     * Fetches the signed-in user's view of one community on the communities namespace.
     */
    public void getUserCommunity(final String communityId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("get_user_community", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_user_community");
    }

    /**
     * Fetches a user by id on the users namespace.
     */
    public void getUserById(final String userId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("userId", userId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!usersSocket.connected()) {
            usersSocket.connect();
        }
        usersSocket.emit("get_user_by_id", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_user_by_id");
    }

    /**
     * Records a view of a post on the posts namespace.
     */
    public void viewPost(String postId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("postId", postId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("view_post", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted view_post");
    }

    /**
     * Fetches pricing plans for a community on the communities namespace.
     */
    public void getPricingPlans(String communityId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("get_pricing_plans", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_pricing_plans");
    }


    /**
     * Creates an order for a community pricing plan.
     */
    public void createCommunityOrder(String communityId, String pricingPlanId, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("pricingPlanId", pricingPlanId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("create_community_order", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted create_community_order");
    }

    /**
     * Sends community, plan and the four rzp values unchanged for payment verification; null
     * values drop their keys.
     */
    public void verifyCommunityPayment(String communityId, String pricingPlanId,String rzpOrderId,String rzpSubscriptionId,String rzpPaymentId,String rzpSignature, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("pricingPlanId", pricingPlanId);
            postData.put("rzpOrderId", rzpOrderId);
            postData.put("rzpSubscriptionId", rzpSubscriptionId);
            postData.put("rzpPaymentId", rzpPaymentId);
            postData.put("rzpSignature", rzpSignature);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("verify_community_payment", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted verify_community_payment");
    }

    /**
     * Sends the signed-in user's own online status on the users namespace; pushed statuses of
     * others come back through receive_user_status.
     */
    public void setUserStatus(String status, SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("status", status);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!usersSocket.connected()) {
            usersSocket.connect();
        }
        usersSocket.emit("set_user_online_status", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted set_user_online_status");
    }

    /**
     * Searches communities with filter, query, paging and an optional tag list on the communities
     * namespace.
     */
    public void searchCommunitiesV2(String filterBy, String query, List<String> tagIds, int page, int limit, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            JSONArray jsonArrayTagIds = new JSONArray();
            if(tagIds!=null)
            {
                for (String rl : tagIds) {
                    jsonArrayTagIds.put(rl);
                }
                postData.put("tagIds", jsonArrayTagIds);
            }
            else {
                // Android's JSONObject.put removes the mapping for a null value, so when tagIds is
                // null the payload carries no tagIds key at all.
                postData.put("tagIds", (Object) null);
            }
            postData.put("filterBy", filterBy);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("query", query);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {

            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("search_communities_v2", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted search_communities_v2");
    }
    /**
     * Searches tags on the communities namespace; the newer searchTagsv2 uses the tags namespace.
     */
    public void searchTags(String query, int page, int limit , final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("query", query);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("search_tags", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted search_tags");
    }

    /**
     * Searches users by query with paging on the users namespace.
     */
    public void searchUsers(String query, int page, int limit , final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("query", query);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!usersSocket.connected()) {
            usersSocket.connect();
        }
        usersSocket.emit("search_users", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted search_users");
    }

    /**
     * Fetches the chat dialog for a program, sent as get_dialog_for_program on the chat namespace.
     */
    public void getProgramDialog(String programId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("programId", programId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!chatSocket.connected()) {
            chatSocket.connect();
        }
        chatSocket.emit("get_dialog_for_program", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_dialog_for_program");
    }

    /**
     * Requests the signed-in user's referral link; the payload holds only the session hash.
     */
    public void getReferralLink(final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!usersSocket.connected()) {
            usersSocket.connect();
        }
        usersSocket.emit("get_referral_link", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_referral_link");
    }

    /**
     * Leaves a community by id on the communities namespace.
     */
    public void leaveCommunity(String communityId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("communityId", communityId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("leave_community", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted leave_community");
    }

    /**
     * Requests the online status of one user, sent under the key userId.
     */
    public void getUserOnlineStatus(String userId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("userId", userId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!usersSocket.connected()) {
            usersSocket.connect();
        }
        usersSocket.emit("get_user_online_status", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_user_online_status");
    }


    /**
     * Same event as the single-user overload, but ids go into a userIds array in list order, each
     * logged; an empty list sends an empty array.
     */
    public void getUserOnlineStatus(List<String> userId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {

            JSONArray jsonArrayUserId = new JSONArray();
            for (String rl : userId) {

                Log.d("calladex/fhchat", "getUserOnlineStatus: userId " + rl);
                jsonArrayUserId.put(rl);
            }

            postData.put("userIds", jsonArrayUserId);

            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!usersSocket.connected()) {
            usersSocket.connect();
        }
        usersSocket.emit("get_user_online_status", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_user_online_status");
    }

    /**
     * Fetches a page of the signed-in user's tags, filtered by query, on the tags namespace.
     */
    public void getUserTags(String query, int page, int limit , final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("query", query);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!tagsSocket.connected()) {
            tagsSocket.connect();
        }

        tagsSocket.emit("get_user_tags", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_user_tags");
    }


    /**
     * Searches tags on the tags namespace with paging, a filter and isFeatured sent as a JSON
     * boolean.
     */
    public void searchTagsv2(boolean isFeatured, String query, String filterBy, int page, int limit, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("isFeatured", isFeatured);
            postData.put("query", query);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("filterBy", filterBy);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!tagsSocket.connected()) {
            tagsSocket.connect();
        }

        tagsSocket.emit("search_tags_v2", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted search_tags_v2");
    }

    /**
     * Fetches the top followers of a tag on the tags namespace.
     */
    public void getTopFollowers(String tagId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("tagId", tagId);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!tagsSocket.connected()) {
            tagsSocket.connect();
        }

        tagsSocket.emit("get_top_followers", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_top_followers");
    }

    /**
     * Follows several tags in one request; ids go into a JSON array in list order, each logged.
     * unfollowTag removes one tag at a time.
     */
    public void followTags(List<String> tagIds, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            JSONArray jsonArrayTagIds = new JSONArray();
            for (String rl : tagIds) {
                Log.d("calladex/fhchat", "tag ids : " + rl);
                jsonArrayTagIds.put(rl);
            }
            postData.put("tagIds", jsonArrayTagIds);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!tagsSocket.connected()) {
            tagsSocket.connect();
        }
        tagsSocket.emit("follow_tags", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted follow_tags");
    }

    /**
     * Requests tags related to the given tag ids under a filter; ids go into a JSON array in list
     * order.
     */
    public void getRelevantTags(final List<String> tagIds, final String filterBy, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            JSONArray jsonArrayTagIds = new JSONArray();
            for (String rl : tagIds) {
                Log.d("calladex/fhchat", "tag ids : " + rl);
                jsonArrayTagIds.put(rl);
            }
            postData.put("tagIds", jsonArrayTagIds);
            postData.put("filterBy", filterBy);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!tagsSocket.connected()) {
            tagsSocket.connect();
        }
        tagsSocket.emit("get_relevant_tags", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_relevant_tags");
    }

    /**
     * Requests suggested towns; the payload holds only the session hash.
     */
    public void getSuggestedTowns(final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("get_suggested_towns", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_suggested_towns");
    }

    /**
     * Creates a post under a list of tags; shares the create_post event with the community
     * overload above but sends tagIds in place of communityId.
     */
    public void createPost(String postText, String postTitle, String parseMode, String mediaObjectId, List<String> tagIds,
                           final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {

            JSONArray jsonArrayTagIds = new JSONArray();
            // Tag ids are added in list order and each is logged; an empty list sends an empty
            // array.
            for (String rl : tagIds) {
                Log.d("calladex/fhchat", "tag ids : " + rl);
                jsonArrayTagIds.put(rl);
            }

            postData.put("tagIds", jsonArrayTagIds);
            postData.put("postText", postText);
            postData.put("postTitle", postTitle);
            postData.put("parseMode", parseMode);
            postData.put("mediaObjectId", mediaObjectId);
            postData.put("sessionHash", userSession.getSessionHash());
        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("create_post", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted create_post");
    }
    /**
     * Unfollows a single tag by id on the tags namespace.
     */
    public void unfollowTag(String tagId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("tagId", tagId);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!tagsSocket.connected()) {
            tagsSocket.connect();
        }

        tagsSocket.emit("unfollow_tag", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted unfollow_tag");
    }
    /**
     * Fetches a page of one user's posts, optionally narrowed by query and tag; null filters drop
     * their keys.
     */
    public void getUserPosts(String userId, String query, String tagId, int page, int limit,
                             final SocketResponseHandler socketResponseHandler) {

        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("userId", userId);
            postData.put("query", query);
            postData.put("tagId", tagId);
            postData.put("page", page);
            postData.put("limit", limit);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }

        if (!postsSocket.connected()) {
            postsSocket.connect();
        }

        postsSocket.emit("get_user_posts", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_user_posts");
    }

    /**
     * Requires a session like the others, but its payload holds only query, page and limit, with
     * no session hash.
     */
    public void suggestGlobal(String query, int page, int limit, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("query", query);
            postData.put("page", page);
            postData.put("limit", limit);

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!communitiesSocket.connected()) {
            communitiesSocket.connect();
        }
        communitiesSocket.emit("suggest_global", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted suggest_global");
    }

    /**
     * Shares a program by id on the posts namespace.
     */
    public void shareProgram(String programId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }
        JSONObject postData = new JSONObject();
        try {
            postData.put("programId", programId);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!postsSocket.connected()) {
            postsSocket.connect();
        }
        postsSocket.emit("share_program", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted share_program");
    }


    /**
     * Creates a tag with the given title on the tags namespace.
     */
    public void createTag(String title, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("title", title);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!tagsSocket.connected()) {
            tagsSocket.connect();
        }

        tagsSocket.emit("create_tag", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted create_tag");
    }

    /**
     * Fetches scores for a user by id on the users namespace.
     */
    public void getUserScores(String userId, final SocketResponseHandler socketResponseHandler) {
        if (userSession == null) {
            Log.e("calladex/fhchat", "This requires an active session, gracefully stopping");
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("userId", userId);
            postData.put("sessionHash", userSession.getSessionHash());

        } catch (JSONException e) {
            Log.e("calladex/fhchat", "Bad JSON in socket connect", e);
        }
        if (!usersSocket.connected()) {
            usersSocket.connect();
        }

        usersSocket.emit("get_user_scores", postData, socketResponseHandler);

        Log.e("calladex/fhchat", "Emitted get_user_scores");
    }
}
