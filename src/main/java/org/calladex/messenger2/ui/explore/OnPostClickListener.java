package org.calladex.messenger2.ui.explore;

import org.calladex.messenger2.models.Post;

/**
 * Callbacks from a post row. Each method with a Post argument receives the post that row is bound
 * to.
 */
public interface OnPostClickListener {

  /**
   * On post item clicked
   */
  void onPostClicked(Post post);

  /**
   * On header clicked
   */
  void onHeaderClicked();

  /**
   * On options of post item is clicked
   *
   * @param post post clicked
   */
  void onOptionsClicked(Post post);

  /**
   * On deleted option clicked
   *
   * @param post post clicked
   */
  void onDeleteClicked(Post post);

  /**
   * On edit option clicked
   *
   * @param post post clicked
   */
  void onEditClicked(Post post);

  /**
   * On report clicked
   *
   * @param post post clicked
   */
  void onReportClicked(Post post);

  /**
   * Media component clicked
   *
   * @param post post clicked
   */
  void onMediaImageClicked(Post post);

  /**
   * Profile image/name clicked
   *
   * @param post post whose profile was clicked
   */
  void onProfileClicked(Post post);

  /**
   * Community name is clicked
   *
   * @param post post clicked
   */
  void onCommunityNameClicked(Post post);

  /**
   * Post upvoted/liked
   *
   * @param post post clicked
   */
  void onLikeClicked(Post post);

  /**
   * Post downvoted/disliked
   *
   * @param post post clicked
   */
  void onDisLikeClicked(Post post);

  /**
   * Comments clicked
   *
   * @param post post clicked
   */
  void onCommentClicked(Post post);

  /**
   * Post shared clicked
   *
   * @param post post clicked
   */
  void onShareClicked(Post post);

  void onPostLinkClicked(Post post);

  void onPostTagClicked(Post post);

  void onVideoZoomClicked(Post post);

  void onDocumentClicked(Post post);

  void onCopyTextClicked(Post post);
}
