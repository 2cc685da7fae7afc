/*
 * Receives the share sheet's actions: a chosen app, share to post, share to chats, or cancel.
 */
package org.calladex.messenger2.ui;

import org.calladex.messenger2.models.Permalink;
import org.calladex.messenger2.models.Post;

public interface OnShareSheetClickListener {
    void onAppClicked(String packageName, String appTitle, Permalink permalink, String shareText, Post post);
    void onShareToPostClicked(Post post, String shareText);
    void onShareToChatsClicked(Post post, String shareText);
    /**
     * Called both when the sheet is cancelled and after a successful copy to the clipboard.
     */
    void onShareSheetCancel();
}
