/*
 * Empty ViewModel that TownTrackFragment obtains scoped to itself.
 */
package org.calladex.messenger2.newUI.town_landing.track;

import androidx.lifecycle.ViewModel;

public class TownTrackViewModel extends ViewModel {
}
