/*
 * Holds the explore tab's program list, a map of user programs keyed by string, and a loading flag
 * as LiveData, starting as an empty list, an empty map and false. The set methods replace a value
 * for a first page. The add methods merge a later page into the held value and set it again so
 * observers fire. Every write uses setValue, so callers must be on the main thread.
 */
package org.calladex.messenger2.ui.explore.Tabs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.UserProgram;

public class ProgramsExploreViewModel extends ViewModel {

    private MutableLiveData<List<Program>>programs;
    private MutableLiveData<HashMap<String, UserProgram>>userPrograms;
    private MutableLiveData<Boolean>loading;

    public ProgramsExploreViewModel() {
        programs=new MutableLiveData<>();
        programs.setValue(new Vector<>());

        userPrograms=new MutableLiveData<>();
        userPrograms.setValue(new HashMap<>());

        loading=new MutableLiveData<>();
        loading.setValue(false);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean mLoading) {
        this.loading.setValue(mLoading);
    }

    public LiveData<List<Program>> getPrograms() {
        return programs;
    }

    public void setPrograms(List<Program> mPrograms) {
        programs.setValue(mPrograms);
    }

    /**
     * Appends in place to the held list, so that list must be non-null and mutable. The initial
     * Vector is both, and a list given to setPrograms must be too.
     */
    public void addPrograms(List<Program>mPrograms) {
        List<Program> ogPrograms = programs.getValue();

        // add them to current list
        ogPrograms.addAll(mPrograms);

        // set new value
        programs.setValue(ogPrograms);
    }

    public LiveData<HashMap<String, UserProgram>> getUserPrograms() {
        return userPrograms;
    }

    public void setUserPrograms(HashMap<String, UserProgram> mUserPrograms) {
        this.userPrograms.setValue(mUserPrograms);
    }

    /**
     * Keys already present are overwritten by the new page's values. A null current value becomes
     * a fresh map.
     */
    public void addUserPrograms(HashMap<String,UserProgram>mUserPrograms) {
        HashMap<String,UserProgram>ogUserPrograms=userPrograms.getValue();
        if (ogUserPrograms==null) {
            ogUserPrograms=new HashMap<>();
        }

        for (Map.Entry<String, UserProgram> entry : mUserPrograms.entrySet()) {
            ogUserPrograms.put(entry.getKey(), entry.getValue());
        }

        // set new val
        userPrograms.setValue(ogUserPrograms);
    }

}
