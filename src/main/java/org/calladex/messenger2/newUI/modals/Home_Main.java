/*
 * Plain data holder for one home-screen entry: a type string, one FeedItem and a list of Towns.
 * The constructor and setters store the references they are given, and the getters return them.
 */
package org.calladex.messenger2.newUI.modals;

import java.util.List;

public class Home_Main {

    /**
     * Starts as an empty string, so an instance built with the no-argument constructor returns a
     * non-null type.
     */
    private String type = "";
    private FeedItem feedItems;
    private List<Town> towns;

    public Home_Main() {}

    public Home_Main(String type, FeedItem feedItems, List<Town> towns) {
        this.type = type;
        this.feedItems = feedItems;
        this.towns = towns;
    }

    public String getType() {return type;}

    public void setType(String type) {this.type = type;}

    public FeedItem getFeedItems() {return feedItems;}

    public void setFeedItems(FeedItem feedItems) {this.feedItems = feedItems;}

    public List<Town> getTowns() {return towns;}

    public void setTowns(List<Town> towns) {this.towns = towns;}
}
