package org.calladex.messenger2.models;

import java.util.List;

/**
 * One row of the home feed: type "post" carries a post, "community" a list of communities and
 * "tag" a list of tags; the other fields are null.
 */
public class HomeFeed {

    private String type;
    private Post post;
    private List<Community> communities;
    private List<Tag> tags;

    public HomeFeed(String type, Post post, List<Community> communities, List<Tag> tags) {
        this.type = type;
        this.post = post;
        this.communities = communities;
        this.tags = tags;
    }

    public String getType() {
        return type;
    }

    public Post getPost() {
        return post;
    }

    public List<Community> getCommunities() {
        return communities;
    }

    public List<Tag> getTags() {
        return tags;
    }
}
