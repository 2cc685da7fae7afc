package org.calladex.messenger2.utils;

import java.util.List;

import org.calladex.messenger2.models.User;

/**
 * DiffUtil callback for lists of members (see ModelDiffUtil).
 */
public class MemberDiffUtil extends ModelDiffUtil<User> {

    public MemberDiffUtil(List<User> oldList, List<User> newList) {
        super(oldList, newList);
    }
}
