/*
 * Declares an empty ViewModel with no state, obtained by the join-university fragment.
 */
package org.calladex.messenger2.ui.explore.newExplore.SuggestedCommunities.JoinUniversity;

import androidx.lifecycle.ViewModel;

public class JoinUniversityViewModel extends ViewModel {

    public JoinUniversityViewModel() {
    }
}
