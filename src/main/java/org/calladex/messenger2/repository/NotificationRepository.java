package org.calladex.messenger2.repository;

import android.app.Application;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.calladex.messenger2.dao.NotificationDao;
import org.calladex.messenger2.db.NotificationRoomDatabase;
import org.calladex.messenger2.models.NotificationSqlModal;

public class NotificationRepository {
    private NotificationSqlModal notificationSqlModal;
    private NotificationDao notificationDao;
    private NotificationRoomDatabase database;

    public NotificationRepository(Application application) {
        database = NotificationRoomDatabase.getDatabase(application);
        notificationDao = database.notificationDao();
    }

    public NotificationSqlModal getNotificationModal(int notificationId) {
        try {
            notificationSqlModal = new NotificationModalAsyncTask(notificationDao).execute(notificationId).get();
        } catch (ExecutionException | InterruptedException e) {
            notificationSqlModal = null;
            e.printStackTrace();
        }
        return notificationSqlModal;
    }

    public void clearDb() {
        database.clearAllTables();
    }

    public List<Integer> getNotificationIdByDialogId(String dialogId) {
        try {
            return new NotificationByDialogIdAsyncTask(notificationDao).execute(dialogId).get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public List<Integer> getNotificationIdByPostId(String postId) {
        try {
            return new NotificationByPostIdAsyncTask(notificationDao).execute(postId).get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public int getNotificationCount() {
        try {
            return new NotificationCountAsyncTask(notificationDao).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void insertNotification(NotificationSqlModal notificationSqlModal) {
        if (notificationSqlModal != null) {
            new InsertAsyncTask(notificationDao).execute(notificationSqlModal);
        }
    }

    public void deleteNotificationByPostId(String postId) {
        if (postId != null) {
            new DeleteByPostIdAsyncTask(notificationDao).execute(postId);
        }
    }

    public void deleteNotificationByDialogId(String dialogId) {
        if (dialogId != null) {
            new DeleteByDialogIdAsyncTask(notificationDao).execute(dialogId);
        }
    }

    public void deleteNotificationById(int notificationId) {
        new DeleteByIdAsyncTask(notificationDao).execute(notificationId);
    }

    private static class DeleteByIdAsyncTask extends AsyncTask<Integer, Void, Void> {

        private final WeakReference<NotificationDao> notificationDao;

        public DeleteByIdAsyncTask(NotificationDao notificationDao) {
            this.notificationDao = new WeakReference<>(notificationDao);
        }
        @Override
        protected Void doInBackground(Integer... integers) {
            notificationDao.get().deleteNotificationById(integers[0]);
            return null;
        }
    }

    private static class DeleteByDialogIdAsyncTask extends AsyncTask<String, Void, Void> {

        private final WeakReference<NotificationDao> notificationDao;

        public DeleteByDialogIdAsyncTask(NotificationDao notificationDao) {
            this.notificationDao = new WeakReference<>(notificationDao);
        }
        @Override
        protected Void doInBackground(String... strings) {
            notificationDao.get().deleteNotificationByDialogId(strings[0]);
            return null;
        }
    }

    private static class DeleteByPostIdAsyncTask extends AsyncTask<String, Void, Void> {

        private final WeakReference<NotificationDao> notificationDao;

        public DeleteByPostIdAsyncTask(NotificationDao notificationDao) {
            this.notificationDao = new WeakReference<>(notificationDao);
        }
        @Override
        protected Void doInBackground(String... strings) {
            notificationDao.get().deleteNotificationByPostId(strings[0]);
            return null;
        }
    }

    public static class InsertAsyncTask extends AsyncTask<NotificationSqlModal, Void, Void> {

        private final WeakReference<NotificationDao> notificationDao;

        public InsertAsyncTask(NotificationDao notificationDao) {
            this.notificationDao = new WeakReference<>(notificationDao);
        }

        @Override
        protected Void doInBackground(NotificationSqlModal... notificationSqlModals) {
            try {
                notificationDao.get().insertNotification(notificationSqlModals[0]);
            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }
    }

    public static class NotificationCountAsyncTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<NotificationDao> notificationDaoWeakReference;

        public NotificationCountAsyncTask(NotificationDao notificationDaoWeakReference) {
            this.notificationDaoWeakReference = new WeakReference<>(notificationDaoWeakReference);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return notificationDaoWeakReference.get().getNotificationCount();
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
        }
    }

    public static class NotificationByPostIdAsyncTask extends AsyncTask<String, Void, List<Integer>> {

        private WeakReference<NotificationDao> notificationDaoWeakReference;

        public NotificationByPostIdAsyncTask(NotificationDao notificationDaoWeakReference) {
            this.notificationDaoWeakReference = new WeakReference<>(notificationDaoWeakReference);
        }

        @Override
        protected void onPostExecute(List<Integer> integers) {
            super.onPostExecute(integers);
        }

        @Override
        protected List<Integer> doInBackground(String... strings) {
            return notificationDaoWeakReference.get().getNotificationIdByPostId(strings[0]);
        }
    }

    public static class NotificationByDialogIdAsyncTask extends AsyncTask<String, Void, List<Integer>> {

        private WeakReference<NotificationDao> notificationDaoWeakReference;

        public NotificationByDialogIdAsyncTask(NotificationDao notificationDaoWeakReference) {
            this.notificationDaoWeakReference = new WeakReference<>(notificationDaoWeakReference);
        }

        @Override
        protected void onPostExecute(List<Integer> integers) {
            super.onPostExecute(integers);
        }


        @Override
        protected List<Integer> doInBackground(String... strings) {
            return notificationDaoWeakReference.get().getNotificationIdByDialogId(strings[0]);
        }
    }

    public static class NotificationModalAsyncTask extends AsyncTask<Integer, Void, NotificationSqlModal> {

        private WeakReference<NotificationDao> notificationDaoWeakReference;

        public NotificationModalAsyncTask(NotificationDao notificationDaoWeakReference) {
            this.notificationDaoWeakReference = new WeakReference<>(notificationDaoWeakReference);
        }

        @Override
        protected NotificationSqlModal doInBackground(Integer... integers) {
            return notificationDaoWeakReference.get().getNotificationById(integers[0]);
        }

        @Override
        protected void onPostExecute(NotificationSqlModal notificationSqlModal) {
            super.onPostExecute(notificationSqlModal);

        }
    }
}
