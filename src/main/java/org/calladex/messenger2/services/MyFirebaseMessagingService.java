package org.calladex.messenger2.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.helpers.NotificationHelper;
import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.MyNotification;
import org.calladex.messenger2.models.NotificationSqlModal;
import org.calladex.messenger2.models.UserSession;
import org.calladex.messenger2.net.WebRequest;
import org.calladex.messenger2.repository.NotificationRepository;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private NotificationRepository notificationRepository;
    private String sessionHash;

    @Override
    public void onNewToken(String deviceToken) {

        Log.e("calladex/fhchat", "Refreshed FCM token");
        sessionHash = getSessionHash();
        if (sessionHash.length() == 0) {
            Log.e("calladex/fhchat", "Application session hash is empty, cannot save device token!!");
            return;
        }
        new Thread(() -> {
            try {
                String urlString = Constants.SAVE_DEVICE_TOKEN_URI;
                JSONObject params = new JSONObject();
                params.put("sessionHash", sessionHash);
                params.put("deviceToken", deviceToken);
                String responseStr = WebRequest.post(urlString, params.toString());
                JSONObject response = new JSONObject(responseStr);
                if (!(response.has("success") && JSONUtils.getBooleanFromJSON(response, "success"))) {
                    Log.e("calladex/fhchat", "Save user token failed at server");
                }
            } catch (JSONException|IOException e) {
                Log.e("calladex/fhchat", "Save user token failed: " + e.toString(), e);
            }
        }).start();
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.e("calladex/fhchat", "onDeletedMessages: called onDeleteMessages");
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent.getExtras() == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
            super.handleIntent(intent);

        Log.e("calladex/fhchat", "handleIntent: called handleIntent " + intent.getExtras());

        if (intent.getExtras() != null) {
            RemoteMessage.Builder builder = new RemoteMessage.Builder("MyFirebaseMessagingService");
            for (String key : intent.getExtras().keySet()) {
                builder.addData(key, intent.getExtras().get(key).toString());
            }
            onMessageReceived(builder.build());
            removeFCMNotification();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remote_message) {

        Map<String, String> remote_message_data = remote_message.getData();

        Log.e("calladex/fhchat", "onMessageReceived: called remote_message_data" + remote_message_data);

        sessionHash = getSessionHash();
        if (sessionHash.length() == 0) {
            Log.e("calladex/fhchat", "Application session hash is empty, cannot process HTTP requests!!");
            return;
        }
        notificationRepository = new NotificationRepository(getApplication());
        NotificationSqlModal notificationSqlModal = new NotificationSqlModal(0, null, null, null, System.currentTimeMillis());

        int notificationId = (notificationRepository.getNotificationCount() < 0) ? 0 : (notificationRepository.getNotificationCount() + 1);
        Log.e("calladex/fhchat", "onMessageReceived: notificationId is : " + notificationId);
        notificationSqlModal.setNotificationId(notificationId);
        notificationSqlModal.setChannelType((remote_message.getNotification() == null) ? "paper_town_notifications_default" : remote_message.getNotification().getChannelId());

        if (remote_message_data.containsKey("notificationId")) {
            String notificationId2 = remote_message_data.get("notificationId");
            Log.e("calladex/fhchat", "Fetching full notification for: " + notificationId2 + " other data " + remote_message_data);
            sendPostNotification(notificationSqlModal, notificationId2);
        } else if (!remote_message_data.containsKey("notificationId")) {
            String messageId = remote_message_data.get("chatMessageId");
            notificationSqlModal.setChatDialogId(remote_message_data.get("dialogId"));
            sentChatNotification(notificationSqlModal, messageId);
        }
    }

    private void sendPostNotification(NotificationSqlModal notificationSqlModal, String notificationId) {
        new Thread(() -> {
            try {
                String urlString2 = Constants.GET_NOTIFICATION_BY_ID_URI;
                JSONObject params = new JSONObject();
                params.put("sessionHash", sessionHash);
                params.put("notificationId", notificationId);
                String responseStr2 = WebRequest.post(urlString2, params.toString());
                JSONObject response2 = new JSONObject(responseStr2);
                if (response2.has("success") && JSONUtils.getBooleanFromJSON(response2, "success")) {
                    JSONObject notificationJSON = response2.getJSONObject("notification");
                    MyNotification notification = JSONUtils.parseNotification(notificationJSON);
                    if (notification.getPost() != null)
                        notificationSqlModal.setPostId(notification.getPost().getId());
                    else if ((notification.getPostId() != null) && notification.getPostId().length() > 0)
                        notificationSqlModal.setPostId(notification.getPostId());
                    else
                        notificationSqlModal.setPostId(null);
                    notificationRepository.insertNotification(notificationSqlModal);
                    NotificationHelper.issueNotification(MyFirebaseMessagingService.this, notification, notificationSqlModal);
                } else {
                    Log.e("calladex/fhchat", "Get notification by ID failed at server");
                }
            } catch (JSONException|IOException e) {
                Log.e("calladex/fhchat", "Get notification by ID failed: " + e.toString(), e);
            }
        }).start();
    }

    private void sentChatNotification(NotificationSqlModal notificationSqlModal, String messageId) {
        new Thread(() -> {
            try {
                String urlString2 = Constants.GET_NOTIFICATION_BY_MESSAGE_ID_URI;
                JSONObject params = new JSONObject();
                params.put("sessionHash", sessionHash);
                params.put("chatMessageId", messageId);
                String responseStr2 = WebRequest.post(urlString2, params.toString());
                JSONObject response2 = new JSONObject(responseStr2);
                Log.d("calladex/fhchat", "onMessageReceived: GET_NOTIFICATION_BY_MESSAGE_ID_URI response " + response2);
                if (response2.has("success") && JSONUtils.getBooleanFromJSON(response2, "success")) {
                    JSONObject notificationJSON = response2.getJSONObject("chatMessage");
                    ChatMessage chatMessage = JSONUtils.parseChatMessage(notificationJSON);
                    notificationRepository.insertNotification(notificationSqlModal);
                    NotificationHelper.issueChatNotification(MyFirebaseMessagingService.this, chatMessage, notificationSqlModal);
                } else {
                    Log.e("calladex/fhchat", "Get notification by ID failed at server");
                }
            } catch (JSONException|IOException e) {
                Log.e("calladex/fhchat", "Get notification by ID failed: " + e.toString(), e);
            }
        }).start();
    }


    private String getSessionHash() {
        Context context = getApplicationContext();

        /**
         * Load the user session details
         */
        String prefsName = "org.calladex.messenger2_preferences";
        String prefKey = "user_session_data";
        String prefJSON = AppUtils.getFromCustomStringPreferences(context, prefsName, prefKey, "");
        UserSession us = null;
        String sessionHash = "";
        if (prefJSON.length() > 0) {
            try {
                us = JSONUtils.parseUserSession(new JSONObject(prefJSON));
                sessionHash = us.getSessionHash();
            } catch (JSONException e) {
                Log.e("calladex/fhchat", "TODO Handle Error in parsing json from preferences");
            }
            Log.d("calladex/fhchat", "onMessageReceived: session hash loaded: " + (sessionHash.length() > 0));
        }
        return sessionHash;
    }


    private void removeFCMNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
        if (notifications == null)
            return;

        for (StatusBarNotification notification : notifications) {
            Log.d("FCM StatusBarNotif", "tag/id: " + notification.getTag() + " / " + notification.getId());
            String tag = notification.getTag();
            int id = notification.getId();
            if (tag != null && tag.contains("FCM-Notification")) {
                mNotificationManager.cancel(tag, id);
            }
        }
    }

}
