/*
 * Builds and posts three kinds of system notifications: general app notifications routed by target
 * URL, post, community, chat dialog or user; chat message notifications that open a chat dialog;
 * and event notifications with no actions. Each public issue method first ensures a channel
 * through createNotificationChannel, then takes a base builder from getGlobalNotificationBuilder
 * with the shared icon, sound, auto-cancel and tap intent, layers style, icons and actions on top,
 * and posts it through NotificationManager with a tag and id pair. Broadcast intents for Like,
 * Comment, Reply and delete carry that same tag and id, so receivers can address the posted
 * notification.
 */
package org.calladex.messenger2.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.navigation.NavDeepLinkBuilder;

import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.models.MyNotification;
import org.calladex.messenger2.models.NotificationSqlModal;
import org.calladex.messenger2.receivers.NotificationDeleteReceiver;
import org.calladex.messenger2.receivers.NotificationReceiver;
import org.calladex.messenger2.utils.AppUtils;

/**
 * Every method is static and works only on its arguments and the given Context, so the class keeps
 * no state between calls.
 */
public class NotificationHelper {

    /**
     * Posts one notification keyed by groupId as tag and the model's notification id, so a later
     * call with the same pair replaces it. postId, communityId, chatDialogId, otherUserId and
     * picture must be non-null because length() is called on them. getPost() may be null.
     */
    public static void issueNotification(Context context, MyNotification myNotification, NotificationSqlModal notificationSqlModal) {

        Log.d("samplehub/chat", "issueNotification: " + myNotification.getPostId() + " " + myNotification.getCommunityId() + "  " + myNotification.getOtherUserId() + " " + myNotification.getChatDialogId());
        // A null channel type falls back to the default name. The same string becomes both channel
        // id and visible channel name, because createNotificationChannel passes it for both.
        String channelType;
        if(notificationSqlModal.getChannelType()!=null) {
            channelType = notificationSqlModal.getChannelType();
        } else {
            channelType = "paper_town_notifications_default";
        }
        // Below Android O this is null, and getGlobalNotificationBuilder then sets channelType as
        // the builder's channel id.
        String channelId = createNotificationChannel(context, channelType);

        PendingIntent pendingIntent = null;
        // groupId is both the notification group and the notify tag. It stays chat_group only on
        // the chat dialog and profile routes; the post and community routes change it to
        // post_group, and the URL and no-target routes set it to null.
        String groupId = "chat_group";

        String postId = myNotification.getPostId();
        String communityId = myNotification.getCommunityId();
        String otherUserId = myNotification.getOtherUserId();
        String chatDialogId = myNotification.getChatDialogId();
        Bundle bundle = new Bundle();

        // Routes are tried in a fixed order and the first non-empty field wins: target URL, then
        // postId, communityId, chatDialogId, otherUserId. For example, an empty postId with
        // communityId c1 opens the town landing screen with argument communityId=c1 and group
        // post_group, whatever chatDialogId holds.
        if(myNotification.getTargetUrl()!=null && myNotification.getTargetUrl().length()>0) {
            Intent postActIntent = new Intent(Intent.ACTION_VIEW);
            postActIntent.setData(Uri.parse(myNotification.getTargetUrl() ));
            // Request code 0 is shared by every URL notification, but intents with different data
            // URIs still resolve to separate PendingIntents; two notifications with the same URL
            // share one, with extras kept current by FLAG_UPDATE_CURRENT.
            pendingIntent = PendingIntent.getActivity(context, 0, postActIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            groupId = null;
        }else if(postId.length()>0) {
            groupId = "post_group";
            bundle.putString("postId", myNotification.getPostId());
            // The deep link opens navigation_post in the app's navigation graph with the bundle as
            // destination arguments. Each later branch uses the same bundle, which ends up holding
            // only the key of the branch taken.
            pendingIntent = new NavDeepLinkBuilder(context)
                    .setGraph(R.navigation.mobile_navigation)
                    .setDestination(R.id.navigation_post)
                    .setArguments(bundle)
                    .createPendingIntent();
        }else {
            if(communityId.length()>0) {
                groupId = "post_group";
                bundle.putString("communityId", myNotification.getCommunityId());
                pendingIntent = new NavDeepLinkBuilder(context)
                        .setGraph(R.navigation.mobile_navigation)
                        .setDestination(R.id.navigation_town_landing)
                        .setArguments(bundle)
                        .createPendingIntent();
            } else {
                if(chatDialogId.length()>0) {
                    bundle.putString("dialogId", myNotification.getChatDialogId());
                    pendingIntent = new NavDeepLinkBuilder(context)
                            .setGraph(R.navigation.mobile_navigation)
                            .setDestination(R.id.navigation_chat_dialog)
                            .setArguments(bundle)
                            .createPendingIntent();
                } else {
                    if(otherUserId.length()>0) {
                        bundle.putString("otherUserId", myNotification.getOtherUserId());
                        pendingIntent = new NavDeepLinkBuilder(context)
                                .setGraph(R.navigation.mobile_navigation)
                                .setDestination(R.id.navigation_profile)
                                .setArguments(bundle)
                                .createPendingIntent();
                    } else {
                        // No target field is set, so pendingIntent stays null, the builder gets a
                        // null content intent, and the notification is posted with a null tag and
                        // group.
                        groupId = null;
                    }
                }
            }
        }


        // Built on every call but only wrapped into a PendingIntent for ongoing notifications. The
        // whole MyNotification goes in as an extra, so it has to be Parcelable or Serializable.
        Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
        deleteIntent.setAction("delete_action");
        deleteIntent.putExtra("endsAt", myNotification.getEndsAt());
        deleteIntent.putExtra("notification", myNotification);
        // The request code is the notification id, so each ongoing notification gets its own
        // delete PendingIntent with its own extras.
        int notificationId = notificationSqlModal.getNotificationId();
        // Setup notification delete pending intent
        PendingIntent notificationDeletePendingIntent = null;
        // Only ongoing notifications get a delete intent; for the others setDeleteIntent receives
        // null below.
        if(myNotification.isOngoing()) {
            Log.d("samplehub/chat", "issueNotification: ongoing value "+ myNotification.isOngoing()+ " " + myNotification.getEndsAt());
            notificationDeletePendingIntent = PendingIntent.getBroadcast(context,
                    notificationId,
                    deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Log.d("samplehub/chat", "issueNotification: ongoing value "+ myNotification.isOngoing());
        }
        // Subtext is the community name of the attached post, or null when there is no post or the
        // post has no community.
        String title = null;
        if(myNotification.getPost()!=null && myNotification.getPost().getCommunity() != null) {
            title = myNotification.getPost().getCommunity().getName();
        }
        Bitmap b = null;
        String url = myNotification.getPicture();
        if(url.length()>0) {
           b = AppUtils.getBitmapFromURL(url);
        }
        if(b==null) {
            b = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_launcher_dr)).getBitmap();
        }

        // Text typed into the Comment action comes back in the remote input results under
        // key_text_comment.
        RemoteInput remoteInput = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            remoteInput = new RemoteInput.Builder("key_text_comment")
                    .setLabel("Comment")
                    .build();
        }
        NotificationCompat.Action action = null;

