package org.calladex.messenger2.newUI.modals;

/**
 * A town member as shown in the about tab: a name and an avatar URL.
 */
public class User {

    private String name;
    private String imgUrl;

    public User(String name, String imgUrl) {
        this.name = name;
        this.imgUrl = imgUrl;
    }

    public String getName() {
        return name;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
