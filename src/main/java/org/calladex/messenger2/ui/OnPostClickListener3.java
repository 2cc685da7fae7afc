/*
 * Counterpart of the HomeFeed click callback, with each post-row event keyed by a TagItem and its
 * position instead. It also adds onMemberClicked for a User and has no chip callback.
 */
package org.calladex.messenger2.ui;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.models.User;
import org.calladex.messenger2.newUI.modals.TagItem;

public interface OnPostClickListener3 {

    void onPostClicked(TagItem objTag, int pos);

    void onShareClicked(TagItem objTag, int pos);

    void onOptionsClicked(TagItem objTag, int pos);

    void onLikeClicked(TagItem objTag, int pos);

    /**
     * Dislike event for the row; the method name is used as is by implementers.
     */
    void onDislikeLikeClicked(TagItem objTag, int pos);

    void onCommentClicked(TagItem objTag, int pos);

    void onEditClicked(TagItem objTag, int pos);

    void onPostTagClicked(TagItem objTag, int pos);

    void onPostLinkClicked(TagItem objTag, int pos);

    void onTagClicked(TagItem objTag, Tag tag, int pos);

    void onProfileClicked(TagItem objTag, int pos);

    void onCommunityNameClicked(TagItem objTag, int pos);

    void onHeaderClicked();

    void onDocumentClicked(TagItem objTag, int pos);

    void onMediaImageClicked(TagItem objTag, int pos);

    void onVideoZoomClicked(TagItem objTag, int pos);

    void onDeleteClicked(TagItem objTag, Post post);

    void onReportClicked(Post post);

    void onCommunityClicked(Community community);

    void onSeeAllClicked();

    /**
     * Reports a tapped member as a User object rather than by row.
     */
    void onMemberClicked(User user);

    void onCopyTextClicked(Post post);

}
