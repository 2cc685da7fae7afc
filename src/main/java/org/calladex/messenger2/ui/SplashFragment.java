/*
 * Picks the first screen of the app and navigates there from a splash view. It reads the extras of
 * the intent that launched the host activity. If one of four known ids is present, it fires a deep
 * link into the navigation graph, preferring a post, then a community, then a chat dialog, then a
 * profile. Otherwise it runs the default flow. That flow shows onboarding until a stored flag
 * marks it done, and then goes to home or login depending on the application's login state.
 * Delayed moves wait one second on a plain background thread and then post the navigation back to
 * the UI thread.
 */
package org.calladex.messenger2.ui;

import android.app.PendingIntent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavDeepLinkBuilder;
import androidx.navigation.fragment.NavHostFragment;

import org.calladex.messenger2.MainActivity;
import org.calladex.messenger2.MyApplication;
import org.calladex.messenger2.R;
import org.calladex.messenger2.utils.AnalyticsUtils;
import org.calladex.messenger2.utils.AppUtils;

public class SplashFragment extends Fragment {

    /**
     * Inflated layout, kept only to be returned from onCreateView and released again in onDetach.
     */
    private View root;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host is MainActivity; the splash hides the bottom bar so only the
        // splash layout shows.
        if(getActivity()!=null)
        {

            ((MainActivity) getActivity()).hideBottomBar();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root =  inflater.inflate(R.layout.splash_fragment, container, false);

        AnalyticsUtils.logScreenView("splash","Splash Screen");

        // A non-null extras bundle chooses the deep-link branch, where the default flow runs
        // without a delay; a null bundle chooses the delayed default flow.
        Bundle extras = getActivity().getIntent().getExtras();
        Log.d("appco/chat", "onCreateView: message ");
        if(extras != null){
            try {

                // The empty-string default lets each length check below treat a missing key the
                // same as an empty value.
                String postId = extras.getString("postId","");
                String communityId = extras.getString("communityId","");
                String otherUserId = extras.getString("otherUserId","");
                String chatDialogId = extras.getString("chatDialogId","");

                Log.e("appco/chat", "onCreateView: "
                        +"postId "+postId+" communityId "+communityId+" otherUserId "+otherUserId+" chatDialogId "+chatDialogId );

                // Only the first non-empty id in this chain is used: with postId "42" and
                // communityId "7", only the post screen opens.
                if(postId.length()>0){

                    Bundle bundle = new Bundle();
                    bundle.putString("postId", postId);
                    PendingIntent pendingIntent = new NavDeepLinkBuilder(getContext())
                            .setGraph(R.navigation.mobile_navigation)
                            .setDestination(R.id.navigation_post)
                            .setArguments(bundle)
                            .createPendingIntent();
                    // send() starts the deep link; if the PendingIntent was canceled, the
                    // exception is only printed and the splash stays on screen with no navigation.
                    pendingIntent.send();
                }else if(communityId.length()>0){

                    Bundle bundle = new Bundle();
                    bundle.putString("communityId", communityId);
                    PendingIntent pendingIntent = new NavDeepLinkBuilder(getContext())
                            .setGraph(R.navigation.mobile_navigation)
                            .setDestination(R.id.navigation_town_landing)
                            .setArguments(bundle)
                            .createPendingIntent();
                    pendingIntent.send();
                }else if(chatDialogId.length()>0){

                    Bundle bundle = new Bundle();
                    // The chat dialog destination receives the id under the argument name
                    // "openWithDialogId", not "chatDialogId".
                    bundle.putString("openWithDialogId", chatDialogId);
                    PendingIntent pendingIntent = new NavDeepLinkBuilder(getContext())
                            .setGraph(R.navigation.mobile_navigation)
                            .setDestination(R.id.navigation_chat_dialog)
                            .setArguments(bundle)
                            .createPendingIntent();
                    pendingIntent.send();
                }else if(otherUserId.length()>0){

                    Bundle bundle = new Bundle();
                    bundle.putString("otherUserId", otherUserId);
                    PendingIntent pendingIntent = new NavDeepLinkBuilder(getContext())
                            .setGraph(R.navigation.mobile_navigation)
                            .setDestination(R.id.navigation_profile)
                            .setArguments(bundle)
                            .createPendingIntent();
                    pendingIntent.send();
                }else{

                    // Extras exist but carry none of the four ids, so the default flow runs
                    // without the one-second wait on the home/login path.
                    runDefaultFlow(true);
                }

            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        else{

            // No extras at all, so the home/login move waits one second before navigating.
            runDefaultFlow(false);

        }



        return root;
    }


    /**
     * The sleep runs off the main thread, so the view is not blocked. The activity and the parent
     * fragment are checked again after the wait because the fragment may have been detached
     * meanwhile; in that case nothing happens.
     */
    private void runOnboardingScreens(){

        Thread t = new Thread() {
            public void run() {
                try {
                    sleep(1000);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (getParentFragment() != null) {
                                NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_splashFragment_to_navigation_onboarding);
                            }
                        });
                    }
                } catch (InterruptedException  e) {
                    Log.e("appco/chat", "Thread interrupted, failed at splash fragment");
                }
            }
        };
        t.start();
    }

    /**
     * goImmediately only changes the home/login path; the onboarding path always waits one second.
     */
    private void runDefaultFlow(boolean goImmediately){

        if(goImmediately){

            // The stored int defaults to 0 when missing, so a fresh install counts as not
            // onboarded; any non-zero value skips onboarding.
            int isOnboarding = AppUtils.getFromCustomIntPreferences(getContext(), "onboarding_pref", "isDone", 0);
            if(isOnboarding == 0){

                runOnboardingScreens();


            }else{

                goToNextPage();
            }

        }else{

            int isOnboarding = AppUtils.getFromCustomIntPreferences(getContext(), "onboarding_pref", "isDone", 0);

            if(isOnboarding == 0){

                runOnboardingScreens();
            }else{
                // Same one-second delay and UI-thread hand-off as in runOnboardingScreens, but the
                // target is home or login.
                Thread t = new Thread() {

                    public void run() {

                        try {
                            sleep(1000);
                            if(getActivity()!=null){

                                getActivity().runOnUiThread(() -> {

                                    goToNextPage();
                                });
                            }

                        } catch (InterruptedException e) {

                            Log.e("appco/chat", "Thread interrupted, failed at splash fragment" );

                        }

                    }
                };

                t.start();
            }
        }
    }

    /**
     * Any exception, such as a failed cast of the application, is logged and swallowed, so the
     * splash stays on screen.
     */
    private void goToNextPage(){

        try{
            if(getActivity()!=null){

                MyApplication app = (MyApplication)getActivity().getApplication();

                // Assumes the application class is MyApplication; its login state alone decides
                // between home and login.
                if(app.isUserLoggedIn()){

                    goToHome();
                }else{

                    goToLogin();
                }
            }


        }catch (Exception e){

            Log.e("appco/chat", "Failed at splash fragment, cannot go to next page due to some issue" );
        }
    }

    private void goToHome(){

        // The NavController is looked up from the parent fragment; without a parent no navigation
        // occurs.
        if(getParentFragment()!=null){

            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_splashFragment_to_navigation_home_new);
        }
    }

    private void goToLogin(){

        if(getParentFragment()!=null){

            NavHostFragment.findNavController(getParentFragment()).navigate(R.id.action_splashFragment_to_navigation_login);

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the view reference so the detached fragment no longer holds its layout.
        root = null;
    }
}
