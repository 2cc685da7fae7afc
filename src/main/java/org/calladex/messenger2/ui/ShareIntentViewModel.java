/*
 * Holds the share screen's dialog list and loading flag as LiveData, so they outlive view
 * recreation. The setters replace values, while addDialogs appends a page in place.
 */
package org.calladex.messenger2.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.models.ChatDialog;

public class ShareIntentViewModel extends ViewModel {
    private MutableLiveData<List<ChatDialog>> dialogs;
    private MutableLiveData<Boolean> loading;

    public ShareIntentViewModel() {
        dialogs = new MutableLiveData<>();
        // Starting with an empty list lets addDialogs append without a null check.
        dialogs.setValue(new Vector<ChatDialog>());

        loading = new MutableLiveData<>();
        loading.setValue(false);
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

    public void setDialogs(List<ChatDialog> dialogs) {
        this.dialogs.setValue(dialogs);
    }

    public void addDialogs(List<ChatDialog> newDialogs) {
        List<ChatDialog> currentDialogs = this.dialogs.getValue();
        // Mutates whatever list is current, including a list handed to setDialogs, then sets it
        // again so observers are notified.
        currentDialogs.addAll(newDialogs);
        this.dialogs.setValue(currentDialogs);
    }
}
