/*
 * Callback that receives a user's status as a plain string.
 */
package org.calladex.messenger2.ui.chats;

public interface OnUserStatusEventListener {
    void onUserStatus(String status);
}
