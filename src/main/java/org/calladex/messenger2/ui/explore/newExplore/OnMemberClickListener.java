package org.calladex.messenger2.ui.explore.newExplore;

import org.calladex.messenger2.models.User;

/**
 * Callback for a tap on a member row, receiving the tapped User.
 */
public interface OnMemberClickListener {

    void onProfileClicked(User user);
}
