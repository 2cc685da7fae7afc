/*
 * Bottom-sheet dialog for sharing a post: it previews the post text followed by the share text and
 * offers copy, share-to-post, share-to-chats and a grid of external apps. The app grid comes from
 * the Firebase Remote Config string "shareAppsList", which loadAppList parses into IntentItems for
 * CustomShareSheetAdapter; taps on app rows come back through onAppClick. Each action is forwarded
 * to the OnShareSheetClickListener given in the constructor, along with the stored permalink,
 * share text and post. onCreateView must run before onActivityCreated, because the latter
 * configures the RecyclerView that onCreateView looks up.
 */
package org.calladex.messenger2.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.Permalink;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.ui.explore.CustomUrlIntentBottomSheetFragment;
import org.calladex.messenger2.utils.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomShareSheetFragment extends BottomSheetDialogFragment implements CustomShareSheetAdapter.OnItemClick {

    private RecyclerView mAppsList;
    private CustomShareSheetAdapter customShareSheetAdapter;
    /**
     * Replaced by loadAppList's result in onActivityCreated; it is null when parsing fails, and
     * the adapter then reports zero rows.
     */
    List<CustomUrlIntentBottomSheetFragment.IntentItem> intentItems;
    private OnShareSheetClickListener onShareSheetClickListener;
    private TextView shareTxt;
    private TextView copyBtn;
    private TextView shareInPostBtn;
    private TextView shareInChatsBtn;

    /**
     * Appended below the post text, both in the preview and in the copied text.
     */
    private String shareText = "";
    private Permalink permalink;
    private Post post;

    /**
     * Delegates with a null listener and post; onCreateView treats that as nothing to share and
     * dismisses the sheet.
     */
    public CustomShareSheetFragment() {
        this(null, null, "", null);
    }

    public CustomShareSheetFragment(OnShareSheetClickListener onShareSheetClickListener, Permalink permalink, String shareText, Post post) {
        this.onShareSheetClickListener = onShareSheetClickListener;
        this.shareText = shareText;
        this.permalink = permalink;
        this.post = post;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_share_sheet, container, false);
        mAppsList = view.findViewById(R.id.share_sheet_rv);
        shareTxt = view.findViewById(R.id.share_txt);
        copyBtn = view.findViewById(R.id.copy_to_clipboard);
        shareInPostBtn = view.findViewById(R.id.share_to_post_txt);
        shareInChatsBtn = view.findViewById(R.id.send_direct_msgs_txt);
        if (post == null || onShareSheetClickListener == null) {
            // Re-created by the system without a post or listener; nothing to share.
            dismiss();
            return view;
        }

        // The preview separates post text and share text with one newline, while the clipboard
        // copy uses two, which leaves a blank line between them.
        shareTxt.setText(post.getPostText() + "\n" + shareText);
        // A successful copy also calls onShareSheetCancel so the owner can close the sheet. If an
        // exception is thrown, only an error toast is shown.
        copyBtn.setOnClickListener(view1 -> {
            try {
                AppUtils.saveToClipboard(getContext(), "Share", post.getPostText() + "\n\n" + shareText);
                AppUtils.showToast(getContext(), "Copied", false);
                onShareSheetClickListener.onShareSheetCancel();
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(getContext(), "Error Copying", false);
            }
        });
        shareInPostBtn.setOnClickListener(view12 -> {
            onShareSheetClickListener.onShareToPostClicked(post, shareText);
        });
        shareInChatsBtn.setOnClickListener(v -> {
            onShareSheetClickListener.onShareToChatsClicked(post, shareText);
        });
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If this value is not a JSON object with an "apps" array, loadAppList returns null and
        // the grid stays empty.
        String shareAppsJson = FirebaseRemoteConfig.getInstance().getString("shareAppsList");
        //get data from json as List
        intentItems = new Vector<>();
        intentItems.clear();
        intentItems = loadAppList(shareAppsJson);
        customShareSheetAdapter = new CustomShareSheetAdapter(intentItems, this);
        // Four app tiles per row.
        GridLayoutManager layoutManger = new GridLayoutManager(getContext(), 4);
        mAppsList.setLayoutManager(layoutManger);
        mAppsList.setItemAnimator(new DefaultItemAnimator());

        mAppsList.setAdapter(customShareSheetAdapter);
    }


    /**
     * Expects {"apps":[{"name":…,"package_name":…,"icon":…},…]}, where every entry needs all three
     * string keys. Any missing key or malformed entry makes the whole call return null rather than
     * a partial list. For example, two entries where the second lacks "icon" yield null, not one
     * item.
     */
    public List<CustomUrlIntentBottomSheetFragment.IntentItem> loadAppList(String jsonFileString) {
        try {
            List<CustomUrlIntentBottomSheetFragment.IntentItem> data = new ArrayList<>();
            JSONObject obj = new JSONObject(jsonFileString);
            JSONArray m_jArry = obj.getJSONArray("apps");

            for (int i = 0; i < m_jArry.length(); i++) {
                CustomUrlIntentBottomSheetFragment.IntentItem modelApp = new CustomUrlIntentBottomSheetFragment.IntentItem();
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                String app_name = jo_inside.getString("name");
                String package_name = jo_inside.getString("package_name");
                String icon = jo_inside.getString("icon");

                modelApp.setAppTitle(app_name);
                modelApp.setAppPackageName(package_name);
                modelApp.setIconUrl(icon);
                data.add(modelApp);
            }
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or a tap outside the sheet reports the same cancel event as a successful
        // copy.
        onShareSheetClickListener.onShareSheetCancel();
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialog;
    }

    @Override
    public void onAppClick(CustomUrlIntentBottomSheetFragment.IntentItem intentItem) {
        // Only the tapped item's package name and title come from the row; the permalink, share
        // text and post are the fragment's own. Launching the app is left to the listener.
        onShareSheetClickListener.onAppClicked(intentItem.getAppPackageName(), intentItem.getAppTitle(), permalink, shareText, post);
    }

}
