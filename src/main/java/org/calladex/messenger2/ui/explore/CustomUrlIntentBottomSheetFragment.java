/*
 * Lets the user choose which installed app should open web links, remembers that choice, and
 * passes the chosen package name to an OnIntentSheetClicked listener. Once the host activity
 * exists, a package saved earlier in preferences is reported right away; otherwise the sheet asks
 * the package manager which activities handle a web view request and lists them through
 * CustomUrlIntentAdapter. Tapping a row saves its package and reports it, while cancelling the
 * sheet reports a cancel to the same listener.
 */
package org.calladex.messenger2.ui.explore;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.R;
import org.calladex.messenger2.utils.AppUtils;

public class CustomUrlIntentBottomSheetFragment extends BottomSheetDialogFragment implements CustomUrlIntentAdapter.OnItemClick {

  private RecyclerView mAppsList;
  private CustomUrlIntentAdapter customUrlIntentAdapter;
  private OnIntentSheetClicked onIntentSheetClicked;
  /**
   * Set in onAttach and used for preferences and the package manager; it stays null until the
   * fragment is attached.
   */
  private Context context;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
  }

  /**
   * No-argument form the system uses when it re-creates the fragment; it leaves the listener null,
   * which onActivityCreated answers by dismissing.
   */
  public CustomUrlIntentBottomSheetFragment() {
    this(null);
  }

  public CustomUrlIntentBottomSheetFragment(OnIntentSheetClicked onIntentSheetClicked) {
    this.onIntentSheetClicked = onIntentSheetClicked;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.custom_url_intent_bottom_sheet, container, false);
    mAppsList = v.findViewById(R.id.url_bottom_sheet_list);
    return v;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (onIntentSheetClicked == null) {
      // Re-created by the system without a listener; nothing to offer.
      dismiss();
      return;
    }
    // Reads the package saved by onAppClick from the pkg_pref preferences; when one exists the
    // listener gets it at once and no list is built.
    String pkgName = AppUtils.getFromCustomStringPreferences(context, "pkg_pref", "package_name", null);
    if(pkgName != null) {
      Log.d("calladex/fhchat", "onActivityCreated: pkgName " + pkgName);
      onIntentSheetClicked.onIntentSheetClick(pkgName);
    }
    else {
      Log.d("calladex/fhchat", "onActivityCreated: getting package name here");
      List<IntentItem> intentItemList = new Vector<>();
      intentItemList.clear();
      // A plain view request for an https address lets the package manager report the activities
      // that can open web links, so the list follows what is installed.
      Intent dummyRequest = new Intent(Intent.ACTION_VIEW);
      dummyRequest.setData(Uri.parse("https://www.google.com"));

      // Flags of 0 add no filtering such as default-category only; one entry comes back per
      // matching activity, so an app with two matching activities gets two rows.
      List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(dummyRequest, 0);
      for (ResolveInfo resolveInfo : queryIntentActivities) {
        Log.d("calladex/fhchat", "onOptionsItemSelected: pkg name : " + resolveInfo.loadIcon(context.getPackageManager()) + " " + resolveInfo.activityInfo.packageName + " name: " + resolveInfo.loadLabel(context.getPackageManager()));
        IntentItem intentItem = new IntentItem();
        intentItem.setAppIcon(resolveInfo.loadIcon(context.getPackageManager()));
        intentItem.setAppTitle(resolveInfo.loadLabel(context.getPackageManager()).toString());
        intentItem.setAppPackageName(resolveInfo.activityInfo.packageName);

        intentItemList.add(intentItem);
      }
      // The fragment itself is the row callback, so taps land in onAppClick.
      customUrlIntentAdapter = new CustomUrlIntentAdapter(context, intentItemList, this);
      LinearLayoutManager layoutManager = new LinearLayoutManager(context);
      mAppsList.setLayoutManager(layoutManager);
      mAppsList.setItemAnimator(new DefaultItemAnimator());
      mAppsList.setAdapter(customUrlIntentAdapter);
    }
  }

  @Override
  public void onCancel(@NonNull DialogInterface dialog) {
    super.onCancel(dialog);
    // A back press or an outside tap cancels the sheet, and the listener is told that no app was
    // picked.
    onIntentSheetClicked.onIntentSheetCancel();
  }

  @Override
  public void onAppClick(IntentItem intentItem) {
    Log.d("calladex/fhchat", "onAppClick: " + intentItem.appTitle);
    // Saving before notifying means the next time the sheet is created it reports this package
    // directly instead of listing apps.
    AppUtils.saveToCustomStringPreferences(context, "pkg_pref", "package_name", intentItem.getAppPackageName());
    onIntentSheetClicked.onIntentSheetClick(intentItem.getAppPackageName());
  }

  /**
   * One chooser row, filled from a ResolveInfo with the app's icon, label and package name.
   */
  public static class IntentItem {
	private String iconUrl;
    private Drawable appIcon;
    private String appTitle;
    private String appPackageName;

	/**
	 * @return the iconUrl
	 */
	public String getIconUrl() {
	  return iconUrl;
    }

	/**
	 * @param iconUrl the iconUrl to set
	 */
	public void setIconUrl(String iconUrl) {
	  this.iconUrl = iconUrl;
    }

    public Drawable getAppIcon() {
      return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
      this.appIcon = appIcon;
    }

    public String getAppTitle() {
      return appTitle;
    }

    public void setAppTitle(String appTitle) {
      this.appTitle = appTitle;
    }

    public String getAppPackageName() {
      return appPackageName;
    }

    public void setAppPackageName(String appPackageName) {
      this.appPackageName = appPackageName;
    }
  }
}
