/*
 * Callback for feed rows built from HomeFeed items: most methods report a tap on one element of a
 * post, together with that item and its position. Some methods carry other objects instead, namely
 * a Post, Community, Tag or TagItem. onHeaderClicked and onSeeAllClicked take no arguments.
 */
package org.calladex.messenger2.ui;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.HomeFeed;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.newUI.modals.TagItem;

public interface OnPostClickListener2 {

    void onPostClicked(HomeFeed postObj, int pos);

    void onShareClicked(HomeFeed postObj, int pos);

    void onOptionsClicked(HomeFeed postObj, int pos);

    void onLikeClicked(HomeFeed postObj, int pos);

    void onDislikeClicked(HomeFeed postObj, int pos);

    void onCommentClicked(HomeFeed postObj, int pos);

    void onEditClicked(HomeFeed postObj, int pos);

    void onPostTagClicked(HomeFeed postObj, int pos);

    void onPostLinkClicked(HomeFeed postObj, int pos);

    void onTagClicked(HomeFeed postObj, Tag tag, int pos);

    void onProfileClicked(HomeFeed postObj, int pos);

    void onCommunityNameClicked(HomeFeed postObj, int pos);

    void onHeaderClicked();

    void onDocumentClicked(HomeFeed postObj, int pos);

    void onMediaImageClicked(HomeFeed postObj, int pos);

    void onVideoZoomClicked(HomeFeed postObj, int pos);

    /**
     * Overloaded with the TagItem version below; a caller passing a literal null as the first
     * argument must cast it to pick one of them.
     */
    void onDeleteClicked(HomeFeed pageObj, Post postObj);

    void onReportClicked(Post postObj);

    void onCommunityClicked(Community communityObj);

    void onSeeAllClicked();

    void onDeleteClicked(TagItem tagObj, Post postObj);

    /**
     * Receives only the Tag, with no feed item or position.
     */
    void onChipClicked(Tag tag);

    void onCopyTextClicked(Post post);

}
