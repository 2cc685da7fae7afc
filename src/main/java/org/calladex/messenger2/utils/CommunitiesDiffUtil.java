package org.calladex.messenger2.utils;

import java.util.List;

import org.calladex.messenger2.models.Community;

/**
 * DiffUtil callback for lists of communities (see ModelDiffUtil).
 */
public class CommunitiesDiffUtil extends ModelDiffUtil<Community> {

    public CommunitiesDiffUtil(List<Community> oldList, List<Community> newList) {
        super(oldList, newList);
    }
}
