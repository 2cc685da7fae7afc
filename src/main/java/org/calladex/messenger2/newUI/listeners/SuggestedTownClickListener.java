/*
 * Reports a tapped suggested Town, passing only the Town itself.
 */
package org.calladex.messenger2.newUI.listeners;

import org.calladex.messenger2.newUI.modals.Town;

public interface SuggestedTownClickListener {
    void onSuggestedClick(Town town);
}
