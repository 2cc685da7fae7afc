package org.calladex.messenger2;

import android.app.Activity;

import org.calladex.messenger2.net.WebRequest;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;

/**
 * A party on its own connection to the stub, for jobs between two people: a second user signed in
 * by e-mail code as a second device would, or (of) the app's own user on another connection.
 */
public final class Peer {

    private final Manager manager;
    public String id, sessionHash;

    private Peer() throws Exception {
        StubServer.start();
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        manager = new Manager(new URI(System.getProperty("calladex.api.base")), options);
    }

    public Peer(String email, String name) throws Exception {
        this();
        call("auth", "request_email_otp", "email", email);
        JSONObject in = call("auth", "verify_email_otp", "email", email, "otp", StubServer.lastOtp(email));
        id = in.getJSONObject("user").getString("_id");
        sessionHash = in.getJSONObject("userSession").getString("sessionHash");
        call("users", "save_user_profile", "firstName", name);
    }

    /** The user signed in to the app, on a connection of the test's own. */
    public static Peer of(Activity activity) throws Exception {
        MyApplication app = (MyApplication) activity.getApplication();
        Peer me = new Peer();
        me.id = app.getUser_2().getId();
        me.sessionHash = app.getUserSession().getSessionHash();
        return me;
    }

    /** Emits with this user's session and returns the reply; a failed reply throws. */
    public JSONObject call(String namespace, String event, JSONObject payload) throws Exception {
        Socket socket = manager.socket("/" + namespace);
        if (!socket.connected()) socket.connect();
        if (sessionHash != null) payload.put("sessionHash", sessionHash);
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        socket.emit(event, new Object[]{payload}, (Ack) args -> reply.complete((JSONObject) args[0]));
        JSONObject out = reply.get(10, TimeUnit.SECONDS);
        if (!out.optBoolean("success")) throw new AssertionError(event + ": " + out);
        return out;
    }

    /** The same, with the payload given as keys and values. */
    public JSONObject call(String namespace, String event, Object... keysAndValues) throws Exception {
        JSONObject payload = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) payload.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return call(namespace, event, payload);
    }

    /** Writes to the direct chat with the user (made on first use), with an uploaded file when one is given. */
    public String send(String userId, String text, File file) throws Exception {
        String dialogId = call("chat", "get_dialog_with_user", "userId", userId).getJSONObject("dialog").getString("_id");
        JSONObject message = new JSONObject().put("dialogId", dialogId).put("messageText", text).put("parseMode", "text");
        if (file != null) {
            String reply = WebRequest.postWithFile(System.getProperty("calladex.api.base") + "/media_objects", new JSONObject(),
                    Collections.singletonMap("file", file.getPath()));
            message.put("mediaObjectId", new JSONObject(reply).getJSONObject("mediaObject").getString("_id"));
        }
        call("chat", "send_text_message", message);
        return dialogId;
    }

    public String send(String userId, String text) throws Exception {
        return send(userId, text, null);
    }

    public JSONArray messages(String dialogId) throws Exception {
        return call("chat", "get_dialog_messages", "dialogId", dialogId, "page", 1, "limit", 10).getJSONArray("messages");
    }

    public String status(String userId) throws Exception {
        return call("users", "get_user_online_status", "userId", userId).getString("status");
    }
}
