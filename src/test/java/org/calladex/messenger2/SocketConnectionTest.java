/*
 * Checks the app's SocketConnection singleton against the stub server, signed in as a test user. A
 * request made through requestEmailOTP gets its reply through a SocketResponseHandler. Then a
 * message sent by a peer reaches the listener set with setOnMessageEventListener. The listener is
 * removed in a finally block because the singleton outlives the test.
 */
package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.calladex.messenger2.models.ChatMessage;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The app's own SocketConnection against the server's replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SocketConnectionTest {

    @Test
    public void requestGetsItsReplyAndAPushArrives() throws Exception {
        MainActivity activity = Ui.signedIn("grace@example.com", "Grace");
        SocketConnection connection = SocketConnection.getInstance();

        AtomicReference<JSONObject> reply = new AtomicReference<>();
        // The handler's onSuccess calls super first, then stores getResponse() in the shared
        // reference that the wait below polls.
        connection.requestEmailOTP("grace@example.com", new SocketResponseHandler(activity) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                reply.set(getResponse());
            }
        });
        Ui.waitUntil("reply", () -> reply.get() != null, 10000);
        // optBoolean gives false for a missing key, so a reply without "otpSent" fails.
        assertTrue(reply.get().optBoolean("otpSent"));

        AtomicReference<ChatMessage> pushed = new AtomicReference<>();
        connection.setOnMessageEventListener((roomId, message) -> pushed.set(message));
        Peer linus = new Peer("linus@example.com", "Linus");
        // The signed-in user's id, read from the application object, is what the peer needs to
        // open a dialog with this user.
        String me = ((MyApplication) activity.getApplication()).getUser_2().getId();
        String dialogId = linus.call("chat", "get_dialog_with_user", new JSONObject().put("userId", me))
                .getJSONObject("dialog").getString("_id");
        // The peer's text message is the server-side event that should come back to the app as a
        // push.
        linus.call("chat", "send_text_message", new JSONObject().put("dialogId", dialogId).put("messageText", "hello"));
        try {
            Ui.waitUntil("push", () -> pushed.get() != null, 10000);
        } finally {
            connection.resetOnMessageEventListener(); // the connection is the app's singleton, kept across tests
        }
        // The assertion runs after the finally block, so the listener is already removed even when
        // the push never came.
        assertEquals("hello", pushed.get().getText());
    }
}
