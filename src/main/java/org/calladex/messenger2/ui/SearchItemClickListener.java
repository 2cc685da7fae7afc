/*
 * Declares the callbacks a search result list uses to report user taps. Most pass the tapped
 * SearchItem with its list position. A few pass a Post, Tag, Community, TagItem or tag name
 * instead, and the header and see-all taps pass nothing.
 */
package org.calladex.messenger2.ui;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.SearchItem;
import org.calladex.messenger2.models.Tag;
import org.calladex.messenger2.newUI.modals.TagItem;

public interface SearchItemClickListener {
        void onLikeClicked(SearchItem post, int position);
        void onDislikeClicked(SearchItem post, int position);
        void onShareClicked(SearchItem post, int position);
        void onCommentClicked(SearchItem post, int position);
        void onProfileClicked(SearchItem post, int position);
        void onCommunityNameClicked(SearchItem post, int position);
        void onDocumentClicked(SearchItem post, int position);
        void onOptionsClicked(SearchItem post, int position);
        void onPostLinkClicked(SearchItem post, int position);
        void onEditClicked(SearchItem post, int position);
        /**
         * This is overloaded with the TagItem version below; the compiler picks one by the static
         * type of the first argument.
         */
        void onDeleteClicked(SearchItem post, Post p);
        void onCopyTextClicked(Post p);
        void onReportClicked(Post p);
        void onPostTagClicked(SearchItem post, int position); // tag on post clicked
        void onHeaderClicked();
        void onTagClicked(SearchItem post, Tag tag, int position);
        void onSeeAllClicked();
        void onCommunityClicked(Community community);
        void onMediaImageClicked(SearchItem post, int position);
        void onVideoZoomClicked(SearchItem post, int position);
        void onPostClicked(SearchItem post, int position);
        /**
         * Takes a plain String rather than a Tag, unlike onChipClicked and onTagClicked.
         */
        void onCreateTagClicked(String tagName);
        void onChipClicked(Tag tag);
        void onDeleteClicked(TagItem tagItem, Post p);
}
