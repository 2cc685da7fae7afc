/*
 * Handles notification action buttons: liking a post, commenting on it, or replying in a dialog.
 * onReceive reads ids from the extras, works out the action from the intent action and RemoteInput
 * results, and sends it over the shared SocketConnection; on success the stored notification is
 * deleted, system dialogs are closed, a toast is shown and the notification is cancelled.
 * Separately, a background thread cancels the same notification about a second later whatever the
 * outcome. Parsed values live in instance fields shared by these steps, so getDataFromIntent and
 * checkActionFromIntent must run before any send.
 */
package org.calladex.messenger2.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.RemoteInput;

import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.repository.NotificationRepository;
import org.calladex.messenger2.utils.AppUtils;

public class NotificationReceiver extends BroadcastReceiver {

    private String dialogId;
    private String postId;
    private int notificationId;
    private String notificationTag;
    private NotificationRepository notificationRepository;
    private SocketConnection socketConnection = SocketConnection.getInstance();
    /**
     * Result keys for the inline reply and comment text, and the intent action that marks a like.
     */
    final String KEY_TEXT_REPLY = "key_text_reply";
    final String KEY_TEXT_COMMENT = "key_text_comment";
    final String KEY_LIKE = "key_like";

    /**
     * Only ever set to true, in checkActionFromIntent; resetKeys is what clears them, so a reused
     * instance keeps earlier flags until it is called.
     */
    private boolean isLike = false;
    private boolean isComment = false;
    private boolean isReply = false;

    private String replyText = "";
    private String commentText = "";

