/*
 * Shows a fixed, vertical list of track entries in a RecyclerView. onCreateView inflates the
 * layout, finds the RecyclerView, fills the tracks field with four hard-coded entries and hands
 * that same list to a TrackAdapter, which picks each row's layout from the entry's type. A
 * TownTrackViewModel scoped to this fragment is obtained once the activity is created.
 */
package org.calladex.messenger2.newUI.town_landing.track;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.newUI.modals.Track;

public class TownTrackFragment extends Fragment {

    private TownTrackViewModel mViewModel;
    /**
     * Shared by reference with the adapter, so the contents of this list are what the adapter
     * shows.
     */
    private List<Track> tracks;
    private RecyclerView recyclerView;

    public TownTrackFragment() {
        this.tracks = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_town_track, container, false);
        init(root);
        // Runs after init, which sets recyclerView, and before the adapter is created, so the
        // adapter starts out with all four entries.
        createDataSet();
        TrackAdapter adapter = new TrackAdapter(tracks, getActivity());
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        return root;
    }

    private void createDataSet() {
        // The "text" and "video" strings passed in these entries are the type values
        // TrackAdapter.getItemViewType compares against; any other value would make
        // onCreateViewHolder throw.
        Track h = new Track("Everything to crack PM role?", "15 min", getActivity().getResources().getString(R.string.track_first_item), "text", "", "");
        Track v = new Track("Mock interview(Facebook PM)", "5 min", "", "video", "https://i.imgur.com/y9yhL8t.jpg", "https://www.youtube.com/watch?v=se6Soyi2k0U");
        Track t = new Track("Practice interview questions", "2 min", "https://productmanagementexercises.com", "text", "", "");
        Track t2 = new Track("Analytical questions approach", "8 min", "Analytical questions involve reasoning about metrics, and quantitative analysis to improve and ship excellent products. In this section, we'll break down the major types of analytical questions, and show you detailed examples of how to ace the analytical PM interview", "text", "", "");
        // Clearing first keeps the list at four entries when onCreateView runs again on the same
        // fragment instance, for example after its view is recreated.
        tracks.clear();
        tracks.add(h);
        tracks.add(v);
        tracks.add(t);
        tracks.add(t2);
    }

    private void init(View root) {
        recyclerView = root.findViewById(R.id.track_rv);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = new ViewModelProvider(this).get(TownTrackViewModel.class);
    }

}
