/*
 * Holds the program list, the user's enrollment records keyed by program id and a loading flag as
 * LiveData for a screen to observe. Each value starts non-null: an empty list, an empty map and
 * false. The set methods replace a value. The add methods merge into the current value and set it
 * again so observers are notified.
 */
package org.calladex.messenger2.ui.explore.community.programs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.UserProgram;

public class ProgramsViewModel extends ViewModel {
    private MutableLiveData<List<Program>> programs;
    private MutableLiveData<HashMap<String, UserProgram>> userPrograms;
    private MutableLiveData<Boolean> loading;

    public ProgramsViewModel() {
        programs = new MutableLiveData<>();
        // Starts as an empty, mutable list so addPrograms can append to it.
        List<Program> psList = new Vector<>();
        programs.setValue(psList);

        userPrograms = new MutableLiveData<>();
        HashMap<String, UserProgram> pList = new HashMap<>();
        userPrograms.setValue(pList);

        loading = new MutableLiveData<>();
        loading.setValue(false);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }
    public void setLoading(Boolean loading) {
        this.loading.setValue(loading);
    }

    public LiveData<List<Program>> getPrograms() {
        return programs;
    }
    public void setPrograms(List<Program> programs) {
        this.programs.setValue(programs);
    }
    /**
     * Appends to the list already held and sets that same instance again; setValue still notifies
     * observers even though the reference is unchanged. Like every setValue call here, it must run
     * on the main thread.
     */
    public void addPrograms(List<Program> programs) {
        List<Program> temp = this.programs.getValue();
        temp.addAll(programs);
        this.programs.setValue(temp);
    }

    public LiveData<HashMap<String, UserProgram>> getUserPrograms() {
        return userPrograms;
    }
    public void setUserPrograms(HashMap<String, UserProgram> userPrograms) {
        this.userPrograms.setValue(userPrograms);
    }
    /**
     * Incoming records overwrite entries with the same program id. A null current map is replaced
     * by a new one before merging.
     */
    public void addUserPrograms(HashMap<String, UserProgram> addUserPrograms) {
        HashMap<String, UserProgram> temp = this.userPrograms.getValue();
        if(temp == null) {
            temp = new HashMap<>();
        }
        for(Map.Entry<String, UserProgram> entry : addUserPrograms.entrySet()) {
            temp.put(entry.getKey(), entry.getValue());
        }
        userPrograms.setValue(temp);
    }
}
