/*
 * Empty ViewModel with no fields or methods; the play fragment obtains it through
 * ViewModelProvider.
 */
package org.calladex.messenger2.ui.explore.community.trail;

import androidx.lifecycle.ViewModel;

public class TrailPlayViewModel extends ViewModel {

}
