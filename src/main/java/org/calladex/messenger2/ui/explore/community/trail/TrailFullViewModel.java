/*
 * Stateless model obtained by the full trail screen and scoped to it.
 */
package org.calladex.messenger2.ui.explore.community.trail;

import androidx.lifecycle.ViewModel;

public class TrailFullViewModel extends ViewModel {
}
