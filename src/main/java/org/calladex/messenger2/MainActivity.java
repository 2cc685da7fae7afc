/*
 * Hosts the app's main screen: a bottom navigation bar bound to the navigation graph, a side
 * drawer, a floating action button and an update banner. onCreate first turns an ACTION_SEND share
 * into navigation-deep-link arguments (text or a file path). It then wires views and
 * activity-scoped view models, and starts the referrer lookup, token upload, version check and
 * notification channel. Between onResume and onPause it binds and starts the heartbeat service and
 * listens for its local broadcasts, whose unread counts feed the notification and chat badges.
 * Payment callbacks read the pending payment details from the "payment_prefs" preferences, verify
 * them over the shared socket connection and report to the registered OnPaymentEventListener.
 */
package org.calladex.messenger2;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDeepLinkBuilder;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.bumptech.glide.Glide;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.io.File;
import java.net.URISyntaxException;

import org.calladex.messenger2.helpers.PathHelper;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.UserCommunity;
import org.calladex.messenger2.models.UserProgram;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.services.HeartBeatService;
import org.calladex.messenger2.ui.ProgramFullViewModel;
import org.calladex.messenger2.ui.chats.ChatsViewModel;
import org.calladex.messenger2.ui.notifications.NotificationsViewModel;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.DateUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callbacks: YouTube player lifecycle hookup, Razorpay payment results, and
 * drawer item clicks from MainDrawerFragment.
 */
public class MainActivity extends AppCompatActivity implements AddLifecycleCallbackListener, PaymentResultWithDataListener, MainDrawerFragment.NavBarItemClickListener {
    /**
     * This field and the four below are filled by getPrefs just before onPaymentSuccess
     * dispatches. They keep the last values read until the next payment result, even after
     * resetPrefs clears the stored copies.
     */
    private String type;
    private String communityId;
    private String rzpSubscriptionId;
    private String rzpOrderId;
    private String pricingPlanId;

    /**
     * Told the outcome of server-side payment verification; program payments and onPaymentError
     * always pass an empty string instead of a community id.
     */
    public interface OnPaymentEventListener {
        void onPaymentFailed(String communityId);
        void onPaymentSuccess(String communityId);
    }

    /**
     * Assigned in setupNavDrawer; lockDrawer, unlockDrawer and the drawer click handlers act on
     * it.
     */
    public DrawerLayout drawerLayout;
    /**
     * Process-wide socket singleton reused for token upload, version checks, user status and all
     * payment verification calls.
     */
    private final SocketConnection socketConnection = SocketConnection.getInstance();
    /**
     * Created only when the referrer lookup runs; onDestroy ends its connection only if it was
     * created.
     */
    private InstallReferrerClient installReferrerClient;
    /**
     * Filled asynchronously from the install referrer's utm_content value, so it stays null until
     * that callback runs and finds a non-empty value.
     */
    public String shortCode = null;
    private Button btnUpdateNow;
    public UserCommunity userCommunity;
    private ChatsViewModel chatsViewModel;
    /**
     * Single listener slot: a later registration replaces the earlier one, and
     * unregisterPaymentEventListener sets it back to null.
     */
    public OnPaymentEventListener onPaymentEventListener;
    private BottomAppBar bottomAppBar;
    private FloatingActionButton fab;

    public void registerPaymentEventListener(OnPaymentEventListener paymentEventListener) {
        this.onPaymentEventListener = paymentEventListener;
    }

    public void unregisterPaymentEventListener() {
        this.onPaymentEventListener = null;
    }

    /**
     * Assigned in init(), so every use of it in onCreate has to come after the init() call.
     */
    private MyApplication application;


    /**
     * Static soft-keyboard helpers that work on any activity passed in, not just this one.
     */
    public static class KeyBoard {
        public static void show(Activity activity) {
            // show only acts on the currently focused view; with no focus nothing happens.
            // SHOW_IMPLICIT is a weaker request that the system may decline.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View focused = activity.getCurrentFocus();
            if (focused != null)
                imm.showSoftInput(focused, InputMethodManager.SHOW_IMPLICIT);
        }

        public static void hide(Activity activity) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the decor view's window token, so it can close the keyboard even when no view
            // currently has focus.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }

        public static void hideForced(Activity activity) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Unlike hide, this needs a focused view's token and does nothing when nothing has
            // focus.
            if (activity.getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }

        public static void toggle(Activity activity) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // isActive() only reports whether some view is active in the input method, so the
            // branch follows input focus rather than whether the keyboard is actually drawn.
            if (imm.isActive())
                hide(activity);
            else
                show(activity);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before init() looks up views with findViewById.
        setContentView(R.layout.activity_main);
        Intent intent = getIntent();

        // Only ACTION_SEND launches carrying a MIME type count as shares; every other launch goes
        // straight to init().
        if (intent != null && intent.getType() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {
            Log.d("examplecorp/chat", "onCreate: intent type here: "+intent.getType()+" data here: "+intent.getData());
            // Shared plain text travels as the "text" argument, alongside its MIME type under
            // "type".
            if (intent.getType().equals("text/plain")) {
                Log.d("examplecorp/chat", "onCreate: plain text intent got ");
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

                Bundle bundle = new Bundle();
                bundle.putString("text", sharedText);
                bundle.putString("type", intent.getType());

                // sendNavigationIntent calls finishAffinity, but that does not stop this method,
                // so the rest of onCreate still runs on a finishing activity.
                sendNavigationIntent(bundle);
            } else {
                // Both lines read EXTRA_STREAM, the second through the raw extras bundle with a
                // cast. The branch using that second value is tried first.
                Uri sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                Uri sharedMultipleUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
                Log.d("examplecorp/chat", "onCreate: intent uri "+sharedMultipleUri);
                if (sharedMultipleUri != null) {
                    try {
                        // The path is the string form of AppUtils.handleNotExistsFile's result for
                        // the URI. Any exception is only printed, and then no navigation happens
                        // for this share.
                        String path = AppUtils.handleNotExistsFile(getApplicationContext(), sharedMultipleUri).toString();
                        Log.d("examplecorp/chat", "onCreate:  path here"+path+" "+intent.getType());
                        Bundle bundle = new Bundle();
                        bundle.putString("filePath", path);
                        bundle.putString("type", intent.getType());
                        sendNavigationIntent(bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (sharedUri != null) {
                    try {
                        String path = null;
                        if (!new File(path).exists()) {
                            // If handleNotExistsFile throws here, a toast is shown and path stays
                            // null, and the bundle below is still sent with that null filePath.
                            try {
                                path = AppUtils.handleNotExistsFile(getApplicationContext(), sharedUri).toString();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppUtils.showToast(getApplicationContext(), "Error getting the file", false);
                            }
                        } else {
                            Log.d("examplecorp/chat", "onActivityResult: file exists");
                            // PathHelper.getPath is what may throw the URISyntaxException caught
                            // at the end of this block.
                            path = PathHelper.getPath(getApplicationContext(), sharedUri);
                        }
                        Log.d("examplecorp/chat", "onCreate:  path here" + path + " " + intent.getType());
                        Bundle bundle = new Bundle();
                        bundle.putString("filePath", path);
                        bundle.putString("type", intent.getType());
                        sendNavigationIntent(bundle);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // init must run first: it assigns navView, fab, btnUpdateNow, the view models and
        // application. setupNavDrawer supplies drawerFragment, which is used further down.
        init();
        setupNavDrawer();


        actionBar = getSupportActionBar();
        // Hands the socket singleton the application context and the MyApplication instance that
        // init just assigned.
        socketConnection.setContext(getApplicationContext(), application);


        // The referrer lookup runs only while the "isDone" key in "referrer_pref" still has its
        // default value "notDone".
        if (AppUtils.getFromCustomStringPreferences(getApplicationContext(), "referrer_pref", "isDone", "notDone").equals("notDone")) {
            getPlayReferrerData();
        }

        // The controller has to exist before the bottom bar is bound to it. openAccountFragment,
        // openPostFragment and openCommunityLanding also build their deep links from it.
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        NavigationUI.setupWithNavController(navView, navController);
        AppUtils.createRemoteConfig();
        // onResume calls checkForUpdates again, so a fresh launch asks the server for version
        // details twice.
        checkForUpdates();
        refreshFirebaseToken();
        createNotificationChannels();
        // Must come after init, because the observers read view models and navView that init
        // assigns.
        configureViewModelObservers();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // The Crashlytics userId key is only attached when a user is logged in; otherwise reports
        // carry no user id.
        if (application.isUserLoggedIn()) {
            FirebaseCrashlytics.getInstance().setCustomKey("userId", application.getUser_2().getId());
        }

        AnalyticsUtils.init(getApplicationContext());
        AnalyticsUtils.trackAppDownload();

        btnUpdateNow.setOnClickListener(v -> {
            openPlayStorePage();
        });

        drawerFragment.registerNavItemClickListener(this);
        // Runs on every creation of this activity, so files left in the app's external files
        // folder do not outlive a new launch.
        clearDownloadedFiles();


        // Selecting the menu item, instead of navigating directly, lets NavigationUI handle the
        // FAB tap the same way as a tap on that item.
        fab.setOnClickListener(v -> navView.setSelectedItemId(R.id.navigation_create_post_new));
    }

    /**
     * Only toggles the navigation view; showBottomBar also restores the bar and the FAB.
     */
    public void showNavView() {
        navView.setVisibility(View.VISIBLE);
    }

    public void hideNavView() {
        navView.setVisibility(View.GONE);
    }

    /**
     * Deletes each direct child of the app-specific external files root. File.delete fails on a
     * non-empty folder and the result is ignored, so nested folders and their contents stay.
     */
    private void clearDownloadedFiles() {
        try {
            File dir = new File(getApplicationContext().getExternalFilesDir("") + "");
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (String child : children) {
                    new File(dir, child).delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asynchronous: the result only arrives in the listener. Only the OK response is handled;
     * every other response code falls through the switch and does nothing.
     */
    private void getPlayReferrerData() {
        installReferrerClient = InstallReferrerClient.newBuilder(this).build();

        installReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            ReferrerDetails response = installReferrerClient.getInstallReferrer();

                            // Campaign code logic
                            String referrerUrl = response.getInstallReferrer();
                            long referrerClickTime = response.getReferrerClickTimestampSeconds();
                            long appInstallTime = response.getInstallBeginTimestampSeconds();
                            boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                            String appVersion = response.getInstallVersion();

                            Log.d("examplecorp/chat", "onInstallReferrerSetupFinished: referrerUrl " + referrerUrl + " referrerClickTime " + referrerClickTime + " appInstallTime " + appInstallTime + " instantExperienceLaunched " + instantExperienceLaunched + " appVersion " + appVersion);
                            // Example: "utm_source=x&utm_content=abc" splits into "utm_source=x"
                            // and "utm_content=abc". The second contains utm_content and splits on
                            // '=' to give shortCode "abc". If several parts match, the last one
                            // wins, and anything after a second '=' is dropped.
                            String[] params = referrerUrl.split("&");

                            for (String param : params) {
                                if (param.contains("utm_content")) {
                                    String[] val = param.split("=");
                                    // "utm_content" or "utm_content=" give one element, because
                                    // split drops trailing empty strings, so such parts are
                                    // skipped.
                                    if (val.length < 2) {
                                        continue;
                                    }
                                    shortCode = val[1];
                                    Log.d("examplecorp/chat", "onInstallReferrerSetupFinished: shortCode " + val[1]);
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            // A disconnect is ignored, with no reconnect, so the referrer is only read if the
            // first connection succeeds.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    /**
     * Builds a pending intent for the navigation_intent destination of the mobile_navigation
     * graph, with the share bundle as arguments, and sends it. finishAffinity then closes this
     * activity and those below it in the task, so the deep-linked screen handles the share.
     */
    private void sendNavigationIntent(Bundle bundle) {
        try {
            PendingIntent pendingIntent = new NavDeepLinkBuilder(getApplicationContext())
                    .setGraph(R.navigation.mobile_navigation)
                    .setDestination(R.id.navigation_intent)
                    .setArguments(bundle)
                    .createPendingIntent();
            pendingIntent.send();
            finishAffinity();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private void openPlayStorePage() {
        final String userAppPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + userAppPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + userAppPackageName)));
        }
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and blocks swipe-open until unlockDrawer is
     * called.
     */
    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Called by the versionInfo observer. The banner is shown only when
     * MainViewModel.hasNewUpdate() is true and is hidden otherwise.
     */
    private void handleNewUpdateUI() {
        if (mViewModel.hasNewUpdate()) {
            updateAvailableContainer.setVisibility(View.VISIBLE);
            txtUpdateText.setText("New update available");
        } else {
            updateAvailableContainer.setVisibility(View.GONE);
        }
    }

    /**
     * fab.hide() animates the button out, while the bar and nav view vanish at once.
     */
    public void hideBottomBar() {
        bottomAppBar.setVisibility(View.GONE);
        navView.setVisibility(View.GONE);
        fab.hide();
    }

    /**
     * Sets GONE on all three views directly; unlike hideBottomBar it does not go through
     * fab.hide().
     */
    public void hideBottomBarWithAnimation() {

        bottomAppBar.setVisibility(View.GONE);
        navView.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
    }

    /**
     * Direct visibility change for all three views; showBottomBar uses fab.show(), which animates
     * the button in.
     */
    public void showBottomBarWithAnimation() {
        bottomAppBar.setVisibility(View.VISIBLE);
        navView.setVisibility(View.VISIBLE);


        fab.setVisibility(View.VISIBLE);

    }

    public void showBottomBar() {
        bottomAppBar.setVisibility(View.VISIBLE);
        navView.setVisibility(View.VISIBLE);
        fab.show();
    }

    /**
     * Finds the views, then fetches the view models and caches the application object.
     */
    private void init() {
        navView = findViewById(R.id.nav_view);
        bottomAppBar = findViewById(R.id.bottomAppBar);
        fab = findViewById(R.id.fab);
        // Removes the navigation view's own background.
        navView.setBackground(null);
        // The third menu item (index 2) is made non-checkable, so selecting it never leaves it
        // marked as checked.
        navView.getMenu().getItem(2).setCheckable(false);

        txtUpdateText = findViewById(R.id.txtUpdateText);
        btnUpdateNow = findViewById(R.id.btnUpdateNow);

        updateAvailableContainer = findViewById(R.id.updateAvailableContainer);

        application = (MyApplication) getApplication();

        // Scoped to this activity, so these instances survive configuration changes and are shared
        // with any fragment that asks with the activity as owner.
        mViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        notificationsViewModel = new ViewModelProvider(this).get(NotificationsViewModel.class);
        chatsViewModel = new ViewModelProvider(this).get(ChatsViewModel.class);
        programFullViewModel = new ViewModelProvider(this).get(ProgramFullViewModel.class);
    }

    private void setupNavDrawer() {
        // The drawer fragment is declared in the layout and found by id, then cast to
        // MainDrawerFragment for the click-listener registration in onCreate.
        drawerFragment = (MainDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.main_drawer_fragment);

        drawerLayout = findViewById(R.id.main_drawer_layout);
    }

    @Override
    public void addLifeCycleCallBack(YouTubePlayerView youTubePlayerView) {
        // Registers the player view as a lifecycle observer, so it follows this activity's
        // lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);
    }


    /**
     * Skipped entirely for logged-out users. Otherwise it fetches the FCM token asynchronously and
     * uploads it through saveDeviceToken; a failed fetch is only logged.
     */
    public void refreshFirebaseToken() {
        if (!((MyApplication) getApplication()).isUserLoggedIn()) {
            return;
        }
        Log.e("examplecorp/chat", "Getting firebase token");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.e("examplecorp/chat", "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    // Inside the lambda, this is still the activity, which is passed as the
                    // response handler's context.
                    socketConnection.saveDeviceToken(token, new SocketResponseHandler(this) {
                        @Override
                        public void onFailed() {
                            Log.e("examplecorp/chat", "Token is " + token);
                        }

                        @Override
                        public void onSuccess() {
                            super.onSuccess();
                        }
                    });
                });
    }

    /**
     * The deep link is built from navController's graph, and sending the pending intent re-enters
     * the app at navigation_account.
     */
    public void openAccountFragment() {
        try {
            PendingIntent pendingIntent = navController.createDeepLink()
                    .setDestination(R.id.navigation_account)
                    .createPendingIntent();
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only postId carries data; the other keys are set explicitly to null or false so the
     * destination gets every argument it reads.
     */
    public void openPostFragment(String postId) {
        try {
            Bundle args = new Bundle();
            args.putSerializable("community", null);
            args.putSerializable("post", null);
            args.putSerializable("postId", postId);
            args.putSerializable("autoFocus", false);
            args.putSerializable("userPostReactions", null);

            PendingIntent pendingIntent = navController.createDeepLink()
                    .setDestination(R.id.postFragment)
                    .setArguments(args)
                    .createPendingIntent();
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens navigation_town_landing by community id alone; community and userCommunity are passed
     * as null.
     */
    public void openCommunityLanding(String communityId) {
        try {
            Bundle args = new Bundle();
            args.putSerializable("communityId", communityId);
            args.putSerializable("community", null);
            args.putSerializable("userCommunity", null);

            PendingIntent pendingIntent = navController.createDeepLink()
                    .setDestination(R.id.navigation_town_landing)
                    .setArguments(args)
                    .createPendingIntent();
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigned in init(); public so other screens can show, hide or select items on the bottom
     * navigation.
     */
    public BottomNavigationView navView;


    /**
     * getSupportActionBar returns null when the theme provides no action bar.
     */
    public ActionBar actionBar;
    private MainViewModel mViewModel;
    public NavController navController;
    public MainDrawerFragment drawerFragment;
    private ConstraintLayout updateAvailableContainer;
    private NotificationsViewModel notificationsViewModel;
    private ProgramFullViewModel programFullViewModel;

    public Community community;
    private TextView txtUpdateText;


    /**
     * Expects a response like {"versionInfo":{"info":{...}}}. If either level is missing it logs
     * and returns. Otherwise the inner info object is stored in MainViewModel, whose
     * getVersionInfo LiveData is what the banner observer watches.
     */
    private void checkForUpdates() {
        socketConnection.getVersionDetails(new SocketResponseHandler(this) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.d("examplecorp/chat", "Failed to get version details");
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                try {
                    JSONObject obj = JSONUtils.getJSONObject(response, "versionInfo");
                    if (obj != null) {
                        obj = JSONUtils.getJSONObject(obj, "info");
                    }
                    if (obj == null) {
                        Log.e("examplecorp/chat", "Failed to get version info: " + response.toString());
                        return;
                    }
                    mViewModel.setVersionInfo(obj);
                } catch (JSONException e) {
                    Log.e("examplecorp/chat", "Failed to parse version info JSON: " + response.toString());
                }
            }
        });
    }

    /**
     * All observers are tied to this activity's lifecycle. Example: an unread count of 3 shows a
     * red badge with white "3", and 0 removes the badge if one exists.
     */
    private void configureViewModelObservers() {
        mViewModel.getVersionInfo().observe(this, versionInfo -> {
            handleNewUpdateUI();
        });
        notificationsViewModel.getUnreadCount().observe(this, unreadCount -> {
            // Notifications need a count above zero; the chats check below uses != 0, so a
            // negative chat count would still show a badge.
            if (unreadCount > 0) {
                BadgeDrawable badge = navView.getOrCreateBadge(R.id.navigation_notification);
                badge.setNumber(unreadCount);
                badge.setBackgroundColor(Color.RED);
                badge.setBadgeTextColor(Color.WHITE);
            } else {
                if (navView.getBadge(R.id.navigation_notification) != null) {
                    navView.removeBadge(R.id.navigation_notification);
                }
            }
        });
        chatsViewModel.getUnreadCount().observe(this, unreadCount -> {
            if (unreadCount != 0) {
                BadgeDrawable badge = navView.getOrCreateBadge(R.id.navigation_chats);
                badge.setNumber(unreadCount);
                badge.setBackgroundColor(Color.RED);
                badge.setBadgeTextColor(Color.WHITE);
            } else {
                if (navView.getBadge(R.id.navigation_chats) != null) {
                    navView.removeBadge(R.id.navigation_chats);
                }
            }
        });
    }

    /**
     * Channels exist only on API 26+. The channel is created once, when its id is not yet
     * registered, with high importance and lights enabled.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel("paper_town_notifications_default") == null) {
                // The second constructor argument is the channel's user-visible name, so the
                // description string resource is shown as the name.
                NotificationChannel channel = new NotificationChannel(
                        "paper_town_notifications_default",
                        getString(R.string.notifications_default_channel_description),
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.enableLights(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Undoes what onResume set up. The receiver is removed first so no badge updates arrive after
     * pausing. Then the service stops, "offline" is sent and the minimize event is logged.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Log.d("examplecorp/chat", "onPause: called main ");
        if (heartBeatReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(heartBeatReceiver);
            heartBeatReceiver = null;
        }
        stopHeartBeatService();
        sendUserStatus();
        AnalyticsUtils.log("app_minimized");
    }

    /**
     * Sends status "offline" on every pause, using the application context for the response
     * handler; success only logs the response.
     */
    private void sendUserStatus() {
        socketConnection.setUserStatus("offline", new SocketResponseHandler(getApplicationContext()) {
            @Override
            public void onFailed() {
                super.onFailed();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d("examplecorp/chat", "onSuccess: " + getResponse());
            }
        });
    }

    /**
     * Runs on every return to the foreground: a fresh version check plus a new bind, start and
     * receiver for the heartbeat service.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkForUpdates();
        startHeartBeatService();
    }

    /**
     * Public, so other code can stop the heartbeat. It both stops the started service and unbinds,
     * using the same connection object that startHeartBeatService bound with.
     */
    public void stopHeartBeatService() {
        Intent serviceIntent = new Intent(this, HeartBeatService.class);
        stopService(serviceIntent);
        unbindService(connection);
    }

    /**
     * Binds and also starts the service, so it keeps running after unbinding until stopService is
     * called. Any exception closes the whole task through finishAffinity.
     */
    private void startHeartBeatService() {
        try {
            Intent serviceIntent = new Intent(this, HeartBeatService.class);
            bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            startService(serviceIntent);
            // A new receiver is created on each resume and registered for local broadcasts with
            // action "heartbeat_filter"; onPause unregisters it and drops the reference.
            heartBeatReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Bundle.getInt returns 0 for a missing key, so an absent count clears that
                    // badge.
                    int unreadNotifications = intent.getExtras().getInt("unreadNotifications");
                    int unreadChats = intent.getExtras().getInt("unreadChats");

                    notificationsViewModel.setUnreadCount(unreadNotifications);
                    chatsViewModel.setUnreadCount(unreadChats);

                    // Records each heartbeat's refresh time as a UTC timestamp string in
                    // preferences.
                    AppUtils.saveToPreferences(context, "last_notifications_refresh_dt", DateUtils.toString(new DateTime().withZone(DateTimeZone.UTC)));
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(heartBeatReceiver, new IntentFilter("heartbeat_filter"));
        } catch (Exception ex) {
            ex.printStackTrace();
            finishAffinity();
        }
    }

    /**
     * Set from the LocalBinder in onServiceConnected; a disconnect only clears isServiceBind and
     * leaves this reference in place.
     */
    HeartBeatService heartBeatService;
    private BroadcastReceiver heartBeatReceiver;
    public boolean isServiceBind = false;
    /**
     * One shared connection object, because unbindService has to receive the same instance that
     * bindService used.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            Log.d("examplecorp/chat", "onServiceConnected: called");
            HeartBeatService.LocalBinder binder = (HeartBeatService.LocalBinder) iBinder;
            heartBeatService = binder.getService();
            isServiceBind = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            isServiceBind = false;
        }
    };


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Glide.with(applicationContext) gives the application-level request manager, so this
        // pauses requests started with the application context, not just this activity's.
        Glide.with(getApplicationContext()).pauseRequests();
        if (installReferrerClient != null) {
            installReferrerClient.endConnection();
        }
    }


    /**
     * Reads the pending payment from preferences and verifies it according to mode. Any other
     * mode, including the default "none", verifies nothing. resetPrefs runs right away, before the
     * server replies; the verification handlers only use values passed in as arguments.
     */
    @Override
    public void onPaymentSuccess(String s, PaymentData paymentData) {
        Log.e("examplecorp/chat", "onPaymentSuccess: " + s + " payment data " + paymentData);
        AnalyticsUtils.log("program_payment_success");
        getPrefs();
        if (type.equals("program_order")) {
            programOrderSuccess(paymentData);
        } else if (type.equals("subscription_plan")) {
            subscriptionPlanSuccess(paymentData, communityId, pricingPlanId, rzpSubscriptionId);
        } else if (type.equals("subscription_one_time")) {
            subscriptionOneTimeSuccess(paymentData, communityId, pricingPlanId, rzpOrderId);
        }
        resetPrefs();

    }

    /**
     * Returns mode to "none" and stores null for every id, so a later callback without new
     * preferences dispatches nothing.
     */
    private void resetPrefs() {
        AppUtils.saveToCustomStringPreferences(getApplicationContext(), "payment_prefs", "mode", "none");
        AppUtils.saveToCustomStringPreferences(getApplicationContext(), "payment_prefs", "communityId", null);
        AppUtils.saveToCustomStringPreferences(getApplicationContext(), "payment_prefs", "pricingPlanId", null);
        AppUtils.saveToCustomStringPreferences(getApplicationContext(), "payment_prefs", "rzpSubscriptionId", null);
        AppUtils.saveToCustomStringPreferences(getApplicationContext(), "payment_prefs", "rzpOrderId", null);
    }

    /**
     * mode defaults to "none" and each id defaults to null when the key was never written.
     */
    private void getPrefs() {
        type = AppUtils.getFromCustomStringPreferences(getApplicationContext(), "payment_prefs", "mode", "none");
        communityId = AppUtils.getFromCustomStringPreferences(getApplicationContext(), "payment_prefs", "communityId", null);
        pricingPlanId = AppUtils.getFromCustomStringPreferences(getApplicationContext(), "payment_prefs", "pricingPlanId", null);
        rzpSubscriptionId = AppUtils.getFromCustomStringPreferences(getApplicationContext(), "payment_prefs", "rzpSubscriptionId", null);
        rzpOrderId = AppUtils.getFromCustomStringPreferences(getApplicationContext(), "payment_prefs", "rzpOrderId", null);
    }

    private void subscriptionOneTimeSuccess(PaymentData paymentData, String communityId, String pricingPlanId, String rzpOrderId) {

        // One-time payment: the order id goes in the third slot and the subscription slot gets "".
        // subscriptionPlanSuccess fills these the other way round.
        socketConnection.verifyCommunityPayment(communityId, pricingPlanId, rzpOrderId, "", paymentData.getPaymentId(), paymentData.getSignature(), new SocketResponseHandler(this) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("examplecorp/chat", "onFailed: Verify community payment Failed");
                AppUtils.showToast(getApplicationContext(), "Payment Failed", false);
                onPaymentEventListener.onPaymentFailed(communityId);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.e("examplecorp/chat", "onSuccess: " + getResponse());
                AppUtils.showToast(getApplicationContext(), "You have joined the community", true);
                onPaymentEventListener.onPaymentSuccess(communityId);
            }
        });
    }

    private void subscriptionPlanSuccess(PaymentData paymentData, String communityId, String pricingPlanId, String rzpSubscriptionId) {

        // Subscription payment: the order-id slot is "" and the stored subscription id fills the
        // fourth slot.
        socketConnection.verifyCommunityPayment(communityId, pricingPlanId, "", rzpSubscriptionId, paymentData.getPaymentId(), paymentData.getSignature(), new SocketResponseHandler(this) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("examplecorp/chat", "onFailed: Verify community payment Failed");
                AppUtils.showToast(getApplicationContext(), "Payment Failed", false);
                onPaymentEventListener.onPaymentFailed(communityId);
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                AppUtils.showToast(getApplicationContext(), "You have joined the community", true);
                Log.e("examplecorp/chat", "onSuccess: " + getResponse());
                onPaymentEventListener.onPaymentSuccess(communityId);

            }
        });
    }

    /**
     * Unlike the community flows, the order id comes from Razorpay's PaymentData instead of the
     * stored preferences.
     */
    private void programOrderSuccess(PaymentData paymentData) {

        socketConnection.verifyProgramPayment(paymentData.getOrderId(), paymentData.getPaymentId(), paymentData.getSignature(), new SocketResponseHandler(this) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("examplecorp/chat", "onFailed: Verify Program Payment Failed");
                Bundle bundle = new Bundle();
                // The failure reason sent to analytics is the message of the exception the
                // response handler captured.
                bundle.putString("error", getException().getMessage());
                AnalyticsUtils.log("program_payment_validation_failed", bundle);
                AppUtils.showToast(getApplicationContext(), "Payment Failed", false);
                onPaymentEventListener.onPaymentFailed("");

            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.e("examplecorp/chat", "onSuccess: " + getResponse());
                try {
                    // A missing or unparsable "userProgram" counts as failed validation. It logs
                    // analytics and shows a toast, but the listener is not told.
                    UserProgram userProgram = JSONUtils.parseUserProgram(JSONUtils.getJSONObject(getResponse(), "userProgram"));
                    if(userProgram == null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("error", "Validation failed at server");
                        AnalyticsUtils.log("program_payment_validation_failed", bundle);
                        AppUtils.showToast(getApplicationContext(), "Payment Failed", false);
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("programId", userProgram.getProgramId());
                    AnalyticsUtils.log("program_payment_validation_success", bundle);
                    // On success, the program is pushed into the activity-scoped
                    // ProgramFullViewModel before the listener is called.
                    programFullViewModel.setUserProgram(userProgram);
                    onPaymentEventListener.onPaymentSuccess("");
                } catch (JSONException e) {
                    // A JSON error is only printed, so the listener receives neither success nor
                    // failure.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only "mode" is reset here; the stored ids remain until the next success resets them. The
     * listener hears about the failure before the server is told about the order through
     * programPaymentFailed.
     */
    @Override
    public void onPaymentError(int i, String s, PaymentData paymentData) {
        Log.e("examplecorp/chat", "onPaymentError: " + s);
        try {
            AppUtils.saveToCustomStringPreferences(getApplicationContext(), "payment_prefs", "mode", "none");
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", i);
            bundle.putString("error", s);
            AnalyticsUtils.log("program_payment_failed", bundle);
            onPaymentEventListener.onPaymentFailed("");

            socketConnection.programPaymentFailed(paymentData.getOrderId(), new SocketResponseHandler(this) {
                @Override
                public void onFailed() {
                    super.onFailed();
                    Log.e("examplecorp/chat", "onFailed: program payment failed ");
                }

                @Override
                public void onSuccess() {
                    super.onSuccess();
                    Log.e("examplecorp/chat", "onSuccess: " + getResponse());
                }
            });
        } catch (Exception e) {
            // Any exception in the block, including in the server report, ends with a "Payment
            // Failed" toast.
            e.printStackTrace();
            AppUtils.showToast(getApplicationContext(), "Payment Failed", false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Log.e("examplecorp/chat", "A menu item was selected");
        int id = item.getItemId();
        // The toolbar's up arrow is routed to the back-press dispatcher, so it behaves like the
        // system back button, including any registered back callbacks.
        if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onExploreClick() {
        // Selecting the already-selected item would take the reselect path instead of normal
        // selection, so the check skips it; the drawer closes either way.
        if (navView.getSelectedItemId() != R.id.navigation_town) {
            navView.setSelectedItemId(R.id.navigation_town);
        }
        drawerLayout.close();
    }

    @Override
    public void onCreatePostClick() {
        Log.d("examplecorp/chat", "onExploreClick: create post click");
        // Same pattern as onExploreClick, aimed at the create-post destination.
        if (navView.getSelectedItemId() != R.id.navigation_create_post_new) {
            navView.setSelectedItemId(R.id.navigation_create_post_new);
        }
        drawerLayout.close();
    }

    @Override
    public void onNotificationClick() {
        Log.d("examplecorp/chat", "onExploreClick: notification click");
        // Selects the notifications tab only when it is not already current, then closes the
        // drawer.
        if (navView.getSelectedItemId() != R.id.navigation_notification) {
            navView.setSelectedItemId(R.id.navigation_notification);
        }
        drawerLayout.close();
    }

    @Override
    public void onChatsClick() {
        Log.d("examplecorp/chat", "onExploreClick: chats click");
        // Selects the chats tab only when it is not already current, then closes the drawer.
        if (navView.getSelectedItemId() != R.id.navigation_chats) {
            navView.setSelectedItemId(R.id.navigation_chats);
        }
        drawerLayout.close();
    }

    /**
     * Same selection as onExploreClick but leaves the drawer as it is; it is not one of the drawer
     * listener overrides.
     */
    public void onTownClick() {
        Log.d("examplecorp/chat", "onExploreClick: chats click");
        if (navView.getSelectedItemId() != R.id.navigation_town) {
            navView.setSelectedItemId(R.id.navigation_town);
        }
    }

}