        // notificationId and notificationTag repeat the id and tag passed to notify at the end, so
        // the receiver can update or cancel this exact notification; postId names the post the
        // notification came from.
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.putExtra("postId", myNotification.getPostId());
        intent.putExtra("notificationId", notificationSqlModal.getNotificationId());
        intent.putExtra("notificationTag", groupId);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context,
                notificationSqlModal.getNotificationId(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // setAllowGeneratedReplies lets the system offer suggested replies for this action.
        action = new NotificationCompat.Action.Builder(R.drawable.ic_like_border_grey_24, "Comment", pendingIntent2)
                .setAllowGeneratedReplies(true)
                .addRemoteInput(remoteInput)
                .build();



        Intent intent2 = new Intent(context, NotificationReceiver.class);
        // The "key_like" action keeps this intent distinct from the Comment intent, which has no
        // action. The request code is the notification id, so each notification's Like action
        // gets its own PendingIntent with its own postId and notificationId.
        intent2.setAction("key_like");
        Log.d("samplehub/chat", "issueNotification: RECEIVER_TAG postId while creating intent " + myNotification.getPostId() + " pendingIntent postId " + postId);
        intent2.putExtra("postId", myNotification.getPostId());
        intent2.putExtra("notificationId", notificationSqlModal.getNotificationId());
        intent2.putExtra("notificationTag", groupId);
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context,
                notificationSqlModal.getNotificationId(),
                intent2,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The base builder comes first and the branches below only add content, so small icon,
        // sound, auto-cancel and tap intent are the same for all three layouts.
        NotificationCompat.Builder b1 = getGlobalNotificationBuilder(context, channelType, channelId, pendingIntent);


        // Layout depends on the post's media: photo and video posts get a picture style, while
        // other media types and posts without media get a big text style. mediaType must be
        // non-null, since a switch on a null String throws NullPointerException.
        if(myNotification.getPost() != null && myNotification.getPost().getMediaObject() != null) {
            String mediaType = myNotification.getPost().getMediaObject().getMediaType();
            switch (mediaType) {
                case "photo":
                case "video":
                    // The expanded picture is the media's 360x360 thumbnail. The large icon is a
                    // circular 100x100 thumbnail of the same media, or the default user image when
                    // the media id is null or empty, and bigLargeIcon(null) hides that icon while
                    // the notification is expanded.
                    Bitmap bitmap = AppUtils.getBitmapFromURL(AppUtils.getThumbnailUri(myNotification.getPost().getMediaObject().getId(), "360x360"));
                    String mediaThumbnailId = myNotification.getPost().getMediaObject().getId();
                    b1
                            .setLargeIcon(AppUtils.convertBitmapToCircular(mediaThumbnailId!=null && mediaThumbnailId.length()>0 ? AppUtils.getBitmapFromURL(AppUtils.getThumbnailUri(mediaThumbnailId,"100x100")): AppUtils.getBitmapFromURL(Constants.USER_DEFAULT_IMAGE)))
                            .setSubText(title)
                            .setContentTitle(myNotification.getTitle())
                            .setContentText(myNotification.getFullText())
                            .setGroup(groupId)
                            .setOngoing(myNotification.isOngoing())
                            .setDeleteIntent(notificationDeletePendingIntent)
                            .addAction(R.drawable.ic_like_border_grey_24, "Like", pendingIntent3)
                            .addAction(action)
                            .setGroupSummary(true)
                            .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
                    break;
                default:
                    // Non-picture media and plain notifications show the other user's profile
                    // picture, so getOtherUser() must be non-null on these paths; a null or empty
                    // picture id falls back to the default user image.
                    b1
                            .setLargeIcon(AppUtils.convertBitmapToCircular(myNotification.getOtherUser().getProfilePicId()!=null && myNotification.getOtherUser().getProfilePicId().length()>0 ? AppUtils.getBitmapFromURL(AppUtils.getThumbnailUri(myNotification.getOtherUser().getProfilePicId(),"100x100")): AppUtils.getBitmapFromURL(Constants.USER_DEFAULT_IMAGE)))
                            .setContentTitle(myNotification.getTitle())
                            .setSubText(title)
                            .setContentText(myNotification.getFullText())
                            .setGroup(groupId)
                            .setOngoing(myNotification.isOngoing())
                            .setDeleteIntent(notificationDeletePendingIntent)
                            .setGroupSummary(true)
                            .addAction(R.drawable.ic_like_border_grey_24, "Like", pendingIntent3)
                            .addAction(action)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(myNotification.getFullText()));
                    break;
            }
        } else  {
            // Same layout as the default media case, taken when there is no post or the post has
            // no media object.
            b1
                    .setLargeIcon(AppUtils.convertBitmapToCircular(myNotification.getOtherUser().getProfilePicId()!=null && myNotification.getOtherUser().getProfilePicId().length()>0 ? AppUtils.getBitmapFromURL(AppUtils.getThumbnailUri(myNotification.getOtherUser().getProfilePicId(),"100x100")): AppUtils.getBitmapFromURL(Constants.USER_DEFAULT_IMAGE)))
                    .setContentTitle(myNotification.getTitle())
                    .setContentText(myNotification.getFullText())
                    .setSubText(title)
                    .setGroup(groupId)
                    .setOngoing(myNotification.isOngoing())
                    .setDeleteIntent(notificationDeletePendingIntent)
                    .setGroupSummary(true)
                    .addAction(R.drawable.ic_like_border_grey_24, "Like", pendingIntent3)
                    .addAction(action)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(myNotification.getFullText()));
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A null groupId, from the URL and no-target routes, posts the notification untagged, so
        // it only replaces another untagged notification with the same id.
        notificationManager.notify(groupId, notificationSqlModal.getNotificationId(), b1.build());
    }

    /**
     * Posts a chat message notification that opens the chat dialog named by the SQL model's
     * chatDialogId and carries a Reply action with remote input sent to NotificationReceiver.
     * getFromUser() must be non-null, since every layout reads the sender's first name.
     */
    public static void issueChatNotification(Context context, ChatMessage chatMessage, NotificationSqlModal notificationSqlModal) {

        // Same channel fallback as issueNotification.
        String channelType;
        if(notificationSqlModal.getChannelType()!=null) {
            channelType = notificationSqlModal.getChannelType();
        } else {
            channelType = "paper_town_notifications_default";
        }
        String channelId = createNotificationChannel(context, channelType);

        Bundle bundle = new Bundle();

        // Stored under "dialogId", the key ChatDialogFragment reads.
        bundle.putString("dialogId", notificationSqlModal.getChatDialogId());
        PendingIntent pendingIntent = new NavDeepLinkBuilder(context)
                .setGraph(R.navigation.mobile_navigation)
                .setDestination(R.id.navigation_chat_dialog)
                .setArguments(bundle)
                .createPendingIntent();

        // Subtext names the conversation: the community page title when the message went to a
        // page, else the sender's full name. The content title is the sender's first name in every
        // layout.
        String title;
        if(chatMessage.getToCommunityPage()!=null) {
            title = chatMessage.getToCommunityPage().getTitle();
        } else {
            title = chatMessage.getFromUser().getFullName();
        }

        RemoteInput remoteInput = null;
        // Reply text comes back in the remote input results under key_text_reply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            remoteInput = new RemoteInput.Builder("key_text_reply")
                    .setLabel("Reply")
                    .build();
        }

        NotificationCompat.Action action = null;

                Intent intent = new Intent(context, NotificationReceiver.class);
                intent.putExtra("dialogId", notificationSqlModal.getChatDialogId());
                intent.putExtra("notificationId", notificationSqlModal.getNotificationId());
                // Matches the fixed tag used by notify below.
                intent.putExtra("notificationTag", "chat_message");
                // The request code is the notification id, so each Reply action gets its own
                // PendingIntent with its own dialogId and notificationId.
                PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context,
                        notificationSqlModal.getNotificationId(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                action = new NotificationCompat.Action.Builder(R.drawable.ic_like_border_grey_24, "Reply", pendingIntent2)
                        .setAllowGeneratedReplies(true)
                        .addRemoteInput(remoteInput)
                        .build();

               // A message with no text but with media shows a label chosen by media type instead;
               // with neither, the text stays empty or null.
               String messageText = chatMessage.getMessageText();
               if(TextUtils.isEmpty(messageText)) {
                   if (chatMessage.getMediaObject()!=null) {
                       messageText = AppUtils.getMessageIconByMediaType(chatMessage.getMediaObject().getMediaType());
                   }
               }

               NotificationCompat.Builder b1 = getGlobalNotificationBuilder(context, channelType, channelId, pendingIntent);
               // Photo and video messages show a 360x200 thumbnail of the message's media when
               // expanded, with a circular 100x100 thumbnail of it as large icon; other media and
               // text-only messages show the sender's profile picture and the message text.
               if(chatMessage.getMediaObject() != null) {
                   String mediaType = chatMessage.getMediaObject().getMediaType();
                   switch (mediaType) {
                       case "photo":
                       case "video":
                           Bitmap bitmap = AppUtils.getBitmapFromURL(AppUtils.getThumbnailUri(chatMessage.getMediaObjectId(), "360x200"));
                               // Category msg is the same value as
                               // NotificationCompat.CATEGORY_MESSAGE and marks this as an incoming
                               // message.
                               b1.setCategory("msg")
                               .setLargeIcon(AppUtils.convertBitmapToCircular(chatMessage.getMediaObjectId()!=null && chatMessage.getMediaObjectId().length()>0 ? AppUtils.getBitmapFromURL(AppUtils.getThumbnailUri(chatMessage.getMediaObjectId(),"100x100")): AppUtils.getBitmapFromURL(Constants.USER_DEFAULT_IMAGE)))
                               .setContentTitle(chatMessage.getFromUser().getFirstName())
                               .setContentText(messageText)
                               .setSubText(title)
                               .setGroup("chat_message")
                               .addAction(action)
                               .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
                           break;
                       default:
                           b1
                                   .setLargeIcon(AppUtils.convertBitmapToCircular(chatMessage.getFromUser().getProfilePicId()!=null && chatMessage.getFromUser().getProfilePicId().length()>0 ? AppUtils.getBitmapFromURL(AppUtils.getThumbnailUri(chatMessage.getFromUser().getProfilePicId(),"100x100")): AppUtils.getBitmapFromURL(Constants.USER_DEFAULT_IMAGE)))
                                   .setContentTitle(chatMessage.getFromUser().getFirstName())
                                   .setContentText(messageText)
                                   .setSubText(title)
                                   .setGroup("chat_message")
                                   .setGroupSummary(true)
                                   .addAction(action)
                                   .setCategory("msg")
                                   .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));
                           break;
                   }
               } else  {
                   b1
                           .setLargeIcon(AppUtils.convertBitmapToCircular(chatMessage.getFromUser().getProfilePicId()!=null && chatMessage.getFromUser().getProfilePicId().length()>0 ? AppUtils.getBitmapFromURL(AppUtils.getThumbnailUri(chatMessage.getFromUser().getProfilePicId(),"100x100")): AppUtils.getBitmapFromURL(Constants.USER_DEFAULT_IMAGE)))
                           .setContentTitle(chatMessage.getFromUser().getFirstName())
                           .setContentText(messageText)
                           .setSubText(title)
                           .setGroup("chat_message")
                           .setGroupSummary(true)
                           .addAction(action)
                           .setCategory("msg")
                           .setStyle(new NotificationCompat.BigTextStyle().bigText(messageText));
               }

               NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // With a fixed tag, only the notification id separates chat notifications, so a
                // newer message with the same id replaces the older one. The tag differs from
                // chat_group and post_group, so chat and general notifications sharing an id stay
                // separate.
                notificationManager.notify("chat_message", notificationSqlModal.getNotificationId(), b1.build());
            }

    /**
     * Registers a high-importance channel whose id and visible name are both the given string,
     * with vibration on, and returns that id; below Android O channels don't exist, so it returns
     * null without touching NotificationManager. Registering an id that already exists leaves its
     * importance and vibration as they were, so changes here only reach channel ids not yet
     * created.
     */
    public static String createNotificationChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
                    // Values alternate off and on times in milliseconds: start at once, vibrate
                    // 400, pause 200, vibrate 400.
                    long[] pattern = new long[]{0, 400, 200, 400};
                    channel.setVibrationPattern(pattern);
                    channel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            return channelId;
        } else {
            return null;
        }
    }


    /**
     * The constructor gets channelId, which is null below O, and setChannelId then sets
     * channelType; on O and later createNotificationChannel returns channelType itself, so both
     * are the same string. Below O the system ignores the channel.
     */
    private static NotificationCompat.Builder getGlobalNotificationBuilder(Context context, String channelType, String channelId, PendingIntent pendingIntent) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true)
                .setChannelId(channelType)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent);
    }

    /**
     * Posts an event notification with the same tap routing as issueNotification, but always on
     * the default channel, with no Like or Comment actions, always a big text style and the other
     * user's profile picture as large icon. getOtherUser() and getPicture() must be non-null, and
     * the route fields checked before a match must be too.
     */
    public static void issueEventNotification(Context context, MyNotification myNotification) {

        Log.d("samplehub/chat", "issueNotification: " + myNotification.getPostId() + " " + myNotification.getCommunityId() + "  " + myNotification.getOtherUserId() + " " + myNotification.getChatDialogId());
        String channelType = "paper_town_notifications_default";
        String channelId = createNotificationChannel(context, channelType);

        PendingIntent pendingIntent = null;
        String groupId = "chat_group";

        String postId = myNotification.getPostId();
        String communityId = myNotification.getCommunityId();
        String otherUserId = myNotification.getOtherUserId();
        String chatDialogId = myNotification.getChatDialogId();
        Bundle bundle = new Bundle();

        // Same route order and group choice as issueNotification: target URL, postId, communityId,
        // chatDialogId, otherUserId.
        if(myNotification.getTargetUrl()!=null && myNotification.getTargetUrl().length()>0) {
            Intent postActIntent = new Intent(Intent.ACTION_VIEW);
            postActIntent.setData(Uri.parse(myNotification.getTargetUrl() ));
            pendingIntent = PendingIntent.getActivity(context, 0, postActIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            groupId = null;
        }else if(postId.length()>0) {
            groupId = "post_group";
            bundle.putString("postId", myNotification.getPostId());
            pendingIntent = new NavDeepLinkBuilder(context)
                    .setGraph(R.navigation.mobile_navigation)
                    .setDestination(R.id.navigation_post)
                    .setArguments(bundle)
                    .createPendingIntent();
        }else {
            if(communityId.length()>0) {
                groupId = "post_group";
                bundle.putString("communityId", myNotification.getCommunityId());
                pendingIntent = new NavDeepLinkBuilder(context)
                        .setGraph(R.navigation.mobile_navigation)
                        .setDestination(R.id.navigation_town_landing)
                        .setArguments(bundle)
                        .createPendingIntent();
            } else {
                if(chatDialogId.length()>0) {
                    bundle.putString("dialogId", myNotification.getChatDialogId());
                    pendingIntent = new NavDeepLinkBuilder(context)
                            .setGraph(R.navigation.mobile_navigation)
                            .setDestination(R.id.navigation_chat_dialog)
                            .setArguments(bundle)
                            .createPendingIntent();
                } else {
                    if(otherUserId.length()>0) {
                        bundle.putString("otherUserId", myNotification.getOtherUserId());
                        pendingIntent = new NavDeepLinkBuilder(context)
                                .setGraph(R.navigation.mobile_navigation)
                                .setDestination(R.id.navigation_profile)
                                .setArguments(bundle)
                                .createPendingIntent();
                    } else {
                        groupId = null;
                    }
                }
            }
        }


        Intent deleteIntent = new Intent(context, NotificationDeleteReceiver.class);
        deleteIntent.setAction("delete_action");
        deleteIntent.putExtra("endsAt", myNotification.getEndsAt());
        deleteIntent.putExtra("notification", myNotification);
        // With the fixed request code 1, every ongoing event notification shares one delete
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its endsAt and notification extras with
        // those of the latest call.
        int notificationId = 1;
        // Setup notification delete pending intent
        PendingIntent notificationDeletePendingIntent = null;
        if(myNotification.isOngoing()) {
            Log.d("samplehub/chat", "issueNotification: ongoing value "+ myNotification.isOngoing()+ " " + myNotification.getEndsAt());
            notificationDeletePendingIntent = PendingIntent.getBroadcast(context,
                    notificationId,
                    deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Log.d("samplehub/chat", "issueNotification: ongoing value "+ myNotification.isOngoing());
        }
        // Subtext follows the same post community rule as issueNotification.
        String title = null;
        if(myNotification.getPost()!=null && myNotification.getPost().getCommunity() != null) {
            title = myNotification.getPost().getCommunity().getName();
        }
        Bitmap b = null;
        String url = myNotification.getPicture();
        if(url.length()>0) {
            b = AppUtils.getBitmapFromURL(url);
        }
        if(b==null) {
            context.getResources().getDrawable(R.drawable.ic_launcher_dr);
        }


        NotificationCompat.Builder b1 = getGlobalNotificationBuilder(context, channelType, channelId, pendingIntent);
            b1
                    .setLargeIcon(AppUtils.convertBitmapToCircular(myNotification.getOtherUser().getProfilePicId()!=null && myNotification.getOtherUser().getProfilePicId().length()>0 ? AppUtils.getBitmapFromURL(AppUtils.getThumbnailUri(myNotification.getOtherUser().getProfilePicId(),"100x100")): AppUtils.getBitmapFromURL(Constants.USER_DEFAULT_IMAGE)))
                    .setContentTitle(myNotification.getTitle())
                    .setSubText(title)
                    .setContentText(myNotification.getFullText())
                    .setGroup(groupId)
                    .setOngoing(myNotification.isOngoing())
                    .setDeleteIntent(notificationDeletePendingIntent)
                    .setGroupSummary(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(myNotification.getFullText()));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1000 with groupId as tag means a new event notification on the same route
        // group replaces the previous one.
        notificationManager.notify(groupId, 1000, b1.build());
    }

}
