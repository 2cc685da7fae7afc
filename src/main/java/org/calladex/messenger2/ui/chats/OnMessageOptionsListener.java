/*
 * Callbacks from the message options sheet: one for each menu action, each given the chosen
 * message, plus one for cancelling the sheet.
 */
package org.calladex.messenger2.ui.chats;

import org.calladex.messenger2.models.ChatMessage;

public interface OnMessageOptionsListener {
    void onDialogCancel();
    void onMessageCopy(ChatMessage chatMessage);
    void onMessageReport(ChatMessage chatMessage);
    void onMessageDelete(ChatMessage chatMessage);
}
