package org.calladex.messenger2.models;

import java.util.List;

/**
 * One row of the search results: a home feed row (type "post", "community" or "tag") or a
 * "createTag" row with nothing; every row keeps the query it came from.
 */
public class SearchItem extends HomeFeed {

    private String query;

    public SearchItem(String type, Post post, List<Community> communities, List<Tag> tags, String query) {
        super(type, post, communities, tags);
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
