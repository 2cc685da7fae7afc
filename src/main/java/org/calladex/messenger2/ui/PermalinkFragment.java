/*
 * Routes an incoming link to the right screen of the app and then closes the current task. When
 * the view is created, it reads the link fields from its arguments and sends logged-out users to
 * login. Otherwise it picks a target in a fixed order: short code, post id, URL slug, community
 * id, program id. Short codes and program ids are first resolved over the socket connection, while
 * the other cases build a deep link straight away. A successful route ends by sending a
 * NavDeepLinkBuilder pending intent and calling finishAffinity, and a failed lookup or unresolved
 * link falls back to the home screen.
 */
package org.calladex.messenger2.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavDeepLinkBuilder;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Permalink;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.Program;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.models.UserProgram;
import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.calladex.messenger2.utils.AppUtils;
import org.calladex.messenger2.utils.JSONUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PermalinkFragment extends Fragment {

    private PermalinkViewModel mViewModel;
    private Context context;
    private MainActivity activity;
    private MyApplication application;
    private SocketConnection socketConnection;

    /**
     * Link fields read from the arguments by getArgumentData. getArgumentData can rewrite them
     * from urlSlug, and userId is only ever set from a "users/" slug.
     */
    private String shortCode;
    private String postId;
    private String communityId;
    private String urlSlug;
    private String userId;
    private String programId;
    /**
     * Objects resolved from socket responses. The short code path sets the first four, and the
     * program id path sets program and userProgram.
     */
    private Community community = null;
    private User user = null;
    private Post post = null;
    private Program program = null;
    private UserProgram userProgram = null;

    /**
     * Caches the context, host activity, application and socket singleton that the navigation
     * methods use. The cast assumes the host is MainActivity. With no activity attached it returns
     * early and leaves application and socketConnection null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (MainActivity) getActivity();
        if (this.activity == null) return;
        this.application = (MyApplication) activity.getApplication();
        this.socketConnection = SocketConnection.getInstance();
    }

    /**
     * Locks the navigation drawer and hides the bottom bar while the link is being routed. Nothing
     * happens when no activity is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).lockDrawer();
            ((MainActivity) getActivity()).hideBottomBar();
        }
    }

    /**
     * Decides where the link goes. The first non-null field in the order below wins, so a link
     * carrying both a shortCode and a postId is resolved by short code.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mViewModel = new ViewModelProvider(this).get(PermalinkViewModel.class);
        View root = inflater.inflate(R.layout.permalink_fragment, container, false);
        // Must run before the checks below because it can move part of urlSlug into another field.
        // For example, urlSlug "posts/p9" becomes postId "p9" with urlSlug null, so the postId
        // branch runs instead of the slug switch.
        getArgumentData();

        // Logged-out users always go to login, whatever the link holds.
        if (!application.isUserLoggedIn()) {
            goToLogin();
        } else if (shortCode != null) {
            shortCodeEvent();
        } else if (postId != null) {
            postIdEvent();
        } else if (urlSlug != null) {
            // Known slugs map to fixed destinations. Any other slug is treated as a town landing
            // page slug and is passed on as given.
            switch (urlSlug) {
                case "privacy":
                    goTo(R.id.navigation_web_fragment);
                    break;
                case "account":
                    goTo(R.id.navigation_account);
                    break;
                case "chats":
                    goTo(R.id.navigation_chats);
                    break;
                case "create-post":
                    goTo(R.id.navigation_create_post_new);
                    break;
                case "home":
                    goTo(R.id.navigation_home);
                    break;
                case "notifications":
                    goTo(R.id.navigation_notification);
                    break;
                // "users" is produced by getArgumentData from a "users/<id>" slug, and goTo then
                // passes that id as otherUserId.
                case "users":
                    goTo(R.id.navigation_profile);
                    break;
                default:
                    landingPageEvent(urlSlug, null);
            }
        } else if (communityId != null) {
            landingPageEvent(null, communityId);
        } else if (programId != null) {
            programPageEvent(programId);
        } else {
            // Reached when no link field is set, so the fragment just stays on its empty layout.
            Log.e("messenger/chat", "Don't know what do !!");
        }

        return root;
    }

    /**
     * Opens a top-level destination through a deep link and then finishes the current activity
     * stack. Only the web and profile destinations get arguments; every other destination is built
     * with a null arguments bundle.
     */
    private void goTo(int fragment) {
        try {
            Bundle bundle = new Bundle();
            if (fragment == R.id.navigation_web_fragment) {
                bundle.putString("url", "https://app.example/privacy");
            } else if (fragment == R.id.navigation_profile) {
                bundle.putString("otherUserId", userId);
            } else {
                bundle = null;
            }
            NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(context)
                    .setGraph(R.navigation.mobile_navigation)
                    .setDestination(fragment)
                    .setArguments(bundle);
            deepLinkBuilder.createPendingIntent().send();
            // finishAffinity closes this activity and those below it with the same affinity, so
            // Back does not return to the permalink screen. If the intent was cancelled this line
            // is skipped and the exception is only printed.
            activity.finishAffinity();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same deep-link-then-finish pattern as goTo, aimed at the login destination with no
     * arguments.
     */
    private void goToLogin() {
        try {
            NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(context)
                    .setGraph(R.navigation.mobile_navigation)
                    .setDestination(R.id.navigation_login);
            deepLinkBuilder.createPendingIntent().send();
            activity.finishAffinity();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches a program by id over the socket and opens the full program screen with the parsed
     * Program and UserProgram. On a failed request it shows a toast and goes home.
     */
    private void programPageEvent(String programId) {
        socketConnection.getProgramById(programId, new SocketResponseHandler(activity){
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("messenger/chat", "onFailed: program by id event failed");
                AppUtils.showToast(PermalinkFragment.this.context, "Link is not working", false);
                goToHome();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                JSONObject response = getResponse();
                try {
                    program = JSONUtils.parseProgram(response.getJSONObject("program"));
                    // isNull is true for a missing key as well as for a JSON null. Either case
                    // leaves userProgram null, and the bundle then carries null for it.
                    if (response.isNull("userProgram")) {
                        userProgram = null;
                    } else {
                        userProgram = JSONUtils.parseUserProgram(response.getJSONObject("userProgram"));
                    }

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("program", program);
                    bundle.putSerializable("userProgram", userProgram);
                    NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(PermalinkFragment.this.context)
                            .setGraph(R.navigation.mobile_navigation)
                            .setDestination(R.id.navigation_program_full_new)
                            .setArguments(bundle);
                    deepLinkBuilder.createPendingIntent().send();
                    PermalinkFragment.this.activity.finishAffinity();
                }catch (JSONException | PendingIntent.CanceledException e){
                    e.printStackTrace();
                    goToHome();
                }
            }
        });
    }

    /**
     * Opens the town landing page keyed by slug, or by community id when the slug is null; the
     * slug wins if both are given. The launch happens on a new thread after a 1000 ms sleep.
     */
    private void landingPageEvent(String urlSlug, String communityId) {
        Bundle bundle = new Bundle();
        if (urlSlug != null)
            bundle.putString("urlSlug", urlSlug);
        else if (communityId != null)
            bundle.putString("communityId", communityId);

        new Thread() {
            public void run() {
                try {
                    sleep(1000);
                    NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(context)
                            .setGraph(R.navigation.mobile_navigation)
                            .setDestination(R.id.navigation_town_landing)
                            .setArguments(bundle);
                    deepLinkBuilder.createPendingIntent().send();
                    activity.finishAffinity();
                } catch (InterruptedException | PendingIntent.CanceledException e) {
                    // An interrupted sleep or a cancelled intent sends the user home instead.
                    e.printStackTrace();
                    goToHome();
                }
            }
        }.start();
    }

    /**
     * Opens the post screen for postId after the same one-second delay on a new thread that
     * landingPageEvent uses.
     */
    private void postIdEvent() {

        new Thread() {
            public void run() {
                try {
                    sleep(1000);
                    Bundle bundle = new Bundle();
                    // postId is read when the thread wakes, so it is the field's value at that
                    // moment.
                    bundle.putString("postId", postId);

                    NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(context)
                            .setGraph(R.navigation.mobile_navigation)
                            .setDestination(R.id.navigation_post)
                            .setArguments(bundle);
                    deepLinkBuilder.createPendingIntent().send();
                    activity.finishAffinity();
                } catch (InterruptedException | PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    goToHome();
                }
            }
        }.start();

    }

    //Get Permalink details
    private void shortCodeEvent() {
        // Resolves a short code to a Permalink over the socket and opens the screen for the first
        // object it carries, in this order: post, program, community, referral link type, user. A
        // permalink with none of these leads home.
        socketConnection.getPermalinkDetails(shortCode, new SocketResponseHandler(activity) {
            @Override
            public void onFailed() {
                super.onFailed();
                Log.e("messenger/chat", "onFailed: get permalink details");
                AppUtils.showToast(PermalinkFragment.this.context, "Failed to get permalink details", false);
                goToHome();
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.e("messenger/chat", "getArgumentData onSuccess: " + getResponse().toString());
                JSONObject response = getResponse();
                try {
                    //set Object type
                    Permalink permalink = JSONUtils.parsePermalink(response.getJSONObject("permalink"));
                    // Kept in fields so the branch chain below can test each one in turn.
                    community = permalink.getCommunity();
                    user = permalink.getUser();
                    post = permalink.getPost();
                    program = permalink.getProgram();
                    permalink.getLinkType();

                    //goto appropriate view using bundle
                    if (post != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("postId", post.getId());

                        NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(PermalinkFragment.this.context)
                                .setGraph(R.navigation.mobile_navigation)
                                .setDestination(R.id.navigation_post)
                                .setArguments(bundle);
                        deepLinkBuilder.createPendingIntent().send();
                        PermalinkFragment.this.activity.finishAffinity();
                    } else if (program != null) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("program", program);
                        // userProgram is the field's current value. Nothing on this path assigns
                        // it, so it is null unless programPageEvent set it earlier.
                        bundle.putSerializable("userProgram", userProgram);
                        NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(PermalinkFragment.this.context)
                                .setGraph(R.navigation.mobile_navigation)
                                .setDestination(R.id.navigation_program_full_new)
                                .setArguments(bundle);
                        deepLinkBuilder.createPendingIntent().send();
                        PermalinkFragment.this.activity.finishAffinity();
                    } else if (community != null) {
                        Bundle bundle = new Bundle();
                        // The landing page gets the whole Community object here, not the slug or
                        // id strings that landingPageEvent passes.
                        bundle.putSerializable("community", community);
                        NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(PermalinkFragment.this.context)
                                .setGraph(R.navigation.mobile_navigation)
                                .setDestination(R.id.navigation_town_landing)
                                .setArguments(bundle);
                        deepLinkBuilder.createPendingIntent().send();
                        PermalinkFragment.this.activity.finishAffinity();
                    } else if (permalink.getLinkType().equals("referral")) {
                        NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(PermalinkFragment.this.context)
                                .setGraph(R.navigation.mobile_navigation)
                                .setDestination(R.id.navigation_home_new);
                        deepLinkBuilder.createPendingIntent().send();
                        PermalinkFragment.this.activity.finishAffinity();
                    } else if (user != null) {
                        Bundle bundle = new Bundle();
                        // The profile gets the whole User under "user", not the "otherUserId"
                        // string that goTo passes.
                        bundle.putSerializable("user", user);
                        NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(PermalinkFragment.this.context)
                                .setGraph(R.navigation.mobile_navigation)
                                .setDestination(R.id.navigation_profile)
                                .setArguments(bundle);
                        deepLinkBuilder.createPendingIntent().send();
                        PermalinkFragment.this.activity.finishAffinity();
                    } else {
                        Log.e("messenger/chat", "onSuccess: getting null objects via short code event");
                        goToHome();
                    }
                } catch (JSONException | PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    goToHome();
                }
            }
        });
    }

    // For exception cases
    private void goToHome() {
        // Fallback for failed lookups and unresolved links. If even this intent is cancelled, the
        // error is only printed and the activity stays open.
        try {
            NavDeepLinkBuilder deepLinkBuilder = new NavDeepLinkBuilder(context)
                    .setGraph(R.navigation.mobile_navigation)
                    .setDestination(R.id.navigation_home);
            deepLinkBuilder.createPendingIntent().send();
            activity.finishAffinity();
        } catch (PendingIntent.CanceledException e1) {
            e1.printStackTrace();
        }
    }


    //------------- UTILITY FUNCTIONS START - STARTS -----------//
    private void getArgumentData() {
        // Copies link fields out of the fragment arguments, so getArguments() must be non-null
        // when this runs.
        shortCode = getArguments().getString("shortCode");
        postId = getArguments().getString("postId");
        communityId = getArguments().getString("communityId");
        urlSlug = getArguments().getString("urlSlug");
        // Only when MainActivity holds a non-empty shortCode are programId read and urlSlug split
        // into an id. Otherwise urlSlug is used exactly as given.
        if (((MainActivity) getActivity()).shortCode != null && ((MainActivity) getActivity()).shortCode.length() > 0){
            programId = getArguments().getString("programId");
            Log.d("messenger/chat", "getArgumentData: urlSlug " + urlSlug);
            if (urlSlug != null && urlSlug.startsWith("community/")) {
                // lastIndexOf keeps only the final path segment, so "community/a/b" gives
                // communityId "b". Clearing urlSlug lets the communityId branch of onCreateView
                // run.
                communityId = urlSlug.substring(urlSlug.lastIndexOf("/") + 1);
                urlSlug = null;
                Log.d("messenger/chat", "getArgumentData: communityID " + communityId + " urlSlug " + urlSlug);
            } else if (urlSlug != null && urlSlug.startsWith("programs/")) {
                programId = urlSlug.substring(urlSlug.lastIndexOf("/") + 1);
                urlSlug = null;
                Log.d("messenger/chat", "getArgumentData: programId " + programId + " urlSlug " + urlSlug);
            } else if (urlSlug != null && urlSlug.startsWith("posts/")) {
                postId = urlSlug.substring(urlSlug.lastIndexOf("/") + 1);
                urlSlug = null;
                Log.d("messenger/chat", "getArgumentData: postId " + postId + " urlSlug " + urlSlug);
            } else if (urlSlug != null && urlSlug.startsWith("l/")) {
                // "l/<code>" becomes shortCode, which outranks every other field in onCreateView.
                shortCode = urlSlug.substring(urlSlug.lastIndexOf("/") + 1);
                urlSlug = null;
                Log.d("messenger/chat", "getArgumentData: shortCode = " + shortCode);
            } else if (urlSlug != null && urlSlug.startsWith("privacy")) {
                // Any slug starting with "privacy", such as "privacy-policy", is normalised so
                // that it matches the "privacy" case.
                urlSlug = "privacy";
            } else if (urlSlug != null && urlSlug.startsWith("users/")) {
                userId = urlSlug.substring(urlSlug.lastIndexOf("/") + 1);
                // Unlike the id cases, urlSlug stays set (as "users"), so the slug switch routes
                // to the profile using userId.
                urlSlug = "users";
            }
            Log.d("messenger/chat", "getArgumentData: shortCode " + shortCode + " postId " + postId
                    + " commId " + communityId + " urlSlug " + urlSlug + " programId " + programId);
        }
    }
    //------------- UTILITY FUNCTIONS END - ENDS -----------//
}
