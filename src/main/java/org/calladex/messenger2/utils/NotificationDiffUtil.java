package org.calladex.messenger2.utils;

import java.util.List;

import org.calladex.messenger2.models.MyNotification;

/**
 * DiffUtil callback for lists of notifications (see ModelDiffUtil).
 */
public class NotificationDiffUtil extends ModelDiffUtil<MyNotification> {

    public NotificationDiffUtil(List<MyNotification> oldList, List<MyNotification> newList) {
        super(oldList, newList);
    }
}
