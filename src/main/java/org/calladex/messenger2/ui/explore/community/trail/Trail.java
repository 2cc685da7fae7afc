package org.calladex.messenger2.ui.explore.community.trail;

/**
 * One trail card: a title, a subtitle and an image URL.
 */
public class Trail {

    private String title;
    private String subtitle;
    private String image;

    public Trail(String title, String subtitle, String image) {
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImage() {
        return image;
    }
}
