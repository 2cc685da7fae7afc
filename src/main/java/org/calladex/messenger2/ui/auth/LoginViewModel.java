/*
 * Keeps one phone-number string as observable state, starting empty; edits come in through
 * onPhoneNumberChanged and observers read it through a read-only LiveData view of the same holder.
 */
package org.calladex.messenger2.ui.auth;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class LoginViewModel extends ViewModel {

    private MutableLiveData<String> phoneNumber;

    public LoginViewModel() {
        phoneNumber = new MutableLiveData<String>("");
    }

    public void onPhoneNumberChanged(String number) {
        phoneNumber.setValue(number);
    }

    public LiveData<String> getPhoneNumber() {
        return phoneNumber;
    }
}
