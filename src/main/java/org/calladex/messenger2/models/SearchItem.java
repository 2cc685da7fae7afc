package org.calladex.messenger2.models;

import java.util.List;

/**
 * One row of the search results: type "post" carries a post, "community" a list of communities,
 * "tag" a list of tags and "createTag" nothing; every row keeps the query it came from.
 */
public class SearchItem {

    private String type;
    private Post post;
    private List<Community> communities;
    private List<Tag> tags;
    private String query;

    public SearchItem(String type, Post post, List<Community> communities, List<Tag> tags, String query) {
        this.type = type;
        this.post = post;
        this.communities = communities;
        this.tags = tags;
        this.query = query;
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

    public String getQuery() {
        return query;
    }
}
