/*
 * Shows a trail map made of pipe sections. Tapping the first or second section opens the full
 * trail screen through the parent fragment's NavController. The arguments say whether there is a
 * video and which link to play: the first section passes a link with hasVideo true, the second an
 * empty link with hasVideo false. The views are looked up in init before the listeners are
 * attached.
 */
package org.calladex.messenger2.ui.explore.community.trail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import org.calladex.messenger2.R;

public class TrailMapFragment extends Fragment {

    private ConstraintLayout mPipe1;
    private ConstraintLayout mPipe2;
    private ConstraintLayout mPipe3;

    private TrailMapViewModel mViewModel;

    public static TrailMapFragment newInstance() {
        return new TrailMapFragment();
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trail_map, container, false);

        // Must run before the listeners below, which use the fields it sets.
        init(root);

        mPipe2.setOnClickListener(v -> {
            // Navigation goes through the parent fragment's controller; with no parent the tap is
            // ignored.
            if(getParentFragment() != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("hasVideo", false);
                bundle.putString("ytLink", "");

                NavController navController = NavHostFragment.findNavController(getParentFragment());
                navController.navigate(R.id.action_navigation_trail_map_to_navigation_trail_full, bundle);
            }
        });

        mPipe1.setOnClickListener(v -> {
            if(getParentFragment() != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("hasVideo", true);
                // The full trail screen reads this value as ytLink and forwards it to the play
                // screen.
                bundle.putString("ytLink", "6i_--b3S6jc");

                NavController navController = NavHostFragment.findNavController(getParentFragment());
                navController.navigate(R.id.action_navigation_trail_map_to_navigation_trail_full, bundle);
            }
        });

        return root;
    }

    private void init(View root) {
        mPipe1 = root.findViewById(R.id.pipe_layout1);
        mPipe2 = root.findViewById(R.id.pipe_layout2);
        mPipe3 = root.findViewById(R.id.pipe_layout3);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Obtained once the activity exists and scoped to this fragment.
        mViewModel = new ViewModelProvider(this).get(TrailMapViewModel.class);
    }

}
