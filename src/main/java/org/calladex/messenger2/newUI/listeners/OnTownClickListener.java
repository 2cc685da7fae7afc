/*
 * Reports a tapped Town together with its list position.
 */
package org.calladex.messenger2.newUI.listeners;

import org.calladex.messenger2.newUI.modals.Town;

public interface OnTownClickListener {
    void onTownClick(Town town, int position);
}
