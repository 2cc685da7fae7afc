package org.calladex.messenger2.utils;

import java.util.List;

import org.calladex.messenger2.models.Program;

/**
 * DiffUtil callback for lists of programs (see ModelDiffUtil).
 */
public class ProgramDiffUtil extends ModelDiffUtil<Program> {

    public ProgramDiffUtil(List<Program> oldList, List<Program> newList) {
        super(oldList, newList);
    }
}
