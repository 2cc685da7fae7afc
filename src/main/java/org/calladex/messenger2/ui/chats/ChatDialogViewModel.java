/*
 * Holds the state of one open chat as LiveData: the dialog, its message list, a loading flag and a
 * map from user id to status text. Observers read through the getters, which return read-only
 * LiveData. The add and delete methods change the current list in place and then set it again, so
 * observers are notified. Every holder starts non-null except the dialog, which starts as null.
 */
package org.calladex.messenger2.ui.chats;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.ChatMessage;

public class ChatDialogViewModel extends ViewModel {
    private final MutableLiveData<ChatDialog> chatDialog = new MutableLiveData<>();
    private final MutableLiveData<List<ChatMessage>> messages;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<HashMap<String, String>> userStatus;

    public ChatDialogViewModel() {
        chatDialog.setValue(null);

        messages = new MutableLiveData<>();
        // A Vector starts the list, so addMessage has something to append to before any
        // setMessages call. After setMessages the caller's list is used, so an immutable or null
        // list makes the add and delete methods throw.
        messages.setValue(new Vector<>());

        loading = new MutableLiveData<>();
        loading.setValue(false);

        userStatus = new MutableLiveData<>();
        userStatus.setValue(new HashMap<>());
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean loading) {
        this.loading.setValue(loading);
    }

    public LiveData<List<ChatMessage>> getMessages() {
        return messages;
    }

    public void setMessages(List<ChatMessage> messagesList) {
        messages.setValue(messagesList);
    }

    public void addMessage(ChatMessage chatMessage) {
        List<ChatMessage> msgList = messages.getValue();
        // This changes the same list object that observers already hold. LiveData.setValue must
        // run on the main thread, so these methods must be called from it.
        msgList.add(chatMessage);
        messages.setValue(msgList);
    }

    public void addMessages(List<ChatMessage> chatMessage) {
        List<ChatMessage> msgList = messages.getValue();
        msgList.addAll(chatMessage);
        messages.setValue(msgList);
    }

    public void deleteMessage(ChatMessage chatMessage) {
        List<ChatMessage> msgList = messages.getValue();
        // remove uses ChatMessage.equals. If no equal message is present, the list is unchanged
        // but observers are still notified.
        msgList.remove(chatMessage);
        messages.setValue(msgList);
    }

    public LiveData<ChatDialog> getChatDialog() {
        return chatDialog;
    }

    public void setChatDialog(ChatDialog chatDialog) {
        this.chatDialog.setValue(chatDialog);
    }

    public LiveData<HashMap<String, String>> getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userId, String status) {
        HashMap<String, String> map = userStatus.getValue();

        // The null check guards only the put; a null map is still set back and delivered to
        // observers.
        if (map != null)
            map.put(userId, status);

        userStatus.setValue(map);
    }
}
