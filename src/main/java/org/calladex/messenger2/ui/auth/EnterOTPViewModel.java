/*
 * Holds the OTP being typed as a LiveData string. It starts empty and is replaced whole on each
 * change.
 */
package org.calladex.messenger2.ui.auth;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class EnterOTPViewModel extends ViewModel {

    private MutableLiveData<String> otp;

    public EnterOTPViewModel() {
        otp = new MutableLiveData<>("");
    }

    public void onOTPChanged(String otp_str) {
        EnterOTPViewModel.this.otp.setValue(otp_str);
    }

    public LiveData<String> getOTP() {
        return otp;
    }
}
