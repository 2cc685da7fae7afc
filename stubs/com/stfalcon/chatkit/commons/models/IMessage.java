// Stand-in for ChatKit's IMessage (library not served by any registry): a chat message as MessagesListAdapter shows it.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {

    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();

    /** Kind of attached media ("photo", "video", "audio", "document", "link"), empty when none. */
    String getMediaType();

    String getMediaFileName();

    /** How getText() is written ("text", "markdown"...). */
    String getParseMode();
}
