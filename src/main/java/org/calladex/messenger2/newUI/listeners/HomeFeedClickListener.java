/*
 * Callback contract for a home feed screen. Eight methods report a tap on part of a post and pass
 * the Post with its list position. onTownClick passes a Community, and four methods take no
 * arguments.
 */
package org.calladex.messenger2.newUI.listeners;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Post;

public interface HomeFeedClickListener {
    void onItemClick(Post post, int position);
    void onProfileImgClick(Post post, int position);
    void onOptionClick(Post post, int position);
    void onDownVoteClick(Post post, int position);
    void onUpVoteClick(Post post, int position);
    void onCommentClick(Post post, int position);
    void onShareClick(Post post, int position);
    void onTagClick(Post post, int position);
    void onTownClick(Community community);

    void onHeaderClick();
    void onCopyClick();
    void onReportClick();
    /**
     * Overload of onTagClick for a tag tap that carries no post.
     */
    void onTagClick();
}
