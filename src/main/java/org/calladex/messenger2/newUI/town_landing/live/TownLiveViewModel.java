/*
 * Holds the town live screen's state as three LiveData values: a program list, a map of user
 * programs keyed by string, and a loading flag. The constructor seeds them with an empty Vector,
 * an empty HashMap and false, so observers never see null at first. The set methods replace a
 * value; the add methods merge into the current one and republish it so observers are notified.
 */
package org.calladex.messenger2.newUI.town_landing.live;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.UserProgram;

public class TownLiveViewModel extends ViewModel {
    private MutableLiveData<List<Program>> programs;
    private MutableLiveData<HashMap<String, UserProgram>> userPrograms;
    private MutableLiveData<Boolean> loading;

    public TownLiveViewModel() {
        programs = new MutableLiveData<>();
        programs.setValue(new Vector<>());
        userPrograms = new MutableLiveData<>();
        userPrograms.setValue(new HashMap<>());
        loading = new MutableLiveData<>();
        loading.setValue(false);
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public void setLoading(Boolean status) {
        this.loading.setValue(status);
    }

    public LiveData<List<Program>> getPrograms() {
        return programs;
    }

    public void setPrograms(List<Program> list) {
        programs.setValue(list);
    }

    public void addPrograms(List<Program> list) {
        // Appends in place to the list currently held, so a list passed to setPrograms must
        // support addAll; setValue then republishes that same list object.
        List<Program> currentList = programs.getValue();
        currentList.addAll(list);
        programs.setValue(currentList);
    }

    public LiveData<HashMap<String, UserProgram>> getUserPrograms() {
        return userPrograms;
    }

    public void setUserPrograms(HashMap<String, UserProgram> map) {
        userPrograms.setValue(map);
    }

    public void addUserPrograms(HashMap<String, UserProgram> map) {
        HashMap<String, UserProgram> currentMap = userPrograms.getValue();
        if(currentMap == null) {
            currentMap = new HashMap<>();
        }
        // A key already present gets the new value, e.g. merging {a:X2} into {a:X1, b:Y} gives
        // {a:X2, b:Y}.
        for(Map.Entry<String, UserProgram> entry : map.entrySet()) {
            currentMap.put(entry.getKey(), entry.getValue());
        }
        userPrograms.setValue(currentMap);
    }
}
