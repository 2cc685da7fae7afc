/*
 * Inflates the second trail play layout and returns it. It reads no arguments and keeps no
 * listeners or state of its own.
 */
package org.calladex.messenger2.ui.explore.community.trail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.calladex.messenger2.R;

public class TrailPlay2Fragment extends Fragment {

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_trail_play2, container, false);

        return root;
    }
}
