package org.calladex.messenger2.newUI.modals;

import java.util.List;

import org.calladex.messenger2.models.Community;
import org.calladex.messenger2.models.Post;
import org.calladex.messenger2.models.User;

/**
 * One row of a tag's feed: type "post" carries a post, "towns" a list of communities and
 * "members" a list of users; the other fields are null.
 */
public class TagItem {

    private String type;
    private Post post;
    private List<Community> communities;
    private List<User> users;

    public TagItem(String type, Post post, List<Community> communities, List<User> users) {
        this.type = type;
        this.post = post;
        this.communities = communities;
        this.users = users;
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

    public List<User> getUsers() {
        return users;
    }
}
