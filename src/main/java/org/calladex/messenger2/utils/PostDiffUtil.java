package org.calladex.messenger2.utils;

import java.util.List;

import org.calladex.messenger2.models.Post;

/**
 * DiffUtil callback for lists of posts (see ModelDiffUtil).
 */
public class PostDiffUtil extends ModelDiffUtil<Post> {

    public PostDiffUtil(List<Post> oldList, List<Post> newList) {
        super(oldList, newList);
    }
}
