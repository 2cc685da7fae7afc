/*
 * Callback reporting a header tap by its integer position.
 */
package org.calladex.messenger2.ui;

public interface OnShareIntentClickListener {
    void onHeaderClicked(int pos);
}
