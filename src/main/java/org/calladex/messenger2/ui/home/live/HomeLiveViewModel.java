/*
 * Declares a ViewModel subclass that adds no fields or methods of its own.
 */
package org.calladex.messenger2.ui.home.live;

import androidx.lifecycle.ViewModel;

public class HomeLiveViewModel extends ViewModel {
}
