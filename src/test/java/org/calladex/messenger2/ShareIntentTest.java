/*
 * Tests for sending shared content to a chosen chat, whether it comes from another app or from a
 * post in the feed. shareScreen builds MainActivity with the ACTION_SEND intent, takes the intent
 * that activity starts next, and builds a second MainActivity from it that shows the share screen
 * and its chat list. sendTo taps a chat, accepts the confirmation and builds the activity the app
 * starts next to show that chat. Each test has a peer send the signed-in user a message first, so
 * the chat is listed. Afterwards it reads the peer's messages from the server to see what arrived.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.calladex.messenger2.newUI.home.HomeNewFragment;
import org.calladex.messenger2.ui.ShareIntentFragment;
import org.calladex.messenger2.ui.chats.ChatDialogFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Started activities queue up in Robolectric's application shadow. The helpers pop them one by
 * one, so their order of calls matters.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentTest {

    /**
     * Another app's share reaches MainActivity, which hands it on (a pending intent) to its share
     * screen; the activity that intent starts, once the chats to choose from have come.
     */
    static MainActivity shareScreen(Intent send) throws Exception {
        // The first activity is never used again; only the intent it starts next counts.
        Robolectric.buildActivity(MainActivity.class, send).setup();
        // getNextStartedActivity removes the intent from the queue, so later calls see only newer
        // starts.
        Intent handedOn = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, handedOn).setup().get();
        Ui.waitFor(activity, ShareIntentFragment.class);
        RecyclerView list = Ui.view(activity, R.id.intent_recycler_view);
        // The list must lay out at least two child views before a chat row is looked up.
        Ui.waitUntil("chats", () -> list.getChildCount() > 1, 10000);
        return activity;
    }

    /** Chooses the chat and confirms; the chat screen that the app then opens, once its messages have come. */
    static RecyclerView sendTo(MainActivity activity, String chat) throws Exception {
        View row = ChatsTest.row(Ui.view(activity, R.id.intent_recycler_view), chat);
        // The click target is the row's dialog_container, not the row itself.
        row.findViewById(R.id.dialog_container).performClick();
        Ui.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must name the chat exactly, after the fixed question text.
        assertEquals("Do you want to send this message to " + chat, shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending ends with the app starting an activity. peekNextStartedActivity checks for it
        // without taking it from the queue, so the next line can still pop it.
        Ui.waitUntil("sent", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        MainActivity chatScreen = Robolectric.buildActivity(MainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Ui.waitFor(chatScreen, ChatDialogFragment.class);
        RecyclerView messages = Ui.view(chatScreen, R.id.messagesList);
        // The chat screen counts as ready once its message list shows at least one child.
        Ui.waitUntil("messages", () -> messages.getChildCount() > 0, 10000);
        return messages;
    }

    @Test
    public void textSharedFromAnotherAppIsSentToTheChosenChat() throws Exception {
        MainActivity app = Ui.signedIn("share-text-cara@example.com", "Cara");
        Peer bob = new Peer("share-text-bob@example.com", "Bob");
        // The peer opens the dialog by sending first. The returned dialog id is used later to read
        // the stored messages.
        String dialogId = bob.send(ChatsTest.myId(app), "Any good reads?");
        MainActivity share = shareScreen(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "This one"));
        // For a share coming from another app, the create-post button in the header is shown.
        assertEquals(View.VISIBLE, Ui.view(share, R.id.share_header_create_post_btn).getVisibility());
        RecyclerView messages = sendTo(share, "Bob");
        Ui.waitUntil("shown", () -> Ui.texts(messages).contains("This one"), 10000);
        // Index 0 has to be the shared text here, although the peer's greeting was sent earlier,
        // so the list is read newest first.
        assertEquals("This one", bob.messages(dialogId).getJSONObject(0).getString("messageText"));
    }

    @Test
    public void fileSharedFromAnotherAppIsUploadedAndSentToTheChosenChat() throws Exception {
        MainActivity app = Ui.signedIn("share-file-cara@example.com", "Cara");
        Peer bob = new Peer("share-file-bob@example.com", "Bob");
        String dialogId = bob.send(ChatsTest.myId(app), "Send the photo");
        Uri photo = Uri.fromFile(ChatsTest.png("shared.png"));
        MainActivity share = shareScreen(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo));
        sendTo(share, "Bob");
        JSONObject sent = bob.messages(dialogId).getJSONObject(0);
        // The stored message carries a mediaObject typed "photo" that keeps the original file
        // name.
        assertEquals("photo", sent.getJSONObject("mediaObject").getString("mediaType"));
        assertEquals("shared.png", sent.getJSONObject("mediaObject").getString("originalFileName"));
    }

    @Test
    public void aPostSharedToChatsFromTheFeedGoesToTheChosenChatWithoutTheCreatePostHeader() throws Exception {
        MainActivity app = Ui.signedIn("share-feed-cara@example.com", "Cara");
        Peer bob = new Peer("share-feed-bob@example.com", "Bob");
        String dialogId = bob.send(ChatsTest.myId(app), "Did you see my post?");
        JSONArray tags = new JSONArray();
        // Nine fixed tag ids, the same prefix followed by the digits 1 to 9, all attached to the
        // peer's post.
        for (int i = 1; i <= 9; i++) tags.put("65a100000000000000000a0" + i);
        bob.call("posts", "create_post", new JSONObject().put("postText", "Trail run on Sunday").put("tagIds", tags));
        app.navView.setSelectedItemId(R.id.navigation_chats); // and back home, for a feed with Bob's post
        app.navView.setSelectedItemId(R.id.navigation_home_new);
        Ui.waitFor(app, HomeNewFragment.class);
        View feed = Ui.screen(app).getView();
        Ui.waitUntil("post", () -> Ui.texts(feed).contains("Trail run on Sunday"), 10000);
        // Takes the first share icon found in the feed's view tree.
        feed.findViewById(R.id.feed_share_img).performClick();
        // The share sheet is a dialog. The test waits until the latest dialog contains the
        // direct-message option.
        Ui.waitUntil("share sheet", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.send_direct_msgs_txt) != null, 10000);
        ShadowDialog.getLatestDialog().findViewById(R.id.send_direct_msgs_txt).performClick();
        // Unlike a share from another app, this one stays in the same activity.
        Ui.waitFor(app, ShareIntentFragment.class);
        RecyclerView list = Ui.view(app, R.id.intent_recycler_view);
        Ui.waitUntil("chats", () -> list.getChildCount() > 1, 10000);
        // Opened from the feed, the share screen hides the create-post button in the header.
        assertEquals(View.GONE, Ui.view(app, R.id.share_header_create_post_btn).getVisibility());
        sendTo(app, "Bob");
        // The message starts with the post text and a line break. What follows the break is not
        // checked.
        assertTrue(bob.messages(dialogId).getJSONObject(0).getString("messageText").startsWith("Trail run on Sunday\n"));
    }
}
