/*
 * Shows a share bottom sheet with a piece of text, a copy-to-clipboard action and a four-column
 * grid of target apps. The app list comes from the Firebase Remote Config string "shareAppsList".
 * loadAppList parses it into IntentItem objects, which go to CustomShareSheetAdapter, and this
 * fragment receives the item clicks. Copying and cancelling both report back through
 * OnShareSheetClickListener.onShareSheetCancel. The listener and text come only from the
 * two-argument constructor.
 */
package org.calladex.messenger2.newUI;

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
import org.calladex.messenger2.ui.CustomShareSheetAdapter;
import org.calladex.messenger2.ui.OnShareSheetClickListener;
import org.calladex.messenger2.ui.explore.CustomUrlIntentBottomSheetFragment;
import org.calladex.messenger2.utils.AppUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewCustomShareFragment extends BottomSheetDialogFragment implements CustomShareSheetAdapter.OnItemClick {
    private RecyclerView mAppsList;
    private TextView shareTxt, copyBtn, shareInPostBtn, shareInChatsBtn;
    private CustomShareSheetAdapter customShareSheetAdapter;
    private OnShareSheetClickListener onShareSheetClickListener;
    List<CustomUrlIntentBottomSheetFragment.IntentItem> intentItems;
    private String shareText = "";

    /**
     * Used when the system re-creates the fragment; it leaves the listener null, which
     * onCreateView treats as the signal to dismiss.
     */
    public NewCustomShareFragment() {
    }

    public NewCustomShareFragment(@NonNull OnShareSheetClickListener onShareSheetClickListener, @NonNull String shareText) {
        this.onShareSheetClickListener = onShareSheetClickListener;
        this.shareText = shareText;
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
        if (onShareSheetClickListener == null) {
            // Re-created by the system without a listener; nothing to share.
            dismiss();
            return view;
        }

        shareTxt.setText(shareText);

        copyBtn.setOnClickListener(buttonView -> {
            try {
                // A successful copy is reported to the listener as a cancel. Any exception thrown
                // inside this block is caught, and only an error toast is shown.
                AppUtils.saveToClipboard(getContext(), "Share", shareText);
                AppUtils.showToast(getContext(), "Copied", false);
                onShareSheetClickListener.onShareSheetCancel();
            } catch (Exception e) {
                e.printStackTrace();
                AppUtils.showToast(getContext(), "Error Copying", false);
            }
        });
        shareInPostBtn.setOnClickListener(buttonView -> {
        });
        shareInChatsBtn.setOnClickListener(buttonView -> {
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here rather than in onCreateView because the parsed list goes straight into
        // mAppsList, which onCreateView has already looked up.
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String shareAppsList = remoteConfig.getString("shareAppsList");

        intentItems = new Vector<CustomUrlIntentBottomSheetFragment.IntentItem>();
        intentItems.clear();
        intentItems = loadAppList(shareAppsList);

        // This fragment is registered as the adapter's OnItemClick, so taps on an app land in
        // onAppClick.
        customShareSheetAdapter = new CustomShareSheetAdapter(intentItems, this);
        // Four columns per row: six apps, for example, lay out as a row of four and a row of two.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);

        mAppsList.setLayoutManager(gridLayoutManager);
        mAppsList.setItemAnimator(new DefaultItemAnimator());
        mAppsList.setAdapter(customShareSheetAdapter);
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Forwards a dismissal by the user to the listener, using the same callback a successful
        // copy uses.
        onShareSheetClickListener.onShareSheetCancel();
    }

    @Override
    public void onAppClick(CustomUrlIntentBottomSheetFragment.IntentItem intentItem) {

    }
    /**
     * Expects JSON shaped as {"apps":[{"name":…,"package_name":…,"icon":…}, …]} and keeps the
     * array's order. All three fields are required on every entry: one missing field, or text that
     * isn't a JSON object with an "apps" array, makes the whole method return null rather than a
     * partial list. An empty "apps" array yields an empty list.
     */
    public List<CustomUrlIntentBottomSheetFragment.IntentItem> loadAppList(String appListJson) {
        try {
            final List<CustomUrlIntentBottomSheetFragment.IntentItem> items = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(appListJson);
            JSONArray appsJsonArray = jsonObject.getJSONArray("apps");
            for(int i=0; i<appsJsonArray.length(); i++) {
                CustomUrlIntentBottomSheetFragment.IntentItem item = new CustomUrlIntentBottomSheetFragment.IntentItem();
                JSONObject appJson = appsJsonArray.getJSONObject(i);

                String name, packageName, icon;
                name = appJson.getString("name");
                packageName = appJson.getString("package_name");
                icon = appJson.getString("icon");

                // name and package_name become the item's title and package; icon is kept as a
                // URL.
                item.setAppTitle(name);
                item.setAppPackageName(packageName);
                item.setIconUrl(icon);

                items.add(item);
            }
            return items;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getTheme() {
        return R.style.CustomBottomSheetDialog;
    }
}
