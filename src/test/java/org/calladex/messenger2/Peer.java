package org.calladex.messenger2;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;

/** A second user of the stub, for jobs between two people: a plain socket.io client signed in by e-mail code. */
public final class Peer {

    private final String base = System.getProperty("calladex.api.base");
    private final Map<String, Socket> sockets = new HashMap<>();
    public final String sessionHash;
    public final JSONObject user;

    public Peer(String email, String name) throws Exception {
        StubServer.start();
        call("auth", "request_email_otp", new JSONObject().put("email", email));
        JSONObject in = call("auth", "verify_email_otp", new JSONObject().put("email", email).put("otp", StubServer.lastOtp(email)));
        sessionHash = in.getJSONObject("userSession").getString("sessionHash");
        call("users", "save_user_profile", new JSONObject().put("sessionHash", sessionHash).put("firstName", name));
        user = in.getJSONObject("user");
    }

    public String id() throws Exception {
        return user.getString("_id");
    }

    /** Emits with this user's session and returns the reply; a failed reply throws. */
    public JSONObject send(String namespace, String event, JSONObject payload) throws Exception {
        return call(namespace, event, payload.put("sessionHash", sessionHash));
    }

    private JSONObject call(String namespace, String event, JSONObject payload) throws Exception {
        Socket socket = sockets.get(namespace);
        if (socket == null) {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            sockets.put(namespace, socket = IO.socket(base + "/" + namespace, options).connect());
        }
        BlockingQueue<Object> reply = new ArrayBlockingQueue<>(1);
        socket.emit(event, payload, (io.socket.client.Ack) args -> reply.add(args[0]));
        JSONObject out = (JSONObject) reply.poll(10, TimeUnit.SECONDS);
        if (out == null || !out.optBoolean("success")) throw new IllegalStateException(event + ": " + out);
        return out;
    }
}
