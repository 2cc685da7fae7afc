/*
 * Callback for a tap on a community, receiving the community tapped.
 */
package org.calladex.messenger2.ui.explore;

import org.calladex.messenger2.models.Community;

public interface OnCommunityClickListener {

  void onCommunityClicked(Community community);
}
