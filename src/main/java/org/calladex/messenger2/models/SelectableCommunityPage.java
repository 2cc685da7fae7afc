package org.calladex.messenger2.models;

/**
 * A copy of a CommunityPage with a selection flag, for lists where the user picks pages.
 */
public class SelectableCommunityPage extends CommunityPage {

    private boolean isSelected = false;

    public SelectableCommunityPage(CommunityPage communityPage, boolean isSelected) {
        super(communityPage);
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
