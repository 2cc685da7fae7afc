// Stand-in for ChatKit's MessageContentType (library not served by any registry): the kinds of content a message can carry besides text.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    interface Image extends IMessage {
        String getImageUrl();
    }

    interface Voice extends IMessage {
        String getVoiceUrl();
    }

    interface Video extends IMessage {
        String getVideoUrl();
    }

    interface Document extends IMessage {
        String getDocumentUrl();

        String getDocumentFileName();
    }

    interface Link extends IMessage {
        String getLinkUrl();

        String getLinkTitle();

        String getLinkDesc();

        String getLinkImageUrl();
    }

    /** A notice from the system (e.g. someone joined) rather than a user's message. */
    interface ServiceMessage extends IMessage {
        String getServiceMessageText();

        String getUserName();
    }
}
