/*
 * Holds the Program and UserProgram being shown, so they survive configuration changes. Observers
 * receive read-only LiveData, writes go through the setters, and both values start as null.
 */
package org.calladex.messenger2.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.UserProgram;

public class NewProgramFullViewModel extends ViewModel {

    private MutableLiveData<Program> program = new MutableLiveData<>();
    private MutableLiveData<UserProgram> userProgram;

    public NewProgramFullViewModel() {
        program.setValue(null);
        userProgram = new MutableLiveData<>();
        userProgram.setValue(null);
    }

    public LiveData<Program> getProgram() {
        return program;
    }

    /**
     * Uses setValue, so it must be called on the main thread; observers that are active are
     * notified immediately.
     */
    public void setProgram(Program program) {
        this.program.setValue(program);
    }

    public LiveData<UserProgram> getUserProgram() {
        return userProgram;
    }

    public void setUserProgram(UserProgram userProgram) {
        this.userProgram.setValue(userProgram);
    }
}
