/*
 * Holds the program and the user's program record as LiveData, both starting null; each setter
 * replaces the value and notifies the fragment's observers.
 */
package org.calladex.messenger2.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.UserProgram;

public class ProgramFullViewModel extends ViewModel {

    private MutableLiveData<Program> program = new MutableLiveData<>();
    private MutableLiveData<UserProgram> userProgram;

    public ProgramFullViewModel() {
        program.setValue(null);
        userProgram = new MutableLiveData<>();
        userProgram.setValue(null);
    }

    public LiveData<Program> getProgram() {
        return program;
    }

    /**
     * setValue must be called on the main thread and delivers to active observers at once.
     */
    public void setProgram(Program newProgram) {
        program.setValue(newProgram);
    }

    public LiveData<UserProgram> getUserProgram() {
        return userProgram;
    }

    public void setUserProgram(UserProgram up) {
        userProgram.setValue(up);
    }
}
