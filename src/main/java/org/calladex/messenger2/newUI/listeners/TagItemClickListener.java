/*
 * Three argument-free callbacks: town, member and feed item taps.
 */
package org.calladex.messenger2.newUI.listeners;

public interface TagItemClickListener {
    void onTownClick();
    void onMemberClick();
    void onFeedItemClick();
}
