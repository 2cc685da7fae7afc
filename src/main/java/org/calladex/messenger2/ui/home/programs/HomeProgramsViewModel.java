/*
 * Holds the loading flag, the program list and the id-to-UserProgram map as LiveData. The
 * constructor seeds them with false, an empty Vector and an empty HashMap, so getValue starts
 * non-null. The add methods change the current value in place and set it again so observers fire.
 * setValue must run on the main thread.
 */
package org.calladex.messenger2.ui.home.programs;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.UserProgram;

public class HomeProgramsViewModel extends ViewModel {

    private MutableLiveData<Boolean> loading;
    private MutableLiveData<List<Program>> programs;
    private MutableLiveData<HashMap<String, UserProgram>> userPrograms;

    public HomeProgramsViewModel() {
        programs = new MutableLiveData<>();
        programs.setValue(new Vector<Program>());
        userPrograms = new MutableLiveData<>();
        userPrograms.setValue(new HashMap<>());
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

    public void setPrograms(List<Program> newList) {
        programs.setValue(newList);
    }

    /**
     * Appends into the list object already held, so anyone holding that object sees the new items;
     * the current value must be non-null.
     */
    public void addPrograms(List<Program> newPrograms) {
        List<Program> currList = programs.getValue();
        currList.addAll(newPrograms);
        programs.setValue(currList);
    }

    public LiveData<HashMap<String, UserProgram>> getUserPrograms() {
        return userPrograms;
    }

    public void setUserPrograms(HashMap<String, UserProgram> newMap) {
        userPrograms.setValue(newMap);
    }

    /**
     * Entries whose id is already present are overwritten, and a null current map is replaced by a
     * new one.
     */
    public void addUserPrograms(HashMap<String, UserProgram> newMapEntries) {
        HashMap<String, UserProgram> currentMap = userPrograms.getValue();
        if (currentMap == null) currentMap = new HashMap<>();
        for(Map.Entry<String, UserProgram> entry : newMapEntries.entrySet()) {
            currentMap.put(entry.getKey(), entry.getValue());
        }
        userPrograms.setValue(currentMap);
    }
}
