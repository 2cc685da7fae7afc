/*
 * Holds chat screen state as LiveData: the open dialog, the message list and a loading flag,
 * starting as null, an empty Vector and false. The add and delete methods change the current list
 * in place and then set the same list back so observers are notified; like setValue itself, they
 * must be called on the main thread.
 */
package org.calladex.messenger2.newUI.town_landing.chat;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.ChatMessage;

public class TownChatViewModel extends ViewModel {
    private final MutableLiveData<ChatDialog> chatDialog;
    private final MutableLiveData<List<ChatMessage>> messages;
    private MutableLiveData<Boolean> loading;

    public TownChatViewModel() {
        chatDialog = new MutableLiveData<>();
        chatDialog.setValue(null);

        messages = new MutableLiveData<>();
        // Starting with an empty list lets addMessage work before any setMessages call; after
        // setMessages(null), the add and delete methods would throw on the null list.
        messages.setValue(new Vector<>());

        this.loading = new MutableLiveData<>();
        loading.setValue(false);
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

    public void setMessages(List<ChatMessage> messages) {
        this.messages.setValue(messages);
    }

    public void addMessage(ChatMessage message) {
        List<ChatMessage> chatMessages = this.messages.getValue();
        chatMessages.add(message);
        // The same list object is set back, so any observer that kept the earlier value already
        // sees the added message as well.
        this.messages.setValue(chatMessages);
    }

    public void addMessages(List<ChatMessage> messages) {
        List<ChatMessage> chatMessages = this.messages.getValue();
        chatMessages.addAll(messages);
        this.messages.setValue(chatMessages);
    }

    public void deleteMessage(ChatMessage message) {
        List<ChatMessage> chatMessages = this.messages.getValue();
        // List.remove(Object) drops only the first element equal to message; when none matches,
        // the list is unchanged but observers are still notified.
        chatMessages.remove(message);
        this.messages.setValue(chatMessages);
    }

    public LiveData<ChatDialog> getChatDialog() {
        return chatDialog;
    }

    public void setChatDialog(ChatDialog chatDialog) {
        this.chatDialog.setValue(chatDialog);
    }
}
