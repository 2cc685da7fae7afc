/*
 * Callbacks for tapping one of the user's towns, or see-all.
 */
package org.calladex.messenger2.newUI.listeners;

import org.calladex.messenger2.models.Community;

public interface MyTownClickListener {
    void onMyTownClickListener(Community community);
    void onSeeAllClickListener();
}
