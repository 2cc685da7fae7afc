package org.calladex.messenger2.repository;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.List;

import org.calladex.messenger2.dao.SearchDao;
import org.calladex.messenger2.db.SearchRoomDatabase;
import org.calladex.messenger2.models.Search;

public class SearchRepository {
    private Search search;
    private SearchDao searchDao;
    private SearchRoomDatabase database;

    public SearchRepository(Application application){
        database = SearchRoomDatabase.getDatabase(application);
        searchDao = database.searchDao();
    }

    public LiveData<List<Search>> getSearch(){
        return database.searchDao().getSearches();
    }


    public void insertSearchQuery(Search search){
        new InsertAsyncTask().execute(search);
    }

    public class InsertAsyncTask extends AsyncTask<Search, Void, Void>{

        @Override
        protected Void doInBackground(Search... searches) {
            database.searchDao().insertSearch(searches[0]);
            return null;
        }
    }
}
