/*
 * Robolectric tests of the alerts tab, the badges, push tokens, pushed notifications and their
 * action receivers, each with Ann signed in and Bob as a second Peer. State for one test lives in
 * the fields, which signIn, postPush and chatPush fill in before anything uses them. Notifications
 * arise from Bob's real calls through Peer.call or from the stub's notify hook. Pushes reach the
 * app by creating MyFirebaseMessagingService and calling onMessageReceived. Actions are driven by
 * parcelling each PendingIntent's saved intent and passing it to the receivers. Results are read
 * from NotificationManager's active notifications, from the server through Peer.call, and from the
 * stub's session hook.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ListView;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.calladex.messenger2.net.WebRequest;
import org.calladex.messenger2.receivers.NotificationDeleteReceiver;
import org.calladex.messenger2.receivers.NotificationReceiver;
import org.calladex.messenger2.repository.NotificationRepository;
import org.calladex.messenger2.services.MyFirebaseMessagingService;
import org.calladex.messenger2.ui.notifications.NotificationsFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Notifications: the Alerts tab, the heartbeat's badges, the push service and its receivers. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * CHANNEL is the channel id that pushed notifications must use; PHOTO is passed as
     * mediaObjectId when a post should carry a picture.
     */
    private static final String CHANNEL = "paper_town_notifications_default", PHOTO = "609e04bf53bd24024ec0a351";
    /**
     * Set only by signIn; every test reaches signIn, directly or through postPush or chatPush,
     * before using it.
     */
    private MainActivity a;
    private Peer ann, bob;
    /**
     * postId is set by signIn; dialogId only by the tests that open a chat with Bob.
     */
    private String postId, dialogId;

    @Test
    public void alertsTabListsMyNotificationsAndOpensEachKindWhereTheCodeRoutesIt() throws Exception {
        signIn("kinds", null);
        bob.call("posts", "add_post_reaction", "postId", postId, "reactionType", "like");
        dialogId = bob.call("chat", "get_dialog_with_user", "userId", ann.id).getJSONObject("dialog").getString("_id");
        stub("notify", "programId", "65a10000000000000000e001", "title", "program");
        stub("notify", "chatDialogId", dialogId, "title", "chat");
        stub("notify", "communityId", "65a10000000000000000c001", "title", "town");
        stub("notify", "otherUserId", bob.id, "title", "profile");
        stub("notify", "targetUrl", "https://example.com/news", "otherUserId", bob.id, "title", "news");
        // There are six rows, the like plus five stubs, newest first: row 0 is news, rows 1 to 4
        // are profile, town, chat and program, and row 5 is the like.
        RecyclerView list = openAlerts(6);
        assertTrue(Ui.texts(row(list, 5)).contains("Bob liked your post"));
        NavController nav = ((NavHostFragment) a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)).getNavController();
        int[] screens = {R.id.navigation_profile, R.id.navigation_town_landing, R.id.navigation_chat_dialog, R.id.navigation_program_full_new, R.id.navigation_post};
        String[] args = {"user", "community", "dialogId", "program", "postId"};
        // Row i is checked against screens[i - 1] and args[i - 1]. Row 0 is left for last because
        // it opens an outside activity rather than a destination.
        for (int i = 1; i < 6; i++) {
            // the screens opened are other areas' (and their tests'): back before they are built
            row(list, i).performClick();
            assertEquals(screens[i - 1], nav.getCurrentDestination().getId());
            assertNotNull(nav.getCurrentBackStackEntry().getArguments().get(args[i - 1]));
            // Popping returns to the alerts list, so the next row's click starts from the same
            // screen.
            nav.popBackStack();
        }
        row(list, 0).performClick();
        // The targetUrl row starts an activity whose data is that URL instead of navigating inside
        // the app.
        assertEquals("https://example.com/news", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void alertsPageByTenAsTheListEndComesIntoViewAndRefreshStartsAgain() throws Exception {
        signIn("pages", null);
        // Eleven notifications, one more than the first page of ten that openAlerts waits for.
        for (int i = 0; i < 11; i++) stub("notify", "otherUserId", bob.id, "title", "n" + i);
        RecyclerView list = openAlerts(10);
        // Laying out row 9, the last one loaded, brings the end of the list into view, which must
        // load page 2 with the eleventh row.
        row(list, 9);
        Ui.waitUntil("page 2", () -> list.getAdapter().getItemCount() == 11, 10000);
        stub("notify", "otherUserId", bob.id, "title", "newest");
        // what the pull-down widget calls when a pull ends (its spinner animation does not run here)
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(Ui.view(a, R.id.notificationsSwipeRefreshLayout), "mListener").onRefresh();
        // The refresh must start from page 1 again: exactly ten rows, with the newest stub first.
        Ui.waitUntil("page 1 again", () -> list.getAdapter().getItemCount() == 10 && Ui.texts(row(list, 0)).contains("newest"), 10000);
    }

    @Test
    public void markReadFromTheOptionsSheetAndAllReadOnLeaving() throws Exception {
        signIn("read", null);
        bob.call("posts", "add_post_reaction", "postId", postId, "reactionType", "like");
        bob.call("posts", "add_post_reply", "postId", postId, "messageText", "Nice");
        RecyclerView list = openAlerts(2);
        // Row 0's options button opens a sheet as a child fragment of the current screen, and its
        // optionsList is read from the first child.
        row(list, 0).findViewById(R.id.btnOptions).performClick();
        Ui.idle();
        ListView options = Ui.screen(a).getChildFragmentManager().getFragments().get(0).requireView().findViewById(R.id.optionsList);
        assertEquals("Mark as Read", options.getItemAtPosition(0));
        // Position 0 is the Mark as Read entry asserted above, which must take the unread count
        // from 2 to 1.
        options.performItemClick(null, 0, 0);
        Ui.waitUntil("one read", () -> unread() == 1, 10000);
        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home_new);
        Ui.waitUntil("all read", () -> unread() == 0, 10000);
    }

    @Test
    public void heartbeatEveryFiveSecondsSetsTheUnreadBadges() throws Exception {
        signIn("badges", null);
        bob.call("posts", "add_post_reaction", "postId", postId, "reactionType", "like");
        dialogId = bob.call("chat", "get_dialog_with_user", "userId", ann.id).getJSONObject("dialog").getString("_id");
        bob.call("chat", "send_text_message", "dialogId", dialogId, "messageText", "Hi Ann", "messageType", "text");
        BottomNavigationView nav = a.findViewById(R.id.nav_view);
        // No alerts badge exists before any main-looper time has passed.
        assertNull(nav.getBadge(R.id.navigation_notification));
        // Six seconds of main-looper time must be enough for the badges to be set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Ui.waitUntil("badges", () -> nav.getBadge(R.id.navigation_notification) != null && nav.getBadge(R.id.navigation_chats) != null, 10000);
        // Each badge shows 1: Bob's like on the alerts tab and his one unread message on chats.
        assertEquals(1, nav.getBadge(R.id.navigation_notification).getNumber());
        assertEquals(1, nav.getBadge(R.id.navigation_chats).getNumber());
    }

    @Test
    public void signingInSavesThePushTokenOverTheSocketAndANewTokenOverHttp() throws Exception {
        // the token that the push service (Play services, absent here) has stored for the app
        Context fcm = FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()).getApplicationContext();
        // Firebase's internal Store is built by reflection, given token-1 along with an empty
        // string, the sender id resource and the app's versionCode as text, then installed as
        // FirebaseMessaging's static store.
        Object tokens = ReflectionHelpers.callConstructor(Class.forName("com.google.firebase.messaging.Store"), from(Context.class, fcm));
        ReflectionHelpers.callInstanceMethod(tokens, "saveToken", from(String.class, ""), from(String.class, fcm.getString(R.string.gcm_defaultSenderId)),
                from(String.class, "token-1"), from(String.class, "" + fcm.getPackageManager().getPackageInfo(fcm.getPackageName(), 0).versionCode));
        ReflectionHelpers.setStaticField(FirebaseMessaging.class, "store", tokens);
        signIn("token", null);
        // device() reads the stub's stored session, so token-1 must have reached the server after
        // sign-in.
        Ui.waitUntil("socket token", () -> "token-1".equals(device().optString("deviceToken")), 10000);
        assertEquals("FHAndroidApp/5.14.17", device().getString("appVersion"));
        // Calling onNewToken on a freshly created service must replace the stored token with
        // token-2.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");
        Ui.waitUntil("http token", () -> "token-2".equals(device().optString("deviceToken")), 10000);
    }

    @Test
    public void postPushShowsItsNotificationWithPictureTapTargetAndActions() throws Exception {
        Notification n = postPush(false);
        assertEquals(CHANNEL, n.getChannelId());
        assertEquals("Bob liked your post", n.extras.getString(Notification.EXTRA_TITLE));
        // A picture in the extras follows from the post carrying the PHOTO media object.
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
        Intent tap = last(n.contentIntent);
        // deepLinkIds holds the destination path; index 1 must be the post screen, and the post's
        // id travels in the deep-link extras.
        assertEquals(R.id.navigation_post, tap.getIntArrayExtra("android-support-nav:controller:deepLinkIds")[1]);
        assertEquals(postId, tap.getBundleExtra("android-support-nav:controller:deepLinkExtras").getString("postId"));
        assertEquals("Like", n.actions[0].title);
        assertEquals("key_text_comment", n.actions[1].getRemoteInputs()[0].getResultKey());
        // The repository keeps exactly one row tying a notification to this post.
        assertEquals(1, new NotificationRepository(a.getApplication()).getNotificationIdByPostId(postId).size());
    }

    @Test
    public void likeAndCommentFromAPostNotification() throws Exception {
        Notification n = postPush(false);
        // Action 0 goes straight to a new receiver with the parcelled intent, as the system would
        // deliver it.
        new NotificationReceiver().onReceive(a.getApplication(), systemIntent(n.actions[0], null));
        Ui.waitUntil("liked", () -> "Post Liked".equals(ShadowToast.getTextOfLatestToast()), 10000);
        NotificationRepository rows = new NotificationRepository(a.getApplication());
        Ui.waitUntil("row deleted", () -> rows.getNotificationIdByPostId(postId).isEmpty(), 10000);
        // A like count of 2 is Bob's like from postPush plus the one just sent by Ann's action.
        assertEquals(2, ann.call("posts", "get_post_by_id", "postId", postId).getJSONObject("post").getJSONObject("reactionCounts").getInt("like"));
        // Action 1 carries "Thanks!" in its RemoteInput results, under the key checked in
        // postPushShowsItsNotificationWithPictureTapTargetAndActions.
        new NotificationReceiver().onReceive(a.getApplication(), systemIntent(n.actions[1], "Thanks!"));
        Ui.waitUntil("commented", () -> "Comment Added".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("Thanks!", ann.call("posts", "get_post_replies", "postId", postId).getJSONArray("messages").getJSONObject(0).getString("messageText"));
        // Both actions together must leave no active notification.
        Ui.waitUntil("cleared", () -> manager().getActiveNotifications().length == 0, 10000);
    }

    @Test
    public void townAndProfilePushesWithoutAPostShowTheirNotifications() throws Exception {
        signIn("nopost", null);
        // Each row ends with the title, which is used below to pick the matching notification.
        Object[][] pushes = {{"otherUserId", bob.id, "communityId", "65a10000000000000000c001", "title", "Runners meet today"},
                {"otherUserId", bob.id, "title", "Bob followed you"}};
        int[] screens = {R.id.navigation_town_landing, R.id.navigation_profile};
        for (int i = 0; i < 2; i++) {
            Object title = pushes[i][pushes[i].length - 1];
            // The push carries the id of the notification the stub just created.
            push("notificationId", stub("notify", pushes[i]).getJSONObject("notification").getString("_id"));
            // shown copies i + 1 into an effectively final local so the lambda can use it.
            int shown = i + 1;
            Ui.waitUntil("notification " + title, () -> manager().getActiveNotifications().length == shown, 10000);
            Notification n = null;
            // The notification is found by title rather than by position, since the order of
            // active notifications is not relied on.
            for (StatusBarNotification s : manager().getActiveNotifications()) {
                if (title.equals(s.getNotification().extras.getString(Notification.EXTRA_TITLE))) n = s.getNotification();
            }
            int[] path = last(n.contentIntent).getIntArrayExtra("android-support-nav:controller:deepLinkIds");
            assertEquals(screens[i], path[path.length - 1]);
            // Without a post, the first action's intent must still carry postId, as an empty
            // string.
            assertEquals("", systemIntent(n.actions[0].actionIntent).getStringExtra("postId"));
        }
    }

    @Test
    public void chatPushShowsItsNotificationWithReply() throws Exception {
        StatusBarNotification s = chatPush();
        Notification n = s.getNotification();
        // The pushed chat notification is posted with the tag chat_message.
        assertEquals("chat_message", s.getTag());
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you coming?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = last(n.contentIntent);
        assertEquals(R.id.navigation_chat_dialog, tap.getIntArrayExtra("android-support-nav:controller:deepLinkIds")[1]);
        assertEquals(dialogId, tap.getBundleExtra("android-support-nav:controller:deepLinkExtras").getString("dialogId"));
        // The reply action's RemoteInput key is key_text_reply, unlike key_text_comment on post
        // notifications.
        assertEquals("key_text_reply", n.actions[0].getRemoteInputs()[0].getResultKey());
    }

    @Test
    public void replyToAChatFromItsNotification() throws Exception {
        Notification n = chatPush().getNotification();
        new NotificationReceiver().onReceive(a.getApplication(), systemIntent(n.actions[0], "On my way"));
        Ui.waitUntil("sent", () -> "Message Sent".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The reply is read back as Bob's newest dialog message and must come from Ann.
        JSONObject m = bob.call("chat", "get_dialog_messages", "dialogId", dialogId).getJSONArray("messages").getJSONObject(0);
        assertEquals("On my way", m.getString("messageText"));
        assertEquals(ann.id, m.getString("fromUserId"));
        // only the notification replied to is cleared; the open app's own message notification stays
        Thread.sleep(1500);
        assertEquals(1, manager().getActiveNotifications().length);
        // The survivor is the live message notification, which is not on CHANNEL.
        assertNotEquals(CHANNEL, manager().getActiveNotifications()[0].getNotification().getChannelId());
    }

    @Test
    public void dismissingAnOngoingNotificationReachesTheDeleteReceiver() throws Exception {
        Notification n = postPush(true);
        // FLAG_ONGOING_EVENT comes from the isOngoing field of the stubbed notification.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        new NotificationDeleteReceiver().onReceive(a.getApplication(), systemIntent(n.deleteIntent));
        // The receiver must log an end date starting with 2099-, which comes from the endsAt given
        // in postPush.
        assertTrue(ShadowLog.getLogsForTag("calladex/fhchat").stream().anyMatch(l -> l.msg.startsWith("onReceive: end date 2099-")));
    }

    // ---------------------------------------------------------------- helpers

    /** Ann signed up through the app with a post of hers (a photo post when media is given), and Bob, a second user. */
    private void signIn(String name, String media) throws Exception {
        a = Ui.signedIn(name + "@example.com", "Ann");
        ann = Peer.of(a);
        // Bob's address is derived from name, so each test gets its own pair of users.
        bob = new Peer(name + "-bob@example.com", "Bob");
        // mediaObjectId is an empty string when no media is given, so the post has no picture.
        postId = ann.call("posts", "create_post", "postText", "Hello", "tagIds", new JSONArray().put("65a100000000000000000a03"),
                "mediaObjectId", media == null ? "" : media).getJSONObject("post").getString("_id");
    }

    /** Bob likes Ann's photo post (or the server sends an ongoing one about it), and the push for it arrives. */
    private Notification postPush(boolean ongoing) throws Exception {
        // Non-ongoing calls add System.nanoTime() to the name so each call signs up new users; the
        // ongoing case uses the fixed name ongoing.
        signIn(ongoing ? "ongoing" : "push" + System.nanoTime(), PHOTO);
        // isOngoing and endsAt mark the stubbed notification as ongoing, with the end date that
        // the delete test's log check expects.
        if (ongoing) stub("notify", "postId", postId, "otherUserId", bob.id, "title", "Live now", "isOngoing", true, "endsAt", "2099-01-01T10:00:00.000Z");
        else bob.call("posts", "add_post_reaction", "postId", postId, "reactionType", "like");
        // Page 1 with limit 1 returns Ann's newest notification, the one just created.
        String id = ann.call("notifications", "get_user_notifications", "page", 1, "limit", 1).getJSONArray("notifications").getJSONObject(0).getString("_id");
        push("notificationId", id);
        Ui.waitUntil("notification", () -> manager().getActiveNotifications().length == 1, 10000);
        return manager().getActiveNotifications()[0].getNotification();
    }

    /** Bob writes to Ann (the open app shows it on its own channel), then the push for that message arrives. */
    private StatusBarNotification chatPush() throws Exception {
        signIn("chat" + System.nanoTime(), null);
        dialogId = bob.call("chat", "get_dialog_with_user", "userId", ann.id).getJSONObject("dialog").getString("_id");
        String id = bob.call("chat", "send_text_message", "dialogId", dialogId, "messageText", "Are you coming?", "messageType", "text")
                .getJSONObject("message").getString("_id");
        // The open app's live message notification must appear first, so the push below makes two.
        Ui.waitUntil("live message", () -> manager().getActiveNotifications().length == 1, 10000);
        push("chatMessageId", id, "dialogId", dialogId);
        Ui.waitUntil("pushed", () -> manager().getActiveNotifications().length == 2, 10000);
        // Of the two, the one on CHANNEL is the push.
        for (StatusBarNotification s : manager().getActiveNotifications()) if (CHANNEL.equals(s.getNotification().getChannelId())) return s;
        throw new AssertionError("no pushed chat notification");
    }

    /** The push as the push service hands it to the app's service. */
    private void push(String... data) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("to");
        // Arguments are key, value pairs; an odd count would throw ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < data.length; i += 2) m.addData(data[i], data[i + 1]);
        // Each push creates a new service instance and passes the message to onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(m.build());
    }

    private NotificationManager manager() {
        return (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private RecyclerView openAlerts(int rows) throws Exception {
        ((BottomNavigationView) a.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notification);
        Ui.waitFor(a, NotificationsFragment.class);
        RecyclerView list = Ui.view(a, R.id.recyclerView);
        // The count must be exact, so ten means a full first page was loaded.
        Ui.waitUntil(rows + " rows", () -> list.getAdapter().getItemCount() == rows, 10000);
        return list;
    }

    /** Row i of the list, laid out on a tall screen. */
    private static View row(RecyclerView list, int i) {
        // A 1000 x 20000 exact size lays out many rows at once; findViewByPosition returns null
        // for any position not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list.getLayoutManager().findViewByPosition(i);
    }

    /** The intent a notification's PendingIntent delivers, through a parcel as the system passes it, with typed text if given. */
    private static Intent systemIntent(Notification.Action action, String typed) {
        Intent intent = systemIntent(action.actionIntent);
        if (typed != null) {
            Bundle results = new Bundle();
            // The typed text goes in under the first RemoteInput's result key, the place a
            // receiver looks for it.
            results.putCharSequence(action.getRemoteInputs()[0].getResultKey(), typed);
            RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, results);
        }
        return intent;
    }

    private static Intent systemIntent(PendingIntent pending) {
        Parcel p = Parcel.obtain();
        // Writing the saved intent into a parcel and reading it back gives a copy, as the system
        // delivers, rather than the stored instance.
        shadowOf(pending).getSavedIntent().writeToParcel(p, 0);
        // The read must start from position 0, where the write began.
        p.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return intent;
    }

    private static Intent last(PendingIntent pending) {
        // A PendingIntent can hold several intents; the tests read the deep link from the last.
        Intent[] intents = shadowOf(pending).getSavedIntents();
        return intents[intents.length - 1];
    }

    private int unread() {
        try {
            // Failures become an AssertionError so this can be called from the waitUntil lambdas.
            return ann.call("notifications", "get_unread_count").getInt("unreadCount");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONObject device() {
        try {
            // A session with no device yields an empty object, so optString returns an empty
            // string until a token is stored.
            return stub("session").optJSONObject("device") == null ? new JSONObject() : stub("session").getJSONObject("device");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The stub's test hooks, for Ann: her session's stored device, or a notification as the server's admins and jobs send. */
    private JSONObject stub(String hook, Object... kv) throws Exception {
        // Every hook call carries Ann's sessionHash, followed by the key, value pairs given, for
        // example notify with otherUserId and title.
        JSONObject p = new JSONObject().put("sessionHash", ann.sessionHash);
        for (int i = 0; i < kv.length; i += 2) p.put((String) kv[i], kv[i + 1]);
        return new JSONObject(WebRequest.post(System.getProperty("calladex.api.base") + "/_stub/" + hook, p.toString()));
    }
}
