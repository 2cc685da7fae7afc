/*
 * Shows a vertical list of town members taken from nine name-and-thumbnail pairs built in code.
 * onCreateView inflates the layout, has init look up the RecyclerView, has createDataset fill the
 * users field, and then attaches a TownMemberAdapter over that same list with a vertical
 * LinearLayoutManager. The fragment-scoped TownAboutViewModel is fetched later, in
 * onActivityCreated.
 */
package org.calladex.messenger2.newUI.town_landing.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.calladex.messenger2.R;
import org.calladex.messenger2.config.Constants;
import org.calladex.messenger2.newUI.modals.User;

public class TownAboutFragment extends Fragment {

    private TownAboutViewModel mViewModel;
    /**
     * Shared by reference with the adapter, which reads it on every bind, so this list is the
     * adapter's data; it lives as long as the fragment instance, not just its view.
     */
    private List<User> users = new ArrayList<>();
    private RecyclerView mMembersList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_town_about, container, false);

        // init must come first: mMembersList is null until it runs, and the setLayoutManager and
        // setAdapter calls below would throw.
        init(root);
        createDataset();

        TownMemberAdapter adapter = new TownMemberAdapter(users);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mMembersList.setLayoutManager(layoutManager);
        mMembersList.setAdapter(adapter);

        return root;
    }

    /**
     * Each thumbnail URI is made by replacing the <mediaObjectId> and <dimens> placeholders in
     * Constants.THUMBNAIL_MEDIA_URI, always with size 100 here; a placeholder absent from the
     * template is left alone, since String.replace then changes nothing.
     */
    private void createDataset() {
        User member = new User(
                "Alex Rivera",
                Constants.THUMBNAIL_MEDIA_URI.replace("<mediaObjectId>", "609e04bf53bd24024ec0a351").replace("<dimens>", "100"));
        User member2 = new User(
                "Jordan Blake",
                Constants.THUMBNAIL_MEDIA_URI.replace("<mediaObjectId>", "600d1a5390c2ab650f370c2b").replace("<dimens>", "100"));
        User member3 = new User(
                "Casey Morgan",
                Constants.THUMBNAIL_MEDIA_URI.replace("<mediaObjectId>", "6006ed02660f6b455bd181b9").replace("<dimens>", "100"));
        User member4 = new User(
                "Riley Chen",
                Constants.THUMBNAIL_MEDIA_URI.replace("<mediaObjectId>", "609e266253bd24024ec0a39c").replace("<dimens>", "100"));
        User member5 = new User(
                "Taylor Brooks",
                Constants.THUMBNAIL_MEDIA_URI.replace("<mediaObjectId>", "60ad34da55574f0c2224dd67").replace("<dimens>", "100"));
        User member6 = new User(
                "Morgan Ellis",
                Constants.THUMBNAIL_MEDIA_URI.replace("<mediaObjectId>", "607fd923985035745f3ab316").replace("<dimens>", "100"));
        User member7 = new User(
                "Jamie Foster",
                Constants.THUMBNAIL_MEDIA_URI.replace("<mediaObjectId>", "607cf6679d80ae60bb396878").replace("<dimens>", "100"));
        User member8 = new User(
                "Robin",
                Constants.THUMBNAIL_MEDIA_URI.replace("<mediaObjectId>", "606dbd08c3e2042e069675c2").replace("<dimens>", "100"));
        User member9 = new User(
                "Drew Carter",
                Constants.THUMBNAIL_MEDIA_URI.replace("<mediaObjectId>", "60df302465d5852b281fac50").replace("<dimens>", "100"));

        // Clearing first matters because the field outlives the view: when onCreateView runs again
        // for the same fragment, the nine members replace the old ones instead of being appended
        // to make eighteen.
        users.clear();
        users.add(member);
        users.add(member2);
        users.add(member3);
        users.add(member4);
        users.add(member5);
        users.add(member6);
        users.add(member7);
        users.add(member8);
        users.add(member9);
    }

    private void init(View root) {
        mMembersList = (RecyclerView) root.findViewById(R.id.community_landing_about_member_list);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to this fragment, so the provider returns the same instance for it until the
        // fragment is finally destroyed, including across configuration changes.
        mViewModel = new ViewModelProvider(this).get(TownAboutViewModel.class);
    }

}
