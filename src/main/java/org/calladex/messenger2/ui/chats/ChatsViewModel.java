package org.calladex.messenger2.ui.chats;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.ChatDialog;
import org.calladex.messenger2.models.ChatMessage;

/**
 * State for the chat list: dialogs, total unread count, loading flag, per-user status and search
 * query.
 */
public class ChatsViewModel extends ViewModel {

    private MutableLiveData<List<ChatDialog>> dialogs = new MutableLiveData<>();
    private final MutableLiveData<Integer> unreadCount;
    private MutableLiveData<Boolean> loading;
    private MutableLiveData<HashMap<String, String>> userStatus;
    private MutableLiveData<String> searchQuery;

    public ChatsViewModel() {
        dialogs.setValue(new Vector<>());

        unreadCount = new MutableLiveData<>();
        unreadCount.setValue(0);

        loading = new MutableLiveData<>();
        loading.setValue(false);

        userStatus = new MutableLiveData<>();
        userStatus.setValue(new HashMap<>());

        // No initial value: observers get nothing and getValue returns null until setSearchQuery
        // is called.
        searchQuery = new MutableLiveData<>();
    }

    public LiveData<String> getSearchQuery() {
        return searchQuery;
    }
    public void setSearchQuery(String query) {
        searchQuery.setValue(query);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean loading) {
        this.loading.setValue(loading);
    }

    public LiveData<List<ChatDialog>> getDialogs() {
        return dialogs;
    }

    public void setDialogs(List<ChatDialog> dialogsList) {
        dialogs.setValue(dialogsList);
    }

    /**
     * Appends in place, so the current list must be mutable. It starts as a Vector.
     */
    public void addDialogs(List<ChatDialog> dialogList) {
        List<ChatDialog> currentList = dialogs.getValue();
        currentList.addAll(dialogList);
        dialogs.setValue(currentList);
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount.setValue(unreadCount);
    }

    public LiveData<Integer> getUnreadCount() {
        return unreadCount;
    }

    /**
     * Clears every dialog whose id matches and lowers the total by one per match, whatever that
     * dialog's own count was. Example: a dialog with 3 unread and a total of 5 leaves the total at
     * 4.
     */
    public void setDialogRead(String id) {
        List<ChatDialog> currentList = dialogs.getValue();

        if (currentList == null) return;

        for (int i = 0; i < currentList.size(); i++) {
            ChatDialog dialog = currentList.get(i);

            if (dialog.getId().equals(id)) {
                dialog.setUnread(false);
                dialog.setUnreadCount(0);
                decrementUnreadCount();
            }
        }

        dialogs.setValue(currentList);
    }

    private void decrementUnreadCount() {
        Integer currentValue = unreadCount.getValue();

        // A null total stays null.
        if (currentValue == null) return;

        Integer newValue = currentValue - 1;

        // Clamped so the total never goes below zero. A total of 0 stays 0.
        if (newValue < 0) newValue = 0;

        unreadCount.setValue(newValue);
    }

    private void incrementUnreadCount() {
        Integer currentValue = unreadCount.getValue();

        // A null total counts as 0, so the first increment gives 1.
        if (currentValue == null) currentValue = 0;

        Integer newValue = currentValue + 1;
        unreadCount.setValue(newValue);
    }

    /**
     * Returns false when the list is null or no dialog has this room id. In that case no counter
     * changes. Each match adds one to that dialog's count and one to the total.
     */
    public boolean addNewMessage(String roomId, ChatMessage message) {
        List<ChatDialog> currentList = dialogs.getValue();

        if (currentList == null) return false;

        boolean found = false;

        for (int i = 0; i < currentList.size(); i++) {
            ChatDialog dialog = currentList.get(i);

            if (dialog.getId().equals(roomId)) {
                dialog.setTopMessage(message);
                dialog.setUnread(true);
                dialog.setUnreadCount(dialog.getUnreadCount() + 1);
                incrementUnreadCount();
                found = true;
            }
        }

        dialogs.setValue(currentList);

        return found;
    }

    public LiveData<HashMap<String, String>> getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userId, String status) {
        HashMap<String, String> map = userStatus.getValue();

        if (map != null)
            map.put(userId, status);

        userStatus.setValue(map);
    }
}
