/*
 * Empty ViewModel with no fields or methods of its own.
 */
package org.calladex.messenger2.ui.explore.community.trail;

import androidx.lifecycle.ViewModel;

public class TrailViewModel extends ViewModel {

}
