/*
 * Callback that delivers a selected ChatDialog to the registered receiver.
 */
package org.calladex.messenger2.ui;

import org.calladex.messenger2.models.ChatDialog;

public interface OnDialogSelectedListener {
    void onDialogSelected(ChatDialog chatDialog);
}
