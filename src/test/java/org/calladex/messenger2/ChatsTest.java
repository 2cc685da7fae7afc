/*
 * Robolectric tests of chatting with the server. They cover a signed-in user's Chats tab with its
 * empty state, search and paging; an opened chat with its older pages and read marking; sending
 * text, links and attachments; live messages, notifications, presence and message options; media
 * viewers; and chats reached from a profile or a town. A second user is driven through Peer, which
 * sends messages and makes server calls whose results the tests read back. Static helpers wrap the
 * shared steps (reaching the tab, finding a row by its texts, opening a chat, typing, attaching),
 * and most of them wait up to 10 s for the main looper's work before returning.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.stfalcon.chatkit.messages.MessageInput;

import org.calladex.messenger2.ui.account.ProfileFragment;
import org.calladex.messenger2.ui.chats.ChatDialogFragment;
import org.calladex.messenger2.ui.chats.ChatsFragment;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    /**
     * The signed-in user's server id, which a peer needs in order to send that user a message.
     */
    static String myId(Activity activity) {
        return ((MyApplication) activity.getApplication()).getUser_2().getId();
    }

    /**
     * Writes content as ISO-8859-1, so each char below 256, including NUL, becomes exactly one
     * byte.
     */
    static File file(String name, String content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), content.getBytes("ISO-8859-1"));
        return f;
    }

    /** The Chats tab, once its first page has come. */
    static RecyclerView chats(MainActivity activity) throws Exception {
        activity.navView.setSelectedItemId(R.id.navigation_chats);
        Ui.waitFor(activity, ChatsFragment.class);
        RecyclerView list = Ui.view(activity, R.id.dialogsList);
        // Both conditions are needed: the adapter can hold chats before the RecyclerView has laid
        // out any row, and row() searches only laid-out children.
        Ui.waitUntil("chats", () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0, 10000);
        return list;
    }

    /** The shown row of a list whose texts include text. */
    static View row(RecyclerView list, String text) {
        // Idles first so that rows bound by pending main-thread work are included. Only laid-out
        // children are searched, so a row scrolled out of view is not found.
        Ui.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Ui.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        // The message lists every text in the list, to show what was there instead.
        throw new AssertionError("no row " + text + " in " + Ui.texts(list));
    }

    /** Opens the chat named name from the Chats tab; its messages list once the first page has come. */
    static RecyclerView openChat(MainActivity activity, String name) throws Exception {
        // Goes through chats(), so the tab's first page is waited for before the row is clicked.
        row(chats(activity), name).performClick();
        Ui.waitFor(activity, ChatDialogFragment.class);
        RecyclerView list = Ui.view(activity, R.id.messagesList);
        // Returns as soon as one message row is laid out, not when the whole page is.
        Ui.waitUntil("messages", () -> list.getChildCount() > 0, 10000);
        return list;
    }

    /** The bubble of the message whose texts include text. */
    static View bubble(RecyclerView messages, String text) {
        // Child 1 of a message row is taken as its bubble, so this depends on the child order of
        // the row layout.
        return ((ViewGroup) row(messages, text)).getChildAt(1);
    }

    static void type(MainActivity activity, String text) {
        // MessageInput's children are addressed by index: 1 is used as the text field and 2 as the
        // send button, and attach() uses 0 as the attach button.
        MessageInput input = Ui.view(activity, R.id.chat_dialog_message_input);
        ((EditText) input.getChildAt(1)).setText(text);
        input.getChildAt(2).performClick();
        // Idles so that the send's main-thread work has run before the caller checks.
        Ui.idle();
    }

    static File png(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // An 8x8 RGB image; a new BufferedImage starts zeroed, so it is black.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /**
     * Like the check Ui.waitUntil takes, but allowed to throw, for checks that call the server
     * through a peer.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Ui.waitUntil for checks that ask the stub. */
    static void until(String what, Check check) throws InterruptedException {
        // A thrown exception counts as not yet, so a failing server call is retried until the 10 s
        // timeout instead of ending the test.
        Ui.waitUntil(what, () -> {
            try {
                return check.ok();
            } catch (Exception e) {
                return false;
            }
        }, 10000);
    }

    /** The input's attach button, then the kind of file in its popup. */
    static void attach(MainActivity activity, int kind) {
        // Index 0 is the attach button. Its popup is the application's latest PopupWindow, in
        // which kind is the id of the button for a file kind.
        MessageInput input = Ui.view(activity, R.id.chat_dialog_message_input);
        input.getChildAt(0).performClick();
        Ui.idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(kind).performClick();
        Ui.idle();
    }

    /**
     * Waits until the latest toast equals text; an earlier match that a newer toast has replaced
     * does not count.
     */
    static String toast(String text) throws InterruptedException {
        Ui.waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        return text;
    }

    @Test
    public void chatsListShowsMyChatsWithTheOtherUsersLiveOnlineDot() throws Exception {
        MainActivity activity = Ui.signedIn("list-cara@example.com", "Cara");
        Peer bob = new Peer("list-bob@example.com", "Bob");
        // The peer's first message creates the chat that the list then shows, together with that
        // message's text.
        bob.send(myId(activity), "Hello Cara");
        RecyclerView list = chats(activity);
        View row = row(list, "Bob");
        assertTrue(Ui.texts(row).contains("Hello Cara"));
        // The online dot follows the peer's status live. The row is looked up again on each poll
        // because rows can be rebound.
        Ui.waitUntil("online dot", () -> row(list, "Bob").findViewById(R.id.online).getVisibility() == View.VISIBLE, 10000);
        // The peer sets itself offline, and the same open list hides the dot without being
        // reloaded.
        bob.call("users", "set_user_online_status", new JSONObject().put("status", "offline"));
        Ui.waitUntil("offline", () -> row(list, "Bob").findViewById(R.id.online).getVisibility() == View.GONE, 10000);
    }

    @Test
    public void aUserWithoutChatsIsShownTheWayToExplore() throws Exception {
        MainActivity activity = Ui.signedIn("empty-fay@example.com", "Fay");
        activity.navView.setSelectedItemId(R.id.navigation_chats);
        Ui.waitFor(activity, ChatsFragment.class);
        View empty = Ui.view(activity, R.id.chat_dialogs_no_data_container);
        // With no chats, the tab shows its empty container, which holds the explore prompt, and
        // hides the list.
        Ui.waitUntil("empty state", () -> empty.getVisibility() == View.VISIBLE, 10000);
        assertTrue(Ui.texts(empty).contains("Go to explore"));
        assertEquals(View.GONE, Ui.view(activity, R.id.dialogsList).getVisibility());
    }

    @Test
    public void searchShowsOnlyTheMatchingChats() throws Exception {
        MainActivity activity = Ui.signedIn("search-cara@example.com", "Cara");
        new Peer("search-bob@example.com", "Bob").send(myId(activity), "Hi from Bob");
        new Peer("search-dan@example.com", "Dan").send(myId(activity), "Hi from Dan");
        RecyclerView list = chats(activity);
        // Both chats must be in the list before searching, so that the drop to 1 can only come
        // from the filter.
        Ui.waitUntil("both", () -> list.getAdapter().getItemCount() == 2, 10000);
        Toolbar toolbar = Ui.view(activity, R.id.toolbar_chats);
        MenuItem search = toolbar.getMenu().findItem(R.id.chat_dialog_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Dan", false);
        Ui.waitUntil("search", () -> list.getAdapter().getItemCount() == 1, 10000);
        assertTrue(Ui.texts(list).contains("Dan"));
    }

    @Test
    public void scrollingTheChatsListLoadsTheNextPage() throws Exception {
        MainActivity activity = Ui.signedIn("paging-cara@example.com", "Cara");
        // Twelve peers each start a chat with the user.
        for (int i = 0; i < 12; i++) new Peer("paging-" + i + "@example.com", "Peer" + i).send(myId(activity), "Hi " + i);
        RecyclerView list = chats(activity);
        // A page holds 10 chats, so the first load stops at 10 of the 12.
        Ui.waitUntil("page 1", () -> list.getAdapter().getItemCount() == 10, 10000);
        // Scrolling far past the end brings the last row into view, which asks for the page
        // holding the other 2.
        list.scrollBy(0, 5000);
        Ui.waitUntil("page 2", () -> list.getAdapter().getItemCount() == 12, 10000);
    }

    @Test
    public void openingAChatShowsItsMessagesLoadsOlderOnesAndMarksItRead() throws Exception {
        MainActivity activity = Ui.signedIn("read-cara@example.com", "Cara");
        Peer bob = new Peer("read-bob@example.com", "Bob");
        for (int i = 1; i <= 12; i++) bob.send(myId(activity), "Message " + i);
        // The chat's row shows 12 as its unread count.
        assertTrue(Ui.texts(row(chats(activity), "Bob")).contains("12"));
        RecyclerView messages = openChat(activity, "Bob");
        assertTrue(Ui.texts(Ui.view(activity, R.id.toolbar_chat_dialog)).contains("Bob"));
        // Message 12 is visible, so the newest messages come first.
        assertTrue(Ui.texts(messages).contains("Message 12"));
        Ui.waitUntil("page 1", () -> messages.getAdapter().getItemCount() == 11, 10000); // 10 messages and today's header
        // Scrolling up toward older messages loads the remaining 2, which gives 13 items with the
        // header.
        messages.scrollBy(0, -5000);
        Ui.waitUntil("older page", () -> messages.getAdapter().getItemCount() == 13, 10000);
        Ui.view(activity, R.id.toolbar_back_btn).performClick();
        Ui.waitFor(activity, ChatsFragment.class);
        RecyclerView list = chats(activity);
        // Opening the chat marked it read, so back in the list the unread bubble is gone.
        Ui.waitUntil("read", () -> row(list, "Bob").findViewById(R.id.dialogUnreadBubble).getVisibility() == View.GONE, 10000);
    }

    @Test
    public void sendingALinkSendsItWithItsPreview() throws Exception {
        MainActivity activity = Ui.signedIn("link-cara@example.com", "Cara");
        Peer bob = new Peer("link-bob@example.com", "Bob");
        // send returns the id of the chat it posted to, which the test uses to read that chat's
        // messages from the server.
        String dialogId = bob.send(myId(activity), "Any tips?");
        RecyclerView messages = openChat(activity, "Bob");
        type(activity, "Try https://example.com/river-loop-route");
        Ui.waitUntil("sent", () -> Ui.texts(messages).contains("Try https://example.com/river-loop-route"), 10000);
        // The server's list is read at index 0 for the message just sent; a text holding a URL is
        // sent with a mediaObject of type link.
        JSONObject sent = bob.messages(dialogId).getJSONObject(0);
        assertEquals("link", sent.getJSONObject("mediaObject").getString("mediaType"));
        // The preview shows up as a text that starts with a title line.
        assertTrue(Ui.texts(messages).stream().anyMatch(t -> t.startsWith("river loop route\n")));
    }

    @Test
    public void attachingAPhotoUploadsAndSendsIt() throws Exception {
        MainActivity activity = Ui.signedIn("attach-cara@example.com", "Cara");
        Peer bob = new Peer("attach-bob@example.com", "Bob");
        String dialogId = bob.send(myId(activity), "Send me the map");
        RecyclerView messages = openChat(activity, "Bob");
        // Both storage permissions are granted so that the attach flow reaches the image picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        attach(activity, R.id.attach_popup_image_btn);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("map.png"))));
        // Polled because the uploading dialog appears only after the picker result has been
        // handled; it is found as the latest dialog that has a loading_text view.
        Ui.waitUntil("uploading dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.loading_text) != null, 10000);
        assertEquals("Uploading Media...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.loading_text)).getText().toString());
        // The message stored on the server has a mediaObject once the upload and the send are both
        // done, and by then the loading dialog is dismissed.
        until("photo sent", () -> bob.messages(dialogId).getJSONObject(0).has("mediaObject"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void attachingWithoutAPickerAppOrFromAnEmptyFileSaysSo() throws Exception {
        MainActivity activity = Ui.signedIn("attach-error-cara@example.com", "Cara");
        new Peer("attach-error-bob@example.com", "Bob").send(myId(activity), "Send me the notes");
        openChat(activity, "Bob");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With checkActivities on, starting an activity that no app handles fails, so the docs
        // picker cannot open and the app shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        attach(activity, R.id.attach_popup_docs_btn);
        assertEquals("No App found", ShadowToast.getTextOfLatestToast());
        // Turned off again so that the second attach starts the picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        attach(activity, R.id.attach_popup_docs_btn);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An empty file makes the upload fail with a toast.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("notes.txt", ""))));
        toast("Error uploading file");
    }

    @Test
    public void aLiveMessageShowsInTheOpenChatWithTheMessageSound() throws Exception {
        MainActivity activity = Ui.signedIn("live-cara@example.com", "Cara");
        Peer bob = new Peer("live-bob@example.com", "Bob");
        bob.send(myId(activity), "Are you there?");
        RecyclerView messages = openChat(activity, "Bob");
        // The fragment's private SoundPool is reached through reflection.
        Field field = ChatDialogFragment.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool sounds = (SoundPool) field.get(Ui.screen(activity));
        // Marks the message sound as loaded so that playing it is recorded.
        shadowOf(sounds).notifyResourceLoaded(R.raw.message_sound, true);
        bob.send(myId(activity), "Still there?");
        Ui.waitUntil("live message", () -> Ui.texts(messages).contains("Still there?"), 10000);
        // The live message arrived in the open chat and played the message sound.
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.message_sound));
        // A photo that arrives live opens in its viewer like a loaded one.
        bob.send(myId(activity), "a live photo", png("live.png"));
        Ui.waitUntil("live photo", () -> Ui.texts(messages).contains("a live photo"), 10000);
        // Tapping a photo bubble that arrived live opens a PopupWindow viewer.
        bubble(messages, "a live photo").performClick();
        Ui.idle();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void aMessageForAnotherChatNotifiesAndItsTapOpensThatChatOnceLoaded() throws Exception {
        MainActivity activity = Ui.signedIn("notify-cara@example.com", "Cara");
        new Peer("notify-bob@example.com", "Bob").send(myId(activity), "Are you there?");
        openChat(activity, "Bob");
        new Peer("notify-dan@example.com", "Dan").send(myId(activity), "Lunch?");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message for a chat other than the open one posts exactly one notification.
        Ui.waitUntil("notification", () -> shadowOf(manager).size() == 1, 10000);
        // The notification's content PendingIntent gives the intent that a tap would start.
        Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Started but not yet idle: the chat's get_dialog_by_id has not been answered on the main thread.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).create().start().postCreate(null).resume();
        MainActivity opened = controller.get();
        // Sending before the tapped chat has loaded is refused with a toast.
        type(opened, "Yes!");
        assertEquals("Please wait for some time and try again!", ShadowToast.getTextOfLatestToast());
        // Making the activity visible lets the pending work run, and the other peer's chat loads
        // with its message.
        controller.visible();
        RecyclerView messages = Ui.view(opened, R.id.messagesList);
        Ui.waitUntil("Dan's chat", () -> Ui.texts(messages).contains("Lunch?"), 10000);
        assertTrue(Ui.texts(Ui.view(opened, R.id.toolbar_chat_dialog)).contains("Dan"));
    }

    @Test
    public void goingToTheBackgroundShowsOfflineAndComingBackOnline() throws Exception {
        MainActivity activity = Ui.signedIn("presence-cara@example.com", "Cara");
        Peer bob = new Peer("presence-bob@example.com", "Bob");
        // The peer reads the user's presence from the server; a signed-in user shows as online.
        assertEquals("online", bob.status(myId(activity)));
        // Pausing the activity should set the user offline on the server.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        // The host keeps its heartbeat service (a device stops it), so the main looper stays still here.
        for (int i = 0; i < 100 && !"offline".equals(bob.status(myId(activity))); i++) Thread.sleep(50);
        // The loop above allowed up to 100 polls 50 ms apart, about 5 s.
        assertEquals("offline", bob.status(myId(activity)));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // Advances the main looper by 6 s so that timed work posted on resume can run before
        // polling for online.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        until("online", () -> "online".equals(bob.status(myId(activity))));
    }

    @Test
    public void ownMessagesCanBeCopiedAndDeletedAndOthersReported() throws Exception {
        MainActivity activity = Ui.signedIn("options-cara@example.com", "Cara");
        Peer bob = new Peer("options-bob@example.com", "Bob");
        String dialogId = bob.send(myId(activity), "Cheap watches here");
        RecyclerView messages = openChat(activity, "Bob");
        type(activity, "My note");
        Ui.waitUntil("sent", () -> Ui.texts(messages).contains("My note"), 10000);

        ArrayAdapter<String> sheet = options(messages, "My note");
        // The options sheet for the user's own message has no Report spam option.
        assertEquals(-1, sheet.getPosition("Report spam"));
        pick(sheet, "Copy text");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy text puts the message on the clipboard and shows a toast.
        assertEquals("My note", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        pick(options(messages, "My note"), "Delete");
        // Delete asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitUntil("deleted", () -> !Ui.texts(messages).contains("My note"), 10000);
        // After the delete, the server's chat holds only the peer's message, so 1.
        assertEquals(1, bob.messages(dialogId).length());

        sheet = options(messages, "Cheap watches here");
        // The sheet for the peer's message has no Delete option.
        assertEquals(-1, sheet.getPosition("Delete"));
        pick(sheet, "Report spam");
        // Report spam also asks for confirmation before reporting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Message Reported");
    }

    /** Long-presses a message; the options sheet's list. */
    @SuppressWarnings("unchecked")
    static ArrayAdapter<String> options(RecyclerView messages, String text) {
        // A long press opens a dialog whose optionsList adapter holds the option labels; the
        // unchecked cast relies on those items being Strings.
        bubble(messages, text).performLongClick();
        Ui.idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.optionsList);
        return (ArrayAdapter<String>) list.getAdapter();
    }

    /** Taps an option of the open sheet. */
    static void pick(ArrayAdapter<String> sheet, String option) {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.optionsList);
        int i = sheet.getPosition(option);
        // One index serves as both child and position, which assumes every option is laid out so
        // that child i shows option i.
        list.performItemClick(list.getChildAt(i), i, i);
        Ui.idle();
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void chatMediaOpenInTheirViewers() throws Exception {
        MainActivity activity = Ui.signedIn("media-cara@example.com", "Cara");
        Peer bob = new Peer("media-bob@example.com", "Bob");
        // Four attachments of different kinds, each sent with a caption that bubble() finds it by.
        bob.send(myId(activity), "the plan", file("plan.pdf", "%PDF-1.4 plan"));
        bob.send(myId(activity), "the song", file("song.mp3", "ID3 song"));
        bob.send(myId(activity), "the clip", file("clip.mp4", "\0\0\0\u0018ftypisom clip"));
        bob.send(myId(activity), "the photo", png("photo.png"));
        RecyclerView messages = openChat(activity, "Bob");
        // Write permission is granted so that tapping the document starts a download.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        bubble(messages, "the photo").performClick();
        Ui.idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A photo opens in a showing PopupWindow with an image preview, and its close button hides
        // it.
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.item_image_preview_view));
        popup.getContentView().findViewById(R.id.item_image_preview_close_btn).performClick();
        assertFalse(popup.isShowing());

        bubble(messages, "the song").performClick();
        Ui.idle();
        Dialog player = ShadowDialog.getLatestDialog();
        // Audio opens a dialog with the voice player, and its close button dismisses it.
        assertNotNull(player.findViewById(R.id.chat_voice_player));
        player.findViewById(R.id.chat_voice_close_btn).performClick();
        assertFalse(player.isShowing());

        bubble(messages, "the plan").performClick();
        assertEquals("Downloading started", ShadowToast.getTextOfLatestToast());
        // A document is handed to DownloadManager as exactly one request, with a toast.
        assertEquals(1, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        bubble(messages, "the clip").performClick(); // PostTest covers the player screen itself
        // A video navigates to the video player destination, with fromWhere set to chat among its
        // arguments.
        assertEquals(R.id.navigation_video_player, Ui.destination(activity));
        assertEquals("chat", activity.navController.getCurrentBackStackEntry().getArguments().getString("fromWhere"));
    }

    @Test
    public void messagingAUserFromTheirProfileOpensOurChat() throws Exception {
        MainActivity activity = Ui.signedIn("profile-cara@example.com", "Cara");
        Peer bob = new Peer("profile-bob@example.com", "Bob");
        bob.call("posts", "create_post", new JSONObject().put("postText", "First run").put("tagIds", new JSONArray().put("65a100000000000000000a03")));
        bob.send(myId(activity), "Look at my profile");
        openChat(activity, "Bob");
        // Tapping the chat's toolbar header opens the other user's profile.
        Ui.click(activity, R.id.toolbar_header_chat_dialog);
        Ui.waitFor(activity, ProfileFragment.class);
        View message = Ui.view(activity, R.id.profile_message_btn);
        // The message button is polled until enabled, which happens once the profile has loaded.
        Ui.waitUntil("profile", () -> message.isEnabled(), 10000);
        Ui.click(activity, R.id.profile_message_btn);
        Ui.waitFor(activity, ChatDialogFragment.class);
        RecyclerView messages = Ui.view(activity, R.id.messagesList);
        // Messaging from the profile opens the existing chat, which shows the earlier message.
        Ui.waitUntil("chat", () -> Ui.texts(messages).contains("Look at my profile"), 10000);
    }

    @Test
    public void aTownChatOffersItsResourcesLinkAndItsHeaderOpensTheTown() throws Exception {
        MainActivity activity = Ui.signedIn("town-cara@example.com", "Cara");
        // The user joins a community through a direct server call, and its chat is then listed
        // under the community's name.
        Peer.of(activity).call("communities", "join_community", new JSONObject().put("communityId", "65a10000000000000000c005"));
        openChat(activity, "Campus Study Hall");
        Toolbar toolbar = Ui.view(activity, R.id.toolbar_chat_dialog);
        // Polled because the link action appears in the menu, and becomes visible, only after the
        // chat's details load.
        Ui.waitUntil("menu", () -> toolbar.getMenu().findItem(R.id.action_link) != null && toolbar.getMenu().findItem(R.id.action_link).isVisible(), 10000);
        toolbar.getMenu().performIdentifierAction(R.id.action_link, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = "https://example.com/campus-study-hall/notes";
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The action copies the resources link and also starts an activity that views the same
        // URI.
        assertEquals(Uri.parse(link), shadowOf(activity).getNextStartedActivity().getData());
        Ui.click(activity, R.id.toolbar_header_chat_dialog);
        // In a town's chat, the header leads to the town landing destination instead of a profile.
        assertEquals(R.id.navigation_town_landing, Ui.destination(activity));
    }
}
