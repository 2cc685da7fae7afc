/*
 * Shows a bottom sheet of actions for one notification and reports the chosen action to the
 * listener given at construction. The option list is built in onActivityCreated from the
 * notification's read state, so a notification already read gets an empty list. A row click
 * lower-cases the row's label, calls the matching listener method and then dismisses the sheet.
 */
package org.calladex.messenger2.ui.notifications;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.List;
import java.util.Vector;

import org.calladex.messenger2.R;
import org.calladex.messenger2.models.MyNotification;

public class NotificationOptionsBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private static final String TAG = "calladex/fhchat";

    // Elements
    private ListView optionsList;
    private ArrayAdapter<String> adapter;

    // Variables
    private final MyNotification notification;
    private final OnNotificationClickListener listener;

    /**
     * No-argument form for the framework to re-create the fragment; both fields stay null, and
     * onActivityCreated then dismisses the sheet at once.
     */
    public NotificationOptionsBottomSheetDialogFragment() {
        this(null, null);
    }

    public NotificationOptionsBottomSheetDialogFragment(MyNotification notification, OnNotificationClickListener listener) {
        this.notification = notification;
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_notification_options, container, false);

        optionsList = view.findViewById(R.id.optionsList);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (notification == null || listener == null) {
            // Re-created by the system without a notification or listener; nothing to offer.
            dismiss();
            return;
        }

        List<String> options = new Vector<>();

        if (!notification.isRead()) {
            options.add("Mark as Read");
        }

        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, options);
        optionsList.setAdapter(adapter);
        optionsList.setOnItemClickListener((parent, view, position, id) -> {
            // Labels are matched in lower case, so each label added above must equal a case below
            // once lower-cased, or the click falls to default and only logs.
            String value = ((String)parent.getItemAtPosition(position)).toLowerCase();

            switch (value) {
                case "mark as read" : {
                    listener.onMarkAsReadClicked(notification);
                    break;
                }

                default : {
                    Log.e(TAG, "Click on this option is not handled");
                }
            }

            // Runs after every row click, handled or not, so any choice closes the sheet.
            dismiss();
        });
    }
}