    @Override
    public void onReceive(final Context context, Intent intent) {
        notificationRepository = new NotificationRepository((MyApplication) context.getApplicationContext());

        getDataFromIntent(intent);
        checkActionFromIntent(intent);

        // Like takes priority: a like intent that also carries reply text sends only the like.
        // Comment and reply are never both set, since checkActionFromIntent sets at most one of
        // them.
        if (isLike) {
            sendLike(context, postId, notificationRepository, notificationId, notificationTag);
        } else if (isComment) {
            sendComment(context, postId, commentText, notificationRepository, notificationId, notificationTag);
        } else if (isReply) {
            sendReply(context, dialogId, replyText, notificationRepository, notificationId, notificationTag);
        }

        // Runs whether or not any action was found or any send succeeded, so the matching
        // notification is cancelled about 1000 ms later even after a failure toast.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                Log.d("calladex/fhchat", "onReceive: RECEIVER_TAG calling thread");
                cancelNotification(context, notificationTag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void checkActionFromIntent(Intent intent) {
        // Null when the intent carries no inline-input results, as with the like button, so only
        // the action check applies then.
        Bundle bundle = RemoteInput.getResultsFromIntent(intent);
        if (intent.getAction() != null && intent.getAction().equals(KEY_LIKE)) {
            isLike = true;
        }
        if (bundle != null) {
            Log.d("calladex/fhchat", "onReceive: RECEIVER_TAG reply_text" + bundle.getCharSequence(KEY_TEXT_REPLY) + " comment_text " + bundle.getCharSequence(KEY_TEXT_COMMENT));
            // Reply text is checked before comment text, so if both keys were present only the
            // reply would be sent.
            if (bundle.getCharSequence(KEY_TEXT_REPLY) != null) {
                Log.d("calladex/fhchat", "checkActionFromIntent: reply true");
                isReply = true;
                replyText = bundle.getCharSequence(KEY_TEXT_REPLY).toString();
            } else if (bundle.getCharSequence(KEY_TEXT_COMMENT) != null) {
                Log.d("calladex/fhchat", "checkActionFromIntent: comment true");
                isComment = true;
                commentText = bundle.getCharSequence(KEY_TEXT_COMMENT).toString();
            }
        }
    }

    private void getDataFromIntent(Intent intent) {
        // Expects extras to be present; a missing notificationId reads as 0 and missing strings as
        // null.
        dialogId = intent.getExtras().getString("dialogId");
        postId = intent.getExtras().getString("postId");
        notificationId = intent.getExtras().getInt("notificationId");
        notificationTag = intent.getExtras().getString("notificationTag");
        Log.d("calladex/fhchat", "onReceive: RECEIVER_TAG dialogId " + dialogId + " postId " + postId + " notificationTag " + notificationTag + " notificationId " + notificationId);
    }

    private void sendLike(Context context, String postId, NotificationRepository notificationRepository, int notificationId, String notificationTag) {
        Log.d("calladex/fhchat", "sendLike: RECEIVER_TAG postId " + postId);
        socketConnection.addPostReaction(postId, "like", new SocketResponseHandler(context) {
            @Override
            public void onFailed() {
                super.onFailed();
                // Posting to the main looper lets the toast run on the UI thread whichever thread
                // the socket callback arrives on.
                new Handler(Looper.getMainLooper()).post(() -> AppUtils.showToast(context, "Error in like", true));

            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // Order on success: remove the stored copy of the notification, close system
                // dialogs such as the notification shade, show a toast, then cancel the visible
                // notification.
                notificationRepository.deleteNotificationById(notificationId);
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                new Handler(Looper.getMainLooper()).post(() -> AppUtils.showToast(context, "Post Liked", true));
                NotificationReceiver.this.cancelNotification(context, notificationTag);
            }
        });
    }

    private void sendComment(Context context, String postId, String commentText, NotificationRepository notificationRepository, int notificationId, String notificationTag) {
        // The comment is sent as a reply to the post identified by postId.
        socketConnection.addPostReply(postId, commentText, new SocketResponseHandler(context) {

            @Override
            public void onFailed() {
                super.onFailed();
                new Handler(Looper.getMainLooper()).post(() -> AppUtils.showToast(context, "Error adding comment", true));
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                notificationRepository.deleteNotificationById(notificationId);
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                new Handler(Looper.getMainLooper()).post(() -> AppUtils.showToast(context, "Comment Added", true));
                NotificationReceiver.this.cancelNotification(context, notificationTag);
            }
        });
    }

    private void sendReply(Context context, String dialogId, String replyText, NotificationRepository notificationRepository, int notificationId, String notificationTag) {
        // The reply is sent to dialogId as a message of type "text".
        socketConnection.sendTextMessage(dialogId, replyText, "text", null, new SocketResponseHandler(context) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("calladex/fhchat", "onSuccess: RECEIVER_TAG " + notificationTag + " " + notificationId);
                new Handler(Looper.getMainLooper()).post(() -> AppUtils.showToast(context, "Error sending message", true));
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d("calladex/fhchat", "onSuccess: RECEIVER_TAG " + notificationTag + " " + notificationId);
                notificationRepository.deleteNotificationById(notificationId);
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                new Handler(Looper.getMainLooper()).post(() -> AppUtils.showToast(context, "Message Sent", true));
                NotificationReceiver.this.cancelNotification(context, notificationTag);
            }
        });
    }

    /**
     * Works only on API 23 and above, where getActiveNotifications exists. Below that nothing is
     * cancelled. Only the notification acted on, with this tag and notificationId, is cancelled.
     */
    public void cancelNotification(Context context, String tag) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = manager.getActiveNotifications();
            Log.d("calladex/fhchat", "cancelNotification: RECEIVER_TAG  notification cancelling " + tag);
            for (StatusBarNotification notification : notifications) {
                String t = notification.getTag();
                int id = notification.getId();
                Log.d("calladex/fhchat", "cancelNotification: RECEIVER_TAG  OUTSIDE notification cancelled with tag " + t + "\t id " + id);
                // TextUtils.equals treats two null tags as equal, so an untagged notification
                // matches a null tag; the id compared is the notificationId field read from the
                // intent, not a parameter.
                if (TextUtils.equals(t, tag) && id == notificationId) {
                    Log.d("calladex/fhchat", "cancelNotification: RECEIVER_TAG  notification cancelled with tag " + t + "\t id " + id);
                    manager.cancel(t, id);
                }
            }
        }
    }

    /**
     * Restores the ids, tag, flags and texts to their initial values; notificationId is left as it
     * was.
     */
    public void resetKeys() {
        postId = null;
        dialogId = null;
        notificationTag = null;
        isLike = false;
        isComment = false;
        isReply = false;
        replyText = "";
        commentText = "";
    }
}
