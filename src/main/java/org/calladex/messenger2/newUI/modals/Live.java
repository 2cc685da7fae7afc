/*
 * Holds the strings of one live event card, set once by the constructor and read back unchanged
 * through getters.
 */
package org.calladex.messenger2.newUI.modals;

/**
 * One live event card: every field is display text, shown as is.
 */
public class Live {

    private String title;
    private String subtitle;
    /**
     * Members and rating are text rather than numbers, so any counting or formatting happens
     * before they reach this object.
     */
    private String members;
    private String rating;
    private String calendarTxt;
    /**
     * imgUrl and username are stored as given; nothing here checks that the URL is well formed.
     */
    private String imgUrl;
    private String username;

    public Live(String title, String subtitle, String members, String rating, String calendarTxt, String imgUrl, String username) {
        this.title = title;
        this.subtitle = subtitle;
        this.members = members;
        this.rating = rating;
        this.calendarTxt = calendarTxt;
        this.imgUrl = imgUrl;
        this.username = username;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getMembers() {
        return members;
    }

    public String getRating() {
        return rating;
    }

    public String getCalendarTxt() {
        return calendarTxt;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getUsername() {
        return username;
    }
}
