package org.calladex.messenger2.models;

/**
 * A copy of a Community with a selection flag, for lists where the user picks communities.
 */
public class SelectableCommunity extends Community {

    private boolean isSelected = false;

    public SelectableCommunity(Community community, boolean isSelected) {
        super(community);
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
