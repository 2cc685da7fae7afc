/*
 * Shows one trail in full. It reads a video flag and a video link from its arguments and passes
 * both on when the read button opens the play screen. A back press pops the navigation back stack.
 * Both navigation paths find the NavController from the parent fragment, so they work only while
 * this fragment has a parent.
 */
package org.calladex.messenger2.ui.explore.community.trail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.button.MaterialButton;

import org.calladex.messenger2.R;

public class TrailFullFragment extends Fragment {

    private TrailFullViewModel mViewModel;

    private MaterialButton mReadBtn;

    private boolean hasVideo;
    private String ytLink;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_trail_full, container, false);

        // Without arguments, ytLink stays null and hasVideo stays false, and these defaults are
        // forwarded unchanged.
        if(getArguments() != null) {
            ytLink = getArguments().getString("ytLink");
            hasVideo = getArguments().getBoolean("hasVideo");
        }

        if(getActivity() != null) {
            // Registered with the view lifecycle owner, so the callback is active only while this
            // view exists. It is enabled from the start and takes over the default back handling.
            getActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    // With no parent fragment there is no NavController to use, so the back press
                    // does nothing.
                    if(getParentFragment() != null) {
                        NavController navController = NavHostFragment.findNavController(getParentFragment());
                        navController.popBackStack();
                    }
                }
            });
        }

        mReadBtn = root.findViewById(R.id.trail_full_read_btn);
        mReadBtn.setOnClickListener(v -> {
            // With no parent fragment the tap is ignored; otherwise the same two arguments are
            // forwarded to the play screen.
            if(getParentFragment() != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("hasVideo", hasVideo);
                bundle.putString("ytLink", ytLink);

                NavController navController = NavHostFragment.findNavController(getParentFragment());
                navController.navigate(R.id.action_navigation_trail_full_to_navigation_trail_play, bundle);
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Obtained once the activity exists and scoped to this fragment.
        mViewModel = new ViewModelProvider(this).get(TrailFullViewModel.class);
    }

}
