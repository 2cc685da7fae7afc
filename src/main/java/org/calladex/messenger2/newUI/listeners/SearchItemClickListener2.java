/*
 * Reports a tapped Search; SearchRecentAdapter calls it from each row.
 */
package org.calladex.messenger2.newUI.listeners;

import org.calladex.messenger2.models.Search;

public interface SearchItemClickListener2 {
    void onSearchItemClick(Search search);
}
