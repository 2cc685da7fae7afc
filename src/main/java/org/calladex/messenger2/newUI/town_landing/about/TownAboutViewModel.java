/*
 * Empty ViewModel that TownAboutFragment requests with fragment scope; it holds no state.
 */
package org.calladex.messenger2.newUI.town_landing.about;

import androidx.lifecycle.ViewModel;

public class TownAboutViewModel extends ViewModel {

}
