/*
 * Holds one feed post's display values, set once by the constructor and only read back through
 * getters. Nothing here checks or formats them, so whoever shows the item turns counts and dates
 * into text.
 */
package org.calladex.messenger2.newUI.modals;

import java.io.Serializable;

/**
 * One post of the new home feed as display values. Passed to PostNewFragment as the
 * "feed_item" argument, hence Serializable.
 */
public class FeedItem implements Serializable {

    /**
     * Every field type here is serializable (String, double, boolean, String[]); any new field
     * must be too, or serializing the item throws.
     */
    private String userName;
    private String userImg;
    private String postText;
    private String createdAt;
    /**
     * Counts are kept as double, so a caller must format them itself: 12 turned straight into a
     * String gives "12.0".
     */
    private double likeCount;
    private double commentCount;
    private double shareCount;
    private boolean isLiked;
    private boolean isDisLiked;
    /**
     * The array is stored by reference and getTags returns that same array, so a caller's changes
     * to it show in this item.
     */
    private String[] tags;

    public FeedItem(String userName, String userImg, String postText, String createdAt, double likeCount,
                    double commentCount, double shareCount, boolean isLiked, boolean isDisLiked, String[] tags) {
        this.userName = userName;
        this.userImg = userImg;
        this.postText = postText;
        this.createdAt = createdAt;
        this.likeCount = likeCount;
        this.commentCount = commentCount;
        this.shareCount = shareCount;
        this.isLiked = isLiked;
        this.isDisLiked = isDisLiked;
        this.tags = tags;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserImg() {
        return userImg;
    }

    public String getPostText() {
        return postText;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public double getLikeCount() {
        return likeCount;
    }

    public double getCommentCount() {
        return commentCount;
    }

    public double getShareCount() {
        return shareCount;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public boolean isDisLiked() {
        return isDisLiked;
    }

    public String[] getTags() {
        return tags;
    }
}
