/*
 * Callback for a message that arrives in a chat room; it is given the room id and the message.
 */
package org.calladex.messenger2.ui.chats;

import org.calladex.messenger2.models.ChatMessage;

public interface OnMessageEventListener {
    void onNewMessage(String roomId, ChatMessage message);
}
