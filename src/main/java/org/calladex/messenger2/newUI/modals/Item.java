/*
 * Groups a section's type tag, heading and towns, fixed by the constructor and only read back.
 */
package org.calladex.messenger2.newUI.modals;

import java.util.List;

/**
 * One titled section of towns; itemType is "towns" or "groups".
 */
public class Item {

    private String itemType;
    private String heading;
    private List<Town> towns;

    public Item(String itemType, String heading, List<Town> towns) {
        this.itemType = itemType;
        this.heading = heading;
        // The list is stored by reference, so later changes to it show through getTowns.
        this.towns = towns;
    }

    public String getItemType() {
        return itemType;
    }

    public String getHeading() {
        return heading;
    }

    public List<Town> getTowns() {
        return towns;
    }
}
