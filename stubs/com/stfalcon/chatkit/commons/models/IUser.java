// Stand-in for ChatKit's IUser (library not served by any registry): a chat participant as the chat lists show it.
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();

    /** Avatar image url, may be null or empty. */
    String getAvatar();
}
