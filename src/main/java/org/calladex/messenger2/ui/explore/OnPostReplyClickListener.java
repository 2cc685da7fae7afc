/*
 * Callback for a tap on the profile shown with a reply message.
 */
package org.calladex.messenger2.ui.explore;

import org.calladex.messenger2.models.ChatMessage;

public interface OnPostReplyClickListener {

  void onProfileClicked(ChatMessage chatMessage);
}
