package org.calladex.messenger2.newUI.modals;

/**
 * One step of a town's track. type "text" shows the text, "video" a thumbnail that opens
 * videoLink.
 */
public class Track {

    private String title;
    private String time;
    private String text;
    private String type;
    private String imgUrl;
    private String videoLink;

    public Track(String title, String time, String text, String type, String imgUrl, String videoLink) {
        this.title = title;
        this.time = time;
        this.text = text;
        this.type = type;
        this.imgUrl = imgUrl;
        this.videoLink = videoLink;
    }

    public String getTitle() {
        return title;
    }

    public String getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getVideoLink() {
        return videoLink;
    }
}
